/*
 * Flat profile of a contact or user, combining name, image, email, number with dial code, job, pro
 * flag, Facebook id and error text.
 */
package com.dortazo.app.models;

public class ContactProfile {

    public long id;
    public String name;
    public String imageUrl;
    public int type;
    public String email;
    public long number;
    public int dialCode;
    public int contactID;
    public String error;
    public String job;
    public String secondaryName;
    public long userId;
    public boolean isPro;
    public String facebookID;
}
