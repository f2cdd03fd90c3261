/*
 * API response carrying a list of matches, each a Match search item.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.models.Match;

import java.util.List;

public class MultiContactsResponse extends ApiResponse {
    public List<Match> matches;
}
