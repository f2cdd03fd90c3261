/*
 * Describes a country by name, code, flag and international dial code.
 */
package com.dortazo.app.models;

public class CountryInfo {

    public String name;
    public String code;
    public String flag;
    public int dialCode;

}
