/*
 * Request carrying a numeric type and the id of a user.
 */
package com.dortazo.app.http.models.request;

public class ContactRequest {
    public int type;
    public long userId;
}
