/*
 * Authentication reply with status text and code, a token, the user profile and premium SMS
 * details.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.models.UserProfile;

public class Authentication {
    public String status;
    public int statusCode;
    public String token;
    public UserProfile user;
    public PremiumSMS premiumSMS;
}
