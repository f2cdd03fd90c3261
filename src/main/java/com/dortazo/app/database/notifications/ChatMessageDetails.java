/*
 * Adds a typing flag and a count to ChatMessage.
 */
package com.dortazo.app.database.notifications;

public class ChatMessageDetails extends ChatMessage {
    public boolean isTyping;
    public int count;
}
