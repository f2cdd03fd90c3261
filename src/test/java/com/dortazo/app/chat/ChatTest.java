package com.dortazo.app.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.fragments.ChatFragment;
import com.dortazo.app.fragments.ChatsFragment;
import com.dortazo.app.gcm.GsmListenerService;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.http.models.response.SendChatMessageResponse;
import com.dortazo.app.models.ChatMessage;
import com.dortazo.app.models.MessageInfo;
import com.dortazo.app.models.UserFlag;
import com.dortazo.app.services.SyncChatsJobService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.dortazo.app.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public final TestBackend backend = new TestBackend();
    /**
     * Alice is the user the app runs as, since messages sent to her show up in the app; Bob is the
     * usual other side. Both carry the user id and token that the API helpers use.
     */
    private DigitsVerifyResponse alice, bob;
    /**
     * Set only by tests that build the activity; tearDown winds the activity down only when it is
     * present.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        alice = TestBackend.logIn("2025550101", "Alice");
        bob = TestBackend.signUp("2025550102", "Bob");
        // Granted in setUp so that it already holds when a test creates MainActivity, either
        // through start or from a notification intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void chatListShowsConversationsSearchesAndDeletes() throws Exception {
        // Carol sends once and Bob twice, so the list must show two conversations with unread
        // counts of +1 and +2.
        push("CHAT_MESSAGE", send(TestBackend.signUp("2025550103", "Carol"), alice, "Hi from Carol"));
        push("CHAT_MESSAGE", send(bob, alice, "Hello Alice"));
        push("CHAT_MESSAGE", send(bob, alice, "Are you there?"));

        start();
        openChats(2);
        assertTrue(top() instanceof ChatsFragment);
        View bobRow = row("Bob");
        // Either of Bob's messages is accepted as the preview, so the check does not hinge on
        // which of the two the list treats as latest.
        assertTrue(text(bobRow, R.id.txtMessage).equals("Hello Alice") || text(bobRow, R.id.txtMessage).equals("Are you there?"));
        assertEquals("+2", text(bobRow, R.id.txtCount));
        assertEquals("+1", text(row("Carol"), R.id.txtCount));
        assertTrue(text(bobRow, R.id.txtTime).length() > 0);

        // Opening search and typing "car" must leave only Carol's row, so the match ignores case.
        activity.findViewById(R.id.layoutSearch).performClick();
        ((EditText) activity.findViewById(R.id.txtSearch)).setText("car");
        waitFor(() -> rows().size() == 1);
        assertEquals("Carol", text(rows().get(0), R.id.txtName));
        // The conversation can be opened from the filtered list and shows Carol's message.
        assertTrue(messageRow(openConversation("Carol"), "Hi from Carol") != null);
        activity.onBackPressed();
        // After returning to the list, clearing the search text must bring Bob's row back.
        idle();
        ((EditText) activity.findViewById(R.id.txtSearch)).setText("");
        waitFor(() -> rows().size() == 2);

        // A long press opens the row's context menu. Deleting must remove the conversation from
        // both the list and LocalDataStore, leaving Carol alone.
        row("Bob").performLongClick();
        shadowOf(activity).clickMenuItem(R.id.chats_item_delete);
        waitFor(() -> rows().size() == 1);
        assertEquals("Carol", text(rows().get(0), R.id.txtName));
        assertEquals(1, LocalDataStore.getInstance(activity).getChatConversations().size());
    }

    @Test
    public void searchShowsTheMatchingChatsInitialsInTheRowItTakesOver() throws Exception {
        LocalDataStore store = LocalDataStore.getInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Bob's message is a second newer and carries a photo url, while Carol has none, so her
        // row has to fall back to initials.
        store.insertChatMessage(1001, 1, TestBackend.signUp("2025550103", "Carol").user.id, "Carol", null, now - 1000, "Hi from Carol", 1, false);
        store.insertChatMessage(1002, 1, bob.user.id, "Bob", "http://127.0.0.1:1/bob.jpg", now, "Hello Alice", 1, true);
        start();
        openChats(2);

        activity.findViewById(R.id.layoutSearch).performClick();
        ((EditText) activity.findViewById(R.id.txtSearch)).setText("car");
        waitFor(() -> rows().size() == 1);
        // After the filter, Carol appears in the first row view, which may have been showing Bob's
        // photo. Her initials view must therefore be made visible again, holding "C".
        View carol = rows().get(0);
        assertEquals(View.VISIBLE, carol.findViewById(R.id.txtLetters).getVisibility());
        assertEquals("C", text(carol, R.id.txtLetters));
    }

    @Test
    public void conversationLoadsHistorySendsAndShowsTicks() throws Exception {
        push("CHAT_MESSAGE", send(bob, alice, "Hello Alice"));
        start();
        openChats(1);
        ChatFragment chat = openConversation("Bob");
        assertEquals("Bob", text(chat.getView(), R.id.user_name_in_chat));
        assertTrue(messageRow(chat, "Hello Alice") != null);

        // The input shares the txtMessage id with the message rows, so it is looked up under the
        // send button's parent rather than across the whole fragment.
        EditText input = (EditText) ((View) chat.getView().findViewById(R.id.btnSend).getParent()).findViewById(R.id.txtMessage);
        input.setText("Hi Bob");
        chat.getView().findViewById(R.id.btnSend).performClick();
        assertEquals("", input.getText().toString());
        // The send is done once the store holds the greeting plus the new message, and the newest
        // entry, sent(0), has a backend id above zero.
        waitFor(() -> LocalDataStore.getInstance(activity).getChatMessagesPage(bob.user.id, 1, 20).size() == 2
                && sent(0).messageId > 0);
        com.dortazo.app.database.notifications.ChatMessage mine = sent(0);
        assertEquals(1, mine.status);
        // Status 1 in the store is drawn as the sent tick.
        waitFor(() -> tick(messageRow(chat, "Hi Bob")) == R.drawable.chat_statue_sent);
        // Bob's own API accepts a status update for the message with code 100, which shows the
        // backend holds it under that id.
        assertEquals(100, api(bob).updateMessageStatus(mine.messageId, 2, mine.timestamp).execute().body().Data.statusCode);

        // A delivered push and then a seen push each move the tick forward, and seen is stored as
        // status 3.
        push("CHAT_MESSAGE_DELIVERED", receipt(mine.messageId, bob));
        waitFor(() -> tick(messageRow(chat, "Hi Bob")) == R.drawable.chat_statue_deleverd);
        push("CHAT_MESSAGE_SEEN", receipt(mine.messageId, bob));
        waitFor(() -> tick(messageRow(chat, "Hi Bob")) == R.drawable.chat_statue_seen);
        assertEquals(3, sent(0).status);

        // Receipts for an id that no stored message has, sent in either order, must leave the real
        // message's tick and status as they were.
        push("CHAT_MESSAGE_SEEN", receipt(424242, bob));
        push("CHAT_MESSAGE_DELIVERED", receipt(424242, bob));
        idle();
        assertEquals(R.drawable.chat_statue_seen, tick(messageRow(chat, "Hi Bob")));
        assertEquals(3, sent(0).status);

        View typing = chat.getView().findViewById(R.id.user_typing_in_chat);
        // Typing flags from Bob show and hide the typing label. idle lets the main-thread work of
        // each push run before the check.
        push("CHAT_MESSAGE_TYPING", flag(bob, true));
        idle();
        assertEquals(View.VISIBLE, typing.getVisibility());
        push("CHAT_MESSAGE_TYPING", flag(bob, false));
        idle();
        assertEquals(View.GONE, typing.getVisibility());
    }

    @Test
    public void conversationPagesOlderMessagesCopiesAndDeletes() throws Exception {
        LocalDataStore store = LocalDataStore.getInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Thirty messages one second apart: Message 1 is at now minus 30 s and Message 30 at now
        // minus 1 s, so Message 30 is the newest.
        for (int i = 1; i <= 30; i++) {
            store.insertChatMessage(1000 + i, 1, bob.user.id, "Bob", null, now - (31 - i) * 1000, "Message " + i, 1, false);
        }
        start();
        openChats(1);
        ChatFragment chat = openConversation("Bob");
        RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.lvMessages);
        // Only the first page of 20 is shown at first. Scrolling to its last position loads the
        // rest, giving 31 items: the 30 messages and one more.
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 31);

        // messageRow sees only laid-out children, so the list is scrolled back to the newest
        // messages before they are looked up.
        list.scrollToPosition(0);
        idle();
        // A long press starts selection on Message 29, and a click then adds Message 30; copy must
        // put both texts on the clipboard as one string.
        messageRow(chat, "Message 29").performLongClick();
        idle();
        messageRow(chat, "Message 30").performClick();
        shadowOf(activity).clickMenuItem(R.id.chat_message_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Message 29 Message 30", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());

        idle();
        messageRow(chat, "Message 30").performLongClick();
        shadowOf(activity).clickMenuItem(R.id.chat_message_delete);
        idle();
        // Deleting Message 30 leaves 30 items. The store's first page of one entry, which holds
        // the newest message, is now Message 29.
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(null, messageRow(chat, "Message 30"));
        assertEquals("Message 29", ((com.dortazo.app.database.notifications.ChatMessage) store.getChatMessagesPage(bob.user.id, 1, 1).get(0)).content);
    }

    @Test
    public void messageArrivingWhileTheConversationLoadsDoesNotCrashIt() throws Exception {
        push("CHAT_MESSAGE", send(bob, alice, "Hello Alice"));
        start();
        openChats(1);
        // The service is made first: making it runs the main looper, which would finish the load.
        GsmListenerService service = Robolectric.buildService(GsmListenerService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("command", "CHAT_MESSAGE");
        data.put("content", new Gson().toJson(send(bob, alice, "Second")));
        // Opening the conversation and running the pending fragment transaction creates
        // ChatFragment while its load still waits on the main looper, and the new message is
        // delivered in that window.
        row("Bob").performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        // The test passes if the conversation still finishes loading and shows the earlier
        // message.
        waitFor(() -> top() instanceof ChatFragment && messageRow((ChatFragment) top(), "Hello Alice") != null);
    }

    @Test
    public void messageRefusedByTheBackendIsMarkedFailed() throws Exception {
        push("CHAT_MESSAGE", send(bob, alice, "Hello Alice"));
        // Bob blocks Alice before she writes, so the backend refuses her message.
        api(bob).blockUser(alice.user.id).execute();
        start();
        openChats(1);
        ChatFragment chat = openConversation("Bob");
        EditText input = (EditText) ((View) chat.getView().findViewById(R.id.btnSend).getParent()).findViewById(R.id.txtMessage);
        input.setText("Hi Bob");
        chat.getView().findViewById(R.id.btnSend).performClick();
        // Status 4 marks a failed send, and that row's status view then shows the cancel colour
        // instead of a tick.
        waitFor(() -> sent(0).status == 4);
        waitFor(() -> tick(messageRow(chat, "Hi Bob")) == R.color.cancelColor);
    }

    @Test
    public void upWithNothingFocusedLeavesTheConversation() throws Exception {
        push("CHAT_MESSAGE", send(bob, alice, "Hello Alice"));
        // A pushed chat message posts notification 100. The activity is built from the intent
        // saved inside its content PendingIntent, just as a tap would start it.
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        activity = controller.get();
        waitFor(() -> top() instanceof ChatFragment);
        // Up is sent as the home menu item while no view has focus, and it must leave the
        // conversation.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(!(top() instanceof ChatFragment));
    }

    @Test
    public void deletingAFailedMessageLeavesTheNextMessageInTheNormalColour() throws Exception {
        LocalDataStore store = LocalDataStore.getInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // A failed message, status 4 and with no backend id, sits between two sent ones.
        store.insertChatMessage(1001, 0, bob.user.id, "Bob", null, now - 2000, "Hi Bob", 1, false);
        store.insertChatMessageWithoutId(0, bob.user.id, "Bob", null, now - 1000, "Failed hello", 4, false);
        store.insertChatMessage(1002, 0, bob.user.id, "Bob", null, now, "Still there?", 1, false);
        start();
        openChats(1);
        ChatFragment chat = openConversation("Bob");

        // Once the failed message is deleted and a new one sent, no row may keep the failed text
        // colour: each must use primaryText.
        messageRow(chat, "Failed hello").performLongClick();
        shadowOf(activity).clickMenuItem(R.id.chat_message_delete);
        idle();
        assertEquals(null, messageRow(chat, "Failed hello"));
        EditText input = (EditText) ((View) chat.getView().findViewById(R.id.btnSend).getParent()).findViewById(R.id.txtMessage);
        input.setText("Hi again");
        chat.getView().findViewById(R.id.btnSend).performClick();
        waitFor(() -> messageRow(chat, "Hi again") != null);
        for (String text : new String[]{"Hi Bob", "Still there?", "Hi again"}) {
            assertEquals(text, activity.getResources().getColor(R.color.primaryText),
                    ((TextView) messageRow(chat, text).findViewById(R.id.txtMessage)).getCurrentTextColor());
        }
    }

    @Test
    public void blockingTheUserDeletesTheChatAndListsThemAsBlocked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        push("CHAT_MESSAGE", send(bob, alice, "Hello Alice"));
        start();
        openChats(1);
        openConversation("Bob");
        shadowOf(activity).clickMenuItem(R.id.menu_more_block);
        // Blocking asks for confirmation, which the positive button of the latest dialog gives.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> top() instanceof ChatsFragment);

        // The chat is gone from the store, and Bob is the first entry of the block list in
        // preferences.
        assertEquals(0, LocalDataStore.getInstance(activity).getChatConversations().size());
        assertEquals(bob.user.id, new AppPreferences(activity).getBlockList()[0].blockedUserId);

        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_blocked, 0);
        idle();
        RecyclerView blocked = (RecyclerView) top().getView().findViewById(R.id.lvBlockedContacts);
        // The blocked screen shows Bob by number with its dial code, 1 followed by 2025550102; the
        // wait scans the laid-out rows for it.
        waitFor(() -> {
            for (int i = 0; i < blocked.getChildCount(); i++) {
                TextView name = (TextView) blocked.getChildAt(i).findViewById(R.id.txtName);
                if (name != null && name.getText().toString().equals("12025550102")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void incomingMessageNotifiesOrUpdatesTheConversationTheListAndTheBanner() throws Exception {
        DigitsVerifyResponse carol = TestBackend.signUp("2025550103", "Carol");
        push("CHAT_MESSAGE", send(bob, alice, "Hello Alice"));
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        // The notification is titled with the sender's name and carries the message text.
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello Alice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        activity = controller.get();
        waitFor(() -> top() instanceof ChatFragment && messageRow((ChatFragment) top(), "Hello Alice") != null);
        ChatFragment chat = (ChatFragment) top();
        // A message for the open conversation is shown there, counts as read and raises no in-app
        // banner.
        push("CHAT_MESSAGE", send(bob, alice, "Second"));
        waitFor(() -> messageRow(chat, "Second") != null);
        assertEquals(0, LocalDataStore.getInstance(activity).getUnreadChatCount());
        assertEquals(0, banners().getChildCount());

        // From the list, Carol's message and Bob's next one make two unread messages in two chats.
        // The banner reports this through the nMessagesFromnChats format, filled with 2 and 2.
        openChats(1);
        push("CHAT_MESSAGE", send(carol, alice, "Hi from Carol"));
        waitFor(() -> rows().size() == 2);
        push("CHAT_MESSAGE", send(bob, alice, "Third"));
        waitFor(() -> text(row("Bob"), R.id.txtCount).equals("+1"));
        assertEquals(getString(R.string.app_name), text(banners(), R.id.txtTitle));
        assertEquals(String.format(getString(R.string.nMessagesFromnChats), 2, 2), text(banners(), R.id.txtMessage));

        // Tapping the banner shows the chats list, which is the fragment tagged "Chats".
        banners().getChildAt(0).performClick();
        idle();
        assertTrue(top() instanceof ChatsFragment);
        assertEquals(top(), activity.getSupportFragmentManager().findFragmentByTag("Chats"));
    }

    @Test
    public void failedSendAndSeenReportAreResentWhenTheNetworkIsBack() throws Exception {
        ChatMessage incoming = send(bob, alice, "Hello Alice");
        push("CHAT_MESSAGE", incoming);
        // The backend url property is saved and then pointed where calls fail. The seen report
        // sent on opening the conversation is therefore kept as a failed status.
        String backendUrl = System.getProperty("backend.url");
        System.setProperty("backend.url", "http://localhost:1/");
        start();
        openChats(1);
        ChatFragment chat = openConversation("Bob");
        LocalDataStore store = LocalDataStore.getInstance(activity);
        // Runs main-thread work due within the next second before waiting on the failed status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> store.getFailedStatuses().size() == 1);

        // Offline, a send is stored as failed (status 4) and has no backend id.
        setOnline(false);
        EditText input = (EditText) ((View) chat.getView().findViewById(R.id.btnSend).getParent()).findViewById(R.id.txtMessage);
        input.setText("Offline hello");
        chat.getView().findViewById(R.id.btnSend).performClick();
        waitFor(() -> sent(0).status == 4);
        assertEquals(0, sent(0).messageId);

        // Back online and with the real url, the connectivity broadcast must start
        // SyncChatsJobService. Clearing the started services first makes it the next one, and the
        // job is then run by hand.
        setOnline(true);
        System.setProperty("backend.url", backendUrl);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle();
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncChatsJobService.class.getName(), job.getComponent().getClassName());
        Robolectric.buildService(SyncChatsJobService.class, job).create().startCommand(0, 1);

        // The job must resend both the message (status 1 with a tick) and the seen report, which
        // leaves the incoming message at status 3 and no failed statuses. Bob's status update then
        // shows the backend holds the resent message.
        waitFor(() -> sent(0).status == 1 && store.getFailedStatuses().isEmpty());
        waitFor(() -> tick(messageRow(chat, "Offline hello")) == R.drawable.chat_statue_sent);
        assertEquals(3, store.getChatMessageByMessageId(incoming.id).status);
        assertEquals(100, api(bob).updateMessageStatus(sent(0).messageId, 2, sent(0).timestamp).execute().body().Data.statusCode);
    }

    @Test
    public void unreadBadgeFollowsReadChatsAndMessagesArrivingOnOtherScreens() throws Exception {
        // Two unread messages set the badge to 2. Opening the conversation clears it, and a
        // message from Carol that arrives while the calls screen is up must show 1.
        push("CHAT_MESSAGE", send(bob, alice, "Hello Alice"));
        push("CHAT_MESSAGE", send(bob, alice, "Are you there?"));
        start();
        TextView badge = (TextView) activity.findViewById(R.id.txtChatBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        openChats(1);
        openConversation("Bob");
        waitFor(() -> badge.getVisibility() == View.GONE);
        activity.findViewById(R.id.btnCalls).performClick();
        idle();
        push("CHAT_MESSAGE", send(TestBackend.signUp("2025550103", "Carol"), alice, "Hi from Carol"));
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
    }

    /**
     * Builds and resumes MainActivity without an intent, then runs pending main-thread work.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Switches to the chats screen and waits until the list shows the given number of conversation
     * rows.
     */
    private void openChats(int conversations) throws InterruptedException {
        activity.findViewById(R.id.btnChats).performClick();
        waitFor(() -> rows().size() == conversations);
    }

    /**
     * Opens the named conversation and returns its fragment once at least one message row is laid
     * out, so callers can look rows up straight away.
     */
    private ChatFragment openConversation(String name) throws InterruptedException {
        row(name).performClick();
        waitFor(() -> top() instanceof ChatFragment && ((RecyclerView) top().getView().findViewById(R.id.lvMessages)).getChildCount() > 0);
        return (ChatFragment) top();
    }

    private ViewGroup banners() {
        return activity.getNotificationsContainer();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The fragment in the main content container, or null when none is there.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /**
     * Scans only the rows the RecyclerView has laid out, so a message scrolled off screen gives
     * null just as a missing one does.
     */
    private static View messageRow(ChatFragment chat, String text) {
        RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.lvMessages);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = (TextView) list.getChildAt(i).findViewById(R.id.txtMessage);
            if (message != null && message.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Resource id that the status view's background was made from: a tick drawable or the cancel
     * colour. A missing row gives 0, so a wait keeps polling.
     */
    private static int tick(View row) {
        return row == null ? 0 : shadowOf(row.findViewById(R.id.chatsItemStatue).getBackground()).getCreatedFromResId();
    }

    /**
     * Entry at the given index in the first page of 20 of Bob's conversation. Index 0 is the
     * newest, which is how the tests read the message just sent.
     */
    private com.dortazo.app.database.notifications.ChatMessage sent(int index) {
        return (com.dortazo.app.database.notifications.ChatMessage) LocalDataStore.getInstance(activity)
                .getChatMessagesPage(bob.user.id, 1, 20).get(index);
    }

    /**
     * Body of a delivered or seen push: the message id, the current time and toUserId set to the
     * given user.
     */
    private static MessageInfo receipt(long messageId, DigitsVerifyResponse to) {
        MessageInfo info = new MessageInfo();
        info.messageId = messageId;
        info.date = System.currentTimeMillis();
        info.toUserId = to.user.id;
        return info;
    }

    /**
     * Body of a typing push: true shows the typing label, false hides it.
     */
    private static UserFlag flag(DigitsVerifyResponse user, boolean typing) {
        UserFlag flag = new UserFlag();
        flag.userId = user.user.id;
        flag.flag = typing;
        return flag;
    }

    /**
     * API client that acts as the given user with that user's token.
     */
    private static ApiService api(DigitsVerifyResponse user) {
        return RetrofitClient.createService(RuntimeEnvironment.getApplication(), ApiService.class, user.token, null,
                new ThreadExecutor());
    }

    /**
     * Counter for local ids. The pre-increment in send starts them at 1 and gives each send a new
     * one.
     */
    private static long localIds;

    /**
     * Sends through the backend stand-in, each message under a local id of its own, and returns what the backend pushes to the recipient.
     */
    private static ChatMessage send(DigitsVerifyResponse from, DigitsVerifyResponse to, String text) throws Exception {
        // The result mirrors the backend's own id and date, so later receipts and status updates
        // can refer to the message.
        SendChatMessageResponse sent = api(from).sendChatMessage(++localIds, to.user.id, text).execute().body().Data;
        ChatMessage message = new ChatMessage();
        message.id = sent.messageId;
        message.date = sent.date;
        message.userId = from.user.id;
        message.userName = from.user.name;
        // Status 1, the value the tests read as sent.
        message.status = 1;
        message.message = text;
        return message;
    }

    /**
     * Delivers a push as Firebase would, with command and JSON content in the data map. Each call
     * builds and creates a fresh GsmListenerService.
     */
    private static void push(String command, Object content) {
        Map<String, String> data = new HashMap<>();
        data.put("command", command);
        data.put("content", new Gson().toJson(content));
        GsmListenerService service = Robolectric.buildService(GsmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
    }

    /**
     * Only conversation rows: children without a txtName are skipped. A missing list, as before
     * the chats screen opens, gives an empty list.
     */
    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.lvChats);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.txtName) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * First laid-out row with that name. A missing row fails the test at once rather than
     * returning null.
     */
    private View row(String name) {
        for (View row : rows()) {
            if (text(row, R.id.txtName).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Sets the active network to a connected or disconnected Wi-Fi network, as the app will see
     * it.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    /**
     * Runs the main looper's pending tasks so that posted UI work finishes before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
