package com.dortazo.app.http.models.response;

/**
 * Premium SMS offer details: target number, value, keyword, currency, reward points, help text,
 * type and prefix.
 */
public class PremiumSMS {

    public String Number;
    public String Value;
    public String Keyword;
    public String Currency;
    public int  RewardedPoints;
    public String Help;
    public int Type;
    public String Prefix;

}
