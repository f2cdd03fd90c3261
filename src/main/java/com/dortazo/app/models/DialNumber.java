/*
 * Pairs a country dial code with a national number, both set in the constructor.
 */
package com.dortazo.app.models;

public class DialNumber {
    public int dialCode;
    public long number;

    public DialNumber(int dialCode, long number) {
        this.dialCode = dialCode;
        this.number = number;
    }
}
