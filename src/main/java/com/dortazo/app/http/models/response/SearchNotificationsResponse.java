/*
 * Reply with search notification matches, kept as untyped objects in a list.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;

import java.util.List;

public class SearchNotificationsResponse extends BaseResponse {

    public List<Object> matches;
}
