/*
 * Reply to a user search, with the found profiles as an array.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.models.UserProfile;

public class SearchUsersResponse extends BaseResponse {
    public UserProfile[] users;
}
