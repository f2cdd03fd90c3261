/*
 * Reply listing friend requests, extending the base response with that list.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.models.FriendRequest;

import java.util.List;

public class RequestsResponse extends BaseResponse {

    public List<FriendRequest> requests;
}
