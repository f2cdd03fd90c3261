/*
 * Reply to a profile edit, with the updated user and an access token.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.models.UserProfile;

public class EditUserResponse extends BaseResponse {
    public UserProfile user;
    public String accessToken;
}
