/*
 * Applies a delivery receipt from push. It writes status 2 with the receipt's date to the local
 * message, then passes the receipt to the callback registered for toUserId and to every global
 * listener.
 */
package com.dortazo.app.gcm.handlers;

import android.content.Context;

import com.dortazo.app.callbacks.ContactsCallback;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.gcm.ChatListenerRegistry;
import com.dortazo.app.models.MessageInfo;

import java.util.Map;

public class DeliveredHandler {

    private Context context;

    public DeliveredHandler(Context context) {
        this.context = context;
    }

    public void handleDelivered(MessageInfo messageInfo) {

        LocalDataStore db = LocalDataStore.getInstance(context);
        // The store is updated before any callback runs, so a listener that reloads from the
        // database sees the new status.
        db.updateMessageStatusByMessageId(messageInfo.messageId, 2, messageInfo.date);

        Map<Long, ContactsCallback> userListeners = ChatListenerRegistry.getUserListeners();
        if (userListeners.containsKey(messageInfo.toUserId)) {
            ContactsCallback callback = userListeners.get(messageInfo.toUserId);
            // Deliveries arrive through onMessageDelivered, while SeenHandler uses onMessageSeen
            // on the same callback type.
            callback.onMessageDelivered(messageInfo);
        }

        // Broadcast to global listeners
        for (ContactsCallback callback : ChatListenerRegistry.getGlobalListeners()) {
            callback.onMessageDelivered(messageInfo);
        }
    }
}
