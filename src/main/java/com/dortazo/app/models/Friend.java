/*
 * A friend's user id, number with dial code, image and linked contact.
 */
package com.dortazo.app.models;

public class Friend {

    public long userId;
    public long number;
    public int dialCode;
    public String imageUrl;
    public PhoneContact contact;
}
