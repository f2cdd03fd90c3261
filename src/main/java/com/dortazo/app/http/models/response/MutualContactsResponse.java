/*
 * Reply with mutual contacts as an array, plus a count field sent alongside it.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.models.MutualContact;

public class MutualContactsResponse extends BaseResponse {
    public MutualContact[] mutualContacts;
    public int count;
}
