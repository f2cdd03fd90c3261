/*
 * A common read-only view of result rows, so one list can show device contacts, matches and
 * history entries alike.
 */
package com.dortazo.app.callbacks;

import com.dortazo.app.models.PhoneNumber;

/**
 * One row of the search results: type 0 device contact or empty result, 1 match, 2 history entry.
 */
public interface SearchItem {
    int getSearchType();

    String getSearchName();

    PhoneNumber getSearchNumber();

    String getSearchImage();

    boolean getSearchIsPro();
}
