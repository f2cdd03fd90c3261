/*
 * A mutual contact's user id, number with dial code, image and contact.
 */
package com.dortazo.app.models;

public class MutualContact {
    public long userId;
    public long number;
    public int dialCode;
    public String imageUrl;
    public PhoneContact contact;

}
