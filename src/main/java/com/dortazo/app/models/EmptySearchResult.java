/*
 * Search item with neutral values: no name, number or image, contact id 0, and never pro.
 */
package com.dortazo.app.models;

import com.dortazo.app.callbacks.SearchItem;

public class EmptySearchResult implements SearchItem {
    @Override
    public int getSearchType() {
        // PhoneContact also returns 0 here, so type alone does not distinguish the two.
        return 0;
    }

    public long getContactId() {
        return 0;
    }

    @Override
    public String getSearchName() {
        return null;
    }

    @Override
    public PhoneNumber getSearchNumber() {
        return null;
    }

    @Override
    public String getSearchImage() {
        return null;
    }

    @Override
    public boolean getSearchIsPro() {
        return false;
    }
}
