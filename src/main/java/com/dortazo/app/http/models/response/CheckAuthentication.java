/*
 * Reply to a token check, extending the base response with the user, the block list, premium SMS
 * details, whether verification is required, and a background image URL.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.helpers.NoOpPlaceholder;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.UserProfile;

public class CheckAuthentication extends BaseResponse {

    public UserProfile user;
    public BlockedUser[] blockList;
    public PremiumSMS premiumSMS;
    public boolean verificationRequired;
    public String backgroundUrl;

    public NoOpPlaceholder update;
}
