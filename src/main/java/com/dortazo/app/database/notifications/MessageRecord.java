/*
 * Holds one message status record with the same fields as a ChatMessagesFailedStatuses row.
 */
package com.dortazo.app.database.notifications;

public class MessageRecord {
    public long id;
    public long userId;
    public long date;
    public long messageId;
    public int status;
}
