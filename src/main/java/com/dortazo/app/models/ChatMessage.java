/*
 * One chat message with sender id, name and image, date, status and text.
 */
package com.dortazo.app.models;

public class ChatMessage {
    public long id;
    public long userId;
    public String userName;
    public String userImage;
    public long date;
    public int status;
    public String message;
}
