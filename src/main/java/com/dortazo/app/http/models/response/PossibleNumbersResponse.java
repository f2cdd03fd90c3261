/*
 * Reply with candidate numbers as an array, plus a count field sent alongside it.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.models.PossibleNumber;

public class PossibleNumbersResponse extends BaseResponse {
    public PossibleNumber[] possibleNumbers;
    public int count;
}
