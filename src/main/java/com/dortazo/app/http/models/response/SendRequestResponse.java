/*
 * Reply to sending a request, carrying the id of that request.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;

public class SendRequestResponse extends BaseResponse {

    public long requestId;
}
