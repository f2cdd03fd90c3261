/*
 * Pushes are fed through the messaging service, and three outcomes are checked: what lands in the
 * local store, which system notification is posted under which id, and what its intent opens. The
 * helper event builds a payload from type, names, user id and JSON data, push delivers it with a
 * message kind, and shown returns the posted notification for an id or null. Every test runs
 * logged in, with context set to the application.
 */
package com.dortazo.app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.fragments.NotificationsFragment;
import com.dortazo.app.fragments.ProfileFragment;
import com.dortazo.app.fragments.UpdateAppFragment;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.google.gson.JsonSyntaxException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.dortazo.app.push.Pushes.event;
import static com.dortazo.app.push.Pushes.intentOf;
import static com.dortazo.app.push.Pushes.push;
import static com.dortazo.app.push.Pushes.shown;
import static com.dortazo.app.push.Pushes.text;
import static com.dortazo.app.push.Pushes.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pushes other than chat and logout, through the messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDispatchTest {

    @Rule
    public final TestBackend backend = new TestBackend();
    /**
     * The logged-in account; its token is used to query what the server still holds unacknowledged
     * for it.
     */
    private DigitsVerifyResponse me;
    private Context context;

    @Before
    public void setUp() throws Exception {
        me = TestBackend.logIn("2025550101", "Bea");
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void requestPushIsStoredShownAcknowledgedAndOpensTheFeed() throws Exception {
        DigitsVerifyResponse ann = TestBackend.signUp("2025550102", "Ann");
        RetrofitClient.createService(context, ApiService.class, ann.token, null, new ThreadExecutor())
                .sendRequest(0, me.user.id).execute();
        // The server holds one unacknowledged request for this account before the push arrives.
        assertEquals(1, backend.server.unacknowledged(me.token, 1));

        push("NOTIFICATION", event(1, "Ann", ann.user.id, "{}"));

        assertEquals(1, LocalDataStore.getInstance(context).getUnreadNotificationCount());
        // Ids are fixed per type rather than simply offset: here type 1 posts 101, and further
        // down 2 gives 102, 8 gives 105, 9 gives 106, 4 gives 104 and 3 gives 103.
        Notification n = shown(101);
        assertEquals("Ann sent you a contact request", text(n));
        // The app acknowledges the request in the background after the push, so the test waits for
        // the count to reach zero.
        TestBackend.waitFor(() -> backend.server.unacknowledged(me.token, 1) == 0);
        assertEquals(0, backend.server.unacknowledged(me.token, 1));

        // Starting from the notification's intent opens the feed under a back stack entry named
        // Requests and clears the unread count.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intentOf(n)).setup().get();
        assertTrue(top(activity) instanceof NotificationsFragment);
        assertEquals("Requests", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        assertEquals(0, LocalDataStore.getInstance(context).getUnreadNotificationCount());
    }

    @Test
    public void approvedJoinedAndMatchPushesOpenTheUsersProfile() {
        // One running activity receives every notification intent through newIntent, so each case
        // also checks redirection while the app is open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared first so the final assert proves one of these pushes set the flag again.
        new AppPreferences(context).setDortazoFriendsUpdate(false);
        int[][] cases = {{2, 102}, {8, 105}, {9, 106}};
        String[] texts = {"Ann approved your contact request", "Ann joined the app", "We found a match for Ann"};
        for (int i = 0; i < cases.length; i++) {
            // Each case uses a distinct user id, 40 plus its index, which must reach the profile
            // fragment's userId argument.
            push("NOTIFICATION", event(cases[i][0], "Ann", 40 + i, "{}"));
            Notification n = shown(cases[i][1]);
            assertEquals(texts[i], text(n));
            controller.newIntent(intentOf(n));
            Fragment top = top(controller.get());
            assertTrue(top instanceof ProfileFragment);
            assertEquals(40 + i, top.getArguments().getLong("userId"));
        }
        assertTrue(new AppPreferences(context).isDortazoFriendsUpdate());
        // All three pushes are stored, whatever screen they opened.
        assertEquals(3, LocalDataStore.getInstance(context).getNotifications().size());
    }

    @Test
    public void generalMessagePushShowsTheMessage() {
        push("NOTIFICATION", event(4, null, 0, "{\"title\":\"Hello\",\"message\":\"News today\"}"));
        Notification n = shown(104);
        assertEquals("News today", text(n));

        // Starting from this notification shows an alert carrying the push's title and message.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intentOf(n)).setup().get();
        top(activity);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Hello", dialog.getTitle());
        assertEquals("News today", dialog.getMessage());
    }

    @Test
    public void updatePushShowsTheDialogWhenVisibleAndANotificationOtherwise() {
        String update = event(3, null, 0, "{\"text\":\"Version 2\",\"updateUrl\":\"https://example.com/app\",\"isMandatory\":\"false\"}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // While the activity is resumed the update appears as a dialog and no notification is
        // posted; the Later button stays visible because the update is optional.
        push("NOTIFICATION", update);
        assertNull(shown(103));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.updateAvailable), dialog.getTitle());
        assertTrue(dialog.isCancelable());
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // Once paused, the same push becomes notification 103, whose intent opens the update URL
        // directly.
        controller.pause();
        push("NOTIFICATION", update);
        Intent open = intentOf(shown(103));
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/app", open.getDataString());

        // A mandatory update can't be dismissed and has no Later button, and the next start shows the forced-update screen.
        controller.resume();
        // The only occurrence of false in the payload is the isMandatory value, so the replace
        // flips just that flag.
        push("NOTIFICATION", update.replace("false", "true"));
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The mandatory flag persists, so a freshly started activity opens the forced update
        // screen first.
        assertTrue(top(Robolectric.buildActivity(MainActivity.class).setup().get()) instanceof UpdateAppFragment);
    }

    @Test
    public void backgroundPushStoresTheUrlWhileUnknownAndMalformedPushesShowNothing() {
        // A background push carries no event and only stores its URL in the app's preferences.
        push("BACKGROUND", "{\"backgroundUrl\":\"https://example.com/bg.png\"}");
        assertEquals("https://example.com/bg.png",
                context.getSharedPreferences("com.dortazo.preferences", Context.MODE_PRIVATE).getString("background_url", null));

        // An unknown kind, a missing kind and a missing payload are ignored without throwing;
        // malformed notification JSON is not caught and escapes push as JsonSyntaxException.
        push("SOMETHING_NEW", event(1, "Ann", 5, "{}"));
        push(null, event(1, "Ann", 5, "{}"));
        push("CHAT_MESSAGE", null);
        try {
            push("NOTIFICATION", "{\"type\":1,\"names\":");
            fail();
        } catch (JsonSyntaxException expected) {
        }
        LocalDataStore store = LocalDataStore.getInstance(context);
        // None of the rejected pushes left anything in the store.
        assertTrue(store.getNotifications().isEmpty());

        // Type 7 is stored but posts no system notification, unlike the types above.
        push("NOTIFICATION", event(7, "Ann", 5, "{}"));
        assertEquals(7, store.getNotifications().get(0).type);
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}
