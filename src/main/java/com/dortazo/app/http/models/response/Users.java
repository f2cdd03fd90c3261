/*
 * Reply carrying a single user profile along with a request id.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.models.UserProfile;

public class Users extends BaseResponse {

    public long requestId;
    public UserProfile user;
}
