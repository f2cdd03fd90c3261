/*
 * Holds one chat message as a ListItem. Its title is content, its view type and id come from the
 * viewType and itemId fields, and toggle flips a private expanded flag.
 */
package com.dortazo.app.database.notifications;

public class ChatMessage implements ListItem {
    public long itemId;
    public long messageId;
    public int viewType;
    public long date;
    public String userImage;
    public String text;
    public long userId;
    public String content;
    public String userName;
    public long timestamp;
    public int status;
    public boolean isNew;
    private boolean expanded;

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public String getTitle() {
        return content;
    }

    @Override
    public void toggle() {
        // XOR with true flips the flag, the same as expanded = !expanded.
        expanded ^= true;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public long getId() {
        return itemId;
    }
}
