/*
 * Applies a seen receipt from push. It writes status 3 with the receipt's date to the local
 * message, then forwards the receipt to the callback for toUserId and to every global listener, in
 * the same order as DeliveredHandler.
 */
package com.dortazo.app.gcm.handlers;

import android.content.Context;

import com.dortazo.app.callbacks.ContactsCallback;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.gcm.ChatListenerRegistry;
import com.dortazo.app.models.MessageInfo;

import java.util.Map;

public class SeenHandler {

    private Context context;

    public SeenHandler(Context context) {
        this.context = context;
    }

    public void handleSeen(MessageInfo messageInfo) {
        LocalDataStore db = LocalDataStore.getInstance(context);
        // Done before the callbacks run, so listeners that read the store see the change.
        db.updateMessageStatusByMessageId(messageInfo.messageId, 3, messageInfo.date);

        Map<Long, ContactsCallback> userListeners = ChatListenerRegistry.getUserListeners();
        // Like deliveries, this is keyed by the recipient, toUserId. Seen events reach listeners
        // through onMessageSeen.
        if (userListeners.containsKey(messageInfo.toUserId)) {
            ContactsCallback callback = userListeners.get(messageInfo.toUserId);
            callback.onMessageSeen(messageInfo);
        }

        // Broadcast to global listeners
        for (ContactsCallback callback : ChatListenerRegistry.getGlobalListeners()) {
            callback.onMessageSeen(messageInfo);
        }
    }
}
