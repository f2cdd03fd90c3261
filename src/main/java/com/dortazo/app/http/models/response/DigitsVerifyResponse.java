/*
 * Reply to a verification step, carrying the user, a token, a user code, the block list and a
 * background image URL.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.UserProfile;

public class DigitsVerifyResponse extends BaseResponse {

    public UserProfile user;
    public String token;
    public String userCode;
    public BlockedUser[] blockList;
    public String backgroundUrl;
}
