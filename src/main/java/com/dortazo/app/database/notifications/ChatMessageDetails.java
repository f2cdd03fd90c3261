package com.dortazo.app.database.notifications;

/**
 * A ChatMessage with two extra fields and no extra behaviour.
 */
public class ChatMessageDetails extends ChatMessage {
    public boolean isNew2;
    public int count;
}
