/*
 * Holds one conversation entry: a number, contact details, an optional MatchItem and a read flag.
 * The read flag can only be flipped through toggleRead, not set directly.
 */
package com.dortazo.app.database.notifications;

public class Conversation {
    public int type;
    public int dialCode;
    public long number;
    public long id;
    public boolean hasMatch;
    private boolean isRead;
    public long date;
    public String rawNumber;
    public String normalizedNumber;
    public String name;
    public String duration;
    public String photoUri;
    public MatchItem match;

    public boolean isRead() {
        return isRead;
    }

    public void toggleRead() {
        isRead = !isRead;
    }
}
