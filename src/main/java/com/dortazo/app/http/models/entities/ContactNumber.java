/*
 * One contact phone number, split into national number, dial code and country code.
 */
package com.dortazo.app.http.models.entities;

public class ContactNumber {
    public long Number;
    public int CountryDialCode;
    public String CountryCode;
}
