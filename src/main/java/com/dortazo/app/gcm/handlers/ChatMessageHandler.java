/*
 * Processes one incoming chat message. It stores the message locally unless its ID is already
 * known and recomputes the unread totals. It then shows an in-app banner when the app is visible
 * and the chat is not open, or a system notification when the app is not visible. Next it forwards
 * the message to the per-user and global callbacks, and finally reports it to the server as
 * delivered. The delivery report runs asynchronously through Retrofit, and a failure is recorded
 * in the local store. The unread totals sit in static fields shared by all instances.
 */
package com.dortazo.app.gcm.handlers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.callbacks.CompletionListener;
import com.dortazo.app.callbacks.ContactsCallback;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.fragments.ChatFragment;
import com.dortazo.app.fragments.ChatsFragment;
import com.dortazo.app.gcm.ChatListenerRegistry;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.InAppNotifier;
import com.dortazo.app.helpers.NotificationHelper;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.models.ChatMessage;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatMessageHandler {

    private Context context;
    private NotificationHelper notificationHelper;
    private InAppNotifier bubbleNotifier;

    /**
     * Both are -1 until the first message is processed; afterwards they hold the latest unread
     * summary. The posted runnables and the banner click handler read these fields when they run,
     * not when they are created.
     */
    private static int lastMessageCount = -1, lastChatCount = -1;

    public ChatMessageHandler(Context context, NotificationHelper helper, InAppNotifier notifier) {
        this.context = context;
        notificationHelper = helper;
        bubbleNotifier = notifier;
    }

    public void handleChatMessage(final ChatMessage chatMessage) {

        // Messages dropped here are still reported as delivered, unless there is none to report.
        if(AuthHelper.getCurrentUser(context) == null ||
                chatMessage == null || chatMessage.message == null)
        {
            if (chatMessage != null)
                markDelivered(chatMessage);
            return;
        }

        LocalDataStore db = LocalDataStore.getInstance(context);

        // A duplicate ID is not stored or shown again, but it is still reported to the server as
        // delivered.
        if (db.hasChatMessage(chatMessage.id)) {
            markDelivered(chatMessage);
            return;
        }

        // Checked before the insert, so the message is stored as unread (last argument true) only
        // when its chat is not on screen.
        boolean isChatOpen = ChatListenerRegistry.isChatOpen(chatMessage.userId);

        db.insertChatMessage(chatMessage.id, 1, chatMessage.userId, chatMessage.userName,
                chatMessage.userImage, chatMessage.date, chatMessage.message,
                chatMessage.status, !isChatOpen);

        // The key becomes the count of chats with unread messages and the value the count of
        // unread messages; a message inserted as unread is already included. For example, 3 unread
        // messages across 2 chats give key 2 and value 3.
        AbstractMap.SimpleEntry<Integer, Integer> unreadStats = db.getUnreadChatSummary();
        lastChatCount = unreadStats.getKey();
        lastMessageCount = unreadStats.getValue();

        String title;
        String imageUrl;
        // With more than one unread chat, the title falls back to the app name and no image URL is
        // used.
        if (lastChatCount > 1) {
            title = context.getString(R.string.app_name);
            imageUrl = null;
        }
        else {
            title = chatMessage.userName;
            imageUrl = chatMessage.userImage;
        }

        // Three messages from 2 chats format nMessagesFromnChats with (3, 2), and 4 messages from
        // one chat format nNewMessages with 4. A count of 1, or 0 when the open chat's message was
        // stored as read, shows the message text itself.
        String message;
        if (lastMessageCount > 1) {
            if (lastChatCount > 1)
                message = String.format(context.getString(R.string.nMessagesFromnChats), lastMessageCount, lastChatCount);
            else
                message = String.format(context.getString(R.string.nNewMessages), lastMessageCount);
        }
        else
            message = chatMessage.message;

        // In the foreground an in-app banner is shown, in the background a system notification
        if (!isChatOpen && MainActivity.isVisible) {

            // The main-looper handler moves the fragment refresh and the banner onto the UI
            // thread, because onMessageReceived is not called on it.
            final Handler handler = new Handler(Looper.getMainLooper());

            if (MainActivity.instance != null) {
                FragmentManager fm = MainActivity.instance.getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.mainContent);
                // Only a main-content fragment that implements CompletionListener is told to
                // refresh, and ChatsFragment.needsRefresh is set before the post.
                if (fragment instanceof CompletionListener) {
                    ChatsFragment.needsRefresh = true;
                    final Fragment f = fragment;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((CompletionListener) f).onComplete();
                        }
                    });
                }
            }

            // When no notifier was passed in, one is created here; otherwise the existing one is
            // pointed at the activity's current container.
            if (bubbleNotifier == null) {
                bubbleNotifier = new InAppNotifier(context, MainActivity.instance.getNotificationsContainer());
            }
            else {
                bubbleNotifier.setContainer(MainActivity.instance.getNotificationsContainer());
            }

            final String finalTitle = title;
            final String finalMessage = message;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // lastMessageCount is read when the runnable runs, so the badge shows the
                    // newest summary even if another message arrived in between.
                    MainActivity.updateChatBadge(lastMessageCount);
                    bubbleNotifier.showMessageWithAction(chatMessage.userImage, finalTitle, finalMessage, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MainActivity.instance != null && MainActivity.isVisible) {
                                // With several unread messages, a tap opens the chat list and
                                // reuses a fragment tagged "Chats" if one exists; only a newly
                                // created ChatsFragment is added to the back stack. Otherwise the
                                // tap opens the sender's chat directly.
                                if (lastMessageCount > 1) {
                                    FragmentManager manager = MainActivity.instance.getSupportFragmentManager();
                                    Fragment fragment = manager.findFragmentByTag("Chats");
                                    if (fragment == null || !(fragment instanceof ChatsFragment))
                                    {
                                        fragment = new ChatsFragment();
                                        manager.beginTransaction().replace(R.id.mainContent, fragment, "Chats").addToBackStack("Main").commit();
                                    }
                                    else
                                        manager.beginTransaction().replace(R.id.mainContent, fragment,"Chats").commit();
                                }
                                else {
                                    Fragment fragment = ChatFragment.newInstance(chatMessage.userId, chatMessage.userName, chatMessage.userImage);
                                    FragmentManager manager = MainActivity.instance.getSupportFragmentManager();
                                    manager.beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("Chat").commit();
                                }
                            }
                        }
                    });
                }
            });
        }
        else if (!MainActivity.isVisible) {
            // Reached only when the activity is not visible. When it is visible but this chat is
            // open, neither a banner nor a notification is shown, and only the callbacks below
            // receive the message.
            Intent intent;
            Bitmap image = null;
            // Several chats lead to the chat list with no large icon. One chat leads to the
            // sender's conversation with a placeholder large icon, passed together with imageUrl.
            if (lastChatCount > 1) {
                intent = notificationHelper.createChatsIntent();
            }
            else {
                intent = notificationHelper.createChatMessageIntent(chatMessage.userId, chatMessage.id, chatMessage.userImage, chatMessage.userName);
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large_icon_no_image);
            }

            NotificationCompat.Style style = buildStyle(title, message, lastChatCount, lastMessageCount);
            // Every chat notification passes the fixed value 100 and the same group key.
            notificationHelper.showNotificationWithImage(100, intent, title, message, message, R.drawable.notification_icon,
                    image, imageUrl, true,
                    -1, null, new long[]{0, 200, 100, 200}, "CHATS_GROUP_KEY", style);
        }

        // Notify open view
        Map<Long, ContactsCallback> userListeners = ChatListenerRegistry.getUserListeners();
        if (userListeners.containsKey(chatMessage.userId)) {
            ContactsCallback callback = userListeners.get(chatMessage.userId);
            callback.onNewMessage(chatMessage);
        }

        // Broadcast to global listeners
        for (ContactsCallback callback : ChatListenerRegistry.getGlobalListeners()) {
            callback.onNewMessage(chatMessage);
        }

        // Delivery is reported after the UI and callbacks are updated; enqueue does not block this
        // method.
        markDelivered(chatMessage);
    }

    /**
     * Sends status 2 for the message. The local row is updated only when the server answers with a
     * body whose Data has STATUS_CODE_OK. An unsuccessful response, an empty body or a network
     * failure records a failed status entry instead. A body whose Data is null or has another
     * status code changes nothing locally.
     */
    private void markDelivered(final ChatMessage chatMessage) {
        String token = AuthHelper.getAuthToken(context);
        ApiService apiService = RetrofitClient.createService(context, ApiService.class, token, null, new ThreadExecutor());
        apiService.updateMessageStatus(chatMessage.id, 2, chatMessage.date).enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                LocalDataStore db = LocalDataStore.getInstance(context);
                if (response != null && response.isSuccessful()) {
                    if (response.body() != null) {
                        if (response.body().Data != null && response.body().Data.statusCode == BaseResponse.STATUS_CODE_OK) {
                            // Status updated to delivered
                            db.updateMessageStatusByMessageId(chatMessage.id, 2, chatMessage.date);
                        }
                    } else {
                        db.insertFailedStatus(chatMessage.id, chatMessage.userId, 2, chatMessage.date);
                    }
                }
                else {
                    db.insertFailedStatus(chatMessage.id, chatMessage.userId, 2, chatMessage.date);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                // Failed to reach the server
                LocalDataStore db = LocalDataStore.getInstance(context);
                db.insertFailedStatus(chatMessage.id, chatMessage.userId, 2, chatMessage.date);
            }
        });
    }

    /**
     * A single message from a single chat uses big text. Any other count, including 0 or -1, lists
     * every new message from the database. When more than one chat is unread, each line is
     * prefixed with that row's userName field.
     */
    private NotificationCompat.Style buildStyle(String title, String message, int userCount, int messageCount) {

        NotificationCompat.Style style;

        if (messageCount == 1 && userCount == 1) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(message);
            bigTextStyle.setSummaryText(context.getString(R.string.oneNewMessage));
            style = bigTextStyle;
        }
        else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            LocalDataStore db = LocalDataStore.getInstance(context);
            // The inbox lines come from every new-message row in the store, not from the counts
            // passed in; the counts only shape the prefix and summary.
            List<com.dortazo.app.database.notifications.ChatMessage> messages = db.getNewChatMessages();

            for (com.dortazo.app.database.notifications.ChatMessage m : messages) {

                if (userCount > 1)
                    inboxStyle.addLine(String.format("%s: %s", m.userName, m.content));
                else
                    inboxStyle.addLine(m.content);
            }

            inboxStyle.setBigContentTitle(title);

            if (userCount > 1)
                inboxStyle.setSummaryText(String.format(context.getString(R.string.nMessagesFromnChats), messageCount, userCount));
            else
                inboxStyle.setSummaryText(String.format(context.getString(R.string.nNewMessages), messageCount));

            style = inboxStyle;
        }

        return style;
    }
}
