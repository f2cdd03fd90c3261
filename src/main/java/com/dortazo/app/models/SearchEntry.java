/*
 * Named search item with a string id and an image set separately, reported as search type 2.
 */
package com.dortazo.app.models;

import com.dortazo.app.callbacks.SearchItem;

public class SearchEntry implements SearchItem {

    /**
     * Fields are private, so changes go through the setters below.
     */
    private String name;
    private String id;
    private String image;

    public SearchEntry(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Returns 0; the string id is not converted into a contact id.
     */
    public long getContactId() {
        return 0;
    }

    /**
     * The search getters delegate to getName and getImage, so the setters change what search
     * shows.
     */
    @Override
    public String getSearchName() {
        return getName();
    }

    /**
     * Entries carry no phone number, so this is always null.
     */
    @Override
    public PhoneNumber getSearchNumber() {
        return null;
    }

    @Override
    public String getSearchImage() {
        return getImage();
    }

    @Override
    public int getSearchType() {
        return 2;
    }

    @Override
    public boolean getSearchIsPro() {
        return false;
    }
}
