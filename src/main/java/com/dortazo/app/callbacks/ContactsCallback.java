/*
 * Four callbacks, each taking the model object for one chat event.
 */
package com.dortazo.app.callbacks;

import com.dortazo.app.models.ChatMessage;
import com.dortazo.app.models.MessageInfo;
import com.dortazo.app.models.UserFlag;

/**
 * Chat events from push messages: typing flag, delivered, seen and a new message.
 */
public interface ContactsCallback {
    void onTypingChanged(UserFlag userFlag);

    void onMessageDelivered(MessageInfo messageInfo);

    void onMessageSeen(MessageInfo messageInfo);

    void onNewMessage(ChatMessage message);
}
