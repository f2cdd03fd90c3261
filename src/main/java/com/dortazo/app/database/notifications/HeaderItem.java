/*
 * Serves as a header entry in a ListItem list. It reports view type 2, id 0 and a null title, is
 * never expanded, and its toggle does nothing. Only the timestamp has a getter.
 */
package com.dortazo.app.database.notifications;

import java.util.Calendar;

public class HeaderItem implements ListItem {
    private long timestamp;
    private long groupId;
    private Calendar calendar;

    public HeaderItem(long timestamp, long groupId, Calendar calendar) {
        this.timestamp = timestamp;
        this.groupId = groupId;
        this.calendar = calendar;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void toggle() {

    }

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public long getId() {
        return 0;
    }
}
