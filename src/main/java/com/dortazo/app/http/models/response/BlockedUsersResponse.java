/*
 * Reply listing blocked users, extending the shared API response type with that list.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.models.BlockedUser;

import java.util.List;

public class BlockedUsersResponse extends ApiResponse {
    public List<BlockedUser> blockList;
}
