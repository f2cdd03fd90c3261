/*
 * One block entry: its id, both user ids, the number with dial code, and a linked contact.
 */
package com.dortazo.app.models;

public class BlockedUser {

    public long id;
    public long userId;
    public long blockedUserId;
    public long number;
    public int dialCode;
    public String imageUrl;
    public PhoneContact contact;
}
