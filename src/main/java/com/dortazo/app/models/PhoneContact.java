/*
 * Device address-book contact exposed as a search item of type 0, using its name, photo URI and
 * first phone number.
 */
package com.dortazo.app.models;

import com.dortazo.app.callbacks.SearchItem;

import java.util.List;

public class PhoneContact implements SearchItem {
    public long id;
    public long userId;
    public long contactId;
    public String lookupKey;
    public String name;
    public String photoUri;
    public List<PhoneNumber> numbers;
    public List<String> emails;
    public boolean isFavorite;

    @Override
    public int getSearchType() {
        return 0;
    }

    /**
     * Returns the contactId field, not id; the two are separate values.
     */
    public long getContactId() {
        return contactId;
    }

    @Override
    public String getSearchName() {
        return name;
    }

    @Override
    public PhoneNumber getSearchNumber() {
        // Null when the list is null or empty, otherwise the first number.
        return (numbers != null && numbers.size() > 0) ? numbers.get(0) : null;
    }

    @Override
    public String getSearchImage() {
        return photoUri;
    }

    @Override
    public boolean getSearchIsPro() {
        return false;
    }
}
