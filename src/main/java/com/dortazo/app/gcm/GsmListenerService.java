/*
 * Receives Firebase data messages and routes each one by its "command" entry to a handler for that
 * command. Gson parses the "content" entry into that command's model. A new handler is built for
 * every message and given the application context, and the chat, notification and logout paths
 * also get a NotificationHelper. A command that matches no branch is only logged.
 */
package com.dortazo.app.gcm;

import android.util.Log;

import com.google.gson.Gson;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dortazo.app.MainActivity;
import com.dortazo.app.gcm.handlers.BackgroundMessageHandler;
import com.dortazo.app.gcm.handlers.ChatMessageHandler;
import com.dortazo.app.gcm.handlers.DeliveredHandler;
import com.dortazo.app.gcm.handlers.LogoutHandler;
import com.dortazo.app.gcm.handlers.PushNotifier;
import com.dortazo.app.gcm.handlers.SeenHandler;
import com.dortazo.app.gcm.handlers.TypingHandler;
import com.dortazo.app.helpers.InAppNotifier;
import com.dortazo.app.helpers.NotificationHelper;
import com.dortazo.app.models.BackgroundInfo;
import com.dortazo.app.models.ChatMessage;
import com.dortazo.app.models.ContactEvent;
import com.dortazo.app.models.MessageInfo;
import com.dortazo.app.models.Named;
import com.dortazo.app.models.UserFlag;

import java.util.Map;

public class GsmListenerService extends FirebaseMessagingService {

    private Gson gson;

    @Override
    public void onMessageReceived(RemoteMessage message) {      

        Map<String, String> messageData = message.getData();

        // Messages without a "command" entry are dropped; every branch below routes on it.
        if (!messageData.containsKey("command"))
            return;

        // A new Gson is built for each message; the field is only used within this call.
        gson = new Gson();

        // Gson returns null for a null JSON string, so a missing content entry reaches the
        // handlers as a null model; the chat, background and logout handlers check for that.
        String command = messageData.get("command");
        String content = messageData.get("content");

        Log.d("RemoteMessage", "Command: " + command + "\n" + "Content: " + content);

        if (command.equals("CHAT_MESSAGE")) {

            ChatMessage chatMessage = gson.fromJson(content, ChatMessage.class);

            // The in-app notifier is prepared only while the main activity exists and is visible.
            // Otherwise null is passed, and ChatMessageHandler builds one itself if it later shows
            // a banner.
            InAppNotifier notifier = null;
            if (MainActivity.instance != null && MainActivity.isVisible) {
                notifier = new InAppNotifier(getApplicationContext(), MainActivity.instance.getNotificationsContainer());
            }
            NotificationHelper helper = new NotificationHelper(getApplicationContext());
            ChatMessageHandler handler = new ChatMessageHandler(getApplicationContext(), helper, notifier);
            handler.handleChatMessage(chatMessage);
        }
        else if (command.equals("CHAT_MESSAGE_DELIVERED")) {

            MessageInfo messageInfo = gson.fromJson(content, MessageInfo.class);
            DeliveredHandler handler = new DeliveredHandler(getApplicationContext());
            handler.handleDelivered(messageInfo);
        }
        else if (command.equals("CHAT_MESSAGE_SEEN")) {

            MessageInfo messageInfo  = gson.fromJson(content, MessageInfo.class);
            SeenHandler handler = new SeenHandler(getApplicationContext());
            handler.handleSeen(messageInfo);
        }
        else if (command.equals("CHAT_MESSAGE_TYPING")) {

            // Typing events need no context, because TypingHandler only forwards them to
            // registered callbacks.
            UserFlag userFlag = gson.fromJson(content, UserFlag.class);
            TypingHandler handler = new TypingHandler();
            handler.handleTyping(userFlag);
        }
        else if (command.equals("NOTIFICATION")) {

            // The notification handler also gets the whole data map, so it can read entries other
            // than command and content.
            ContactEvent contactEvent = gson.fromJson(content, ContactEvent.class);
            NotificationHelper helper = new NotificationHelper(getApplicationContext());
            PushNotifier notifier = new PushNotifier(getApplicationContext(), helper);
            notifier.handleMessage(contactEvent, messageData);
        }
        else if (command.equals("BACKGROUND")) {

            BackgroundInfo backgroundInfo = gson.fromJson(content, BackgroundInfo.class);
            BackgroundMessageHandler handler = new BackgroundMessageHandler(getApplicationContext());
            handler.handleBackground(backgroundInfo);
        }
        else if (command.equals("LOGOUT")) {
            NotificationHelper helper = new NotificationHelper(getApplicationContext());
            Named name = gson.fromJson(content, Named.class);
            LogoutHandler handler = new LogoutHandler(getApplicationContext(), helper);
            handler.handleLogout(name);
        }
    }

    /**
     * Both overrides only call the superclass.
     */
    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
    }

    @Override
    public void onNewToken(String value) {
        super.onNewToken(value);
    }
}
