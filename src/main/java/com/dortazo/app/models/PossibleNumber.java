/*
 * A candidate number with its dial code, owner name, image and user id.
 */
package com.dortazo.app.models;

public class PossibleNumber {
    public String name;
    public String imageUrl;
    public long userId;
    public long number;
    public int dialCode;
}
