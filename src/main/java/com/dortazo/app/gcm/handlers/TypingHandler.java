/*
 * Forwards a typing flag to the callback registered for its userId and then to every global
 * listener; nothing is stored here.
 */
package com.dortazo.app.gcm.handlers;

import com.dortazo.app.callbacks.ContactsCallback;
import com.dortazo.app.gcm.ChatListenerRegistry;
import com.dortazo.app.models.UserFlag;

import java.util.Map;

public class TypingHandler {

    public void handleTyping(UserFlag userFlag) {

        // Notify open view
        Map<Long, ContactsCallback> listeners = ChatListenerRegistry.getUserListeners();
        if (listeners.containsKey(userFlag.userId)) {
            ContactsCallback callback = listeners.get(userFlag.userId);
            callback.onTypingChanged(userFlag);
        }

        // Broadcast to global listeners
        for (ContactsCallback callback : ChatListenerRegistry.getGlobalListeners()) {
            callback.onTypingChanged(userFlag);
        }
    }
}
