/*
 * Authentication request body; Gson maps each field to a JSON key spelled the same as the field.
 */
package com.dortazo.app.http.models.request;

import com.google.gson.annotations.SerializedName;

public class Authentication {

    @SerializedName("auth")
    public String auth;
    @SerializedName("operatorName")
    public String operatorName;
    @SerializedName("language")
    public String language;
    @SerializedName("version")
    public String version;
}
