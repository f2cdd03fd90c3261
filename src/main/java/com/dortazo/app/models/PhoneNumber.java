/*
 * Phone number string with a favorite flag; toString returns the raw number so it prints as
 * stored.
 */
package com.dortazo.app.models;

public class PhoneNumber {

    public String number;
    public boolean isFavorite;

    public PhoneNumber(String number, boolean isFavorite) {
        this.number = number;
        this.isFavorite = isFavorite;
    }

    public PhoneNumber(String number) {
        this.number = number;
        this.isFavorite = false;
    }

    @Override
    public String toString() {
        return number;
    }
}
