/*
 * Reply to a block action, extending the base response with the blocked entry.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.models.BlockedUser;

public class BlockUserResponse extends BaseResponse {
    public BlockedUser blockedUser;
}
