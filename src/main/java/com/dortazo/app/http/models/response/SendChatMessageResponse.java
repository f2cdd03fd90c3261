/*
 * Reply to a sent chat message, with the message id and date.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;

public class SendChatMessageResponse extends BaseResponse {
    public long messageId;
    public long date;
}
