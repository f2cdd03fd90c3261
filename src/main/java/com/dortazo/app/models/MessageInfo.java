/*
 * Identifies a sent message by id, date and recipient user id.
 */
package com.dortazo.app.models;

public class MessageInfo {
    public long messageId;
    public long date;
    public long toUserId;
}
