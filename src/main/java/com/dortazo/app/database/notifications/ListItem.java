/*
 * Contract for rows of an expandable list: a title, a view type, an id and an expand toggle.
 */
package com.dortazo.app.database.notifications;

public interface ListItem {
    boolean isExpanded();
    String getTitle();
    void toggle();
    int getViewType();
    long getId();
}
