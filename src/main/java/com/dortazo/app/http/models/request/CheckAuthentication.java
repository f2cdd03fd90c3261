/*
 * Request fields sent when checking a token for a device.
 */
package com.dortazo.app.http.models.request;

public class CheckAuthentication {
    public String token;
    public String deviceId;
    public String operatorName;
    public String language;
    public String version;
}
