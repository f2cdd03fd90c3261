/*
 * Robolectric tests of caller ID: phone-state and outgoing-call broadcasts, and numbers copied
 * while the app is paused, bring up an overlay window that shows a name looked up through
 * TestBackend and kept in LocalDataStore. Tapping the overlay starts DetailsActivity with an
 * incomingCall flag and a matches list in its intent; later tests drive that sheet's call, text,
 * copy, save, quick-reply, block, chat and profile actions. Other tests cover the caller-ID
 * settings screen, the overlay-permission prompt, and how cached matches are used depending on
 * their age. Helpers find the overlay by its window type, drain recorded service starts and send
 * broadcasts.
 */
package com.dortazo.app.calllog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortazo.app.DetailsActivity;
import com.dortazo.app.MainActivity;
import com.dortazo.app.OverlayPermissionActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.ChatMessage;
import com.dortazo.app.fragments.ChatFragment;
import com.dortazo.app.fragments.ProfileFragment;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.models.Match;
import com.dortazo.app.services.CopiedNumbersJobService;
import com.dortazo.app.services.SyncChatsJobService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static com.dortazo.app.calllog.CallLogFragmentTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestBackend backend = new TestBackend();
    /**
     * Backend user id of the signed-up account, used to read its chat messages and check the block
     * list.
     */
    private long bob;

    @Before
    public void setUp() throws Exception {
        bob = TestBackend.signUp("2025550111", "Bob Backend").user.id;
        TestBackend.logIn("2025550101", "Me Myself");
        // Only call-log and phone-state permissions are granted here; CALL_PHONE is added only by
        // the details-sheet tests that place calls.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // Overlays are allowed by default; the permission test turns this off itself.
        ShadowSettings.setCanDrawOverlays(true);
        TestCallLog.install();
    }

    /**
     * Scans the windows the shadow window manager recorded and returns the first of overlay type,
     * or null when none is shown, which tests use to check that the overlay was dismissed.
     */
    private static View overlay() {
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    /**
     * Returns null without an overlay, so waitUntil keeps polling instead of failing with an
     * exception.
     */
    private static String overlayName() {
        View overlay = overlay();
        return overlay == null ? null : ((TextView) overlay.findViewById(R.id.txtName)).getText().toString();
    }

    /**
     * The next start of the job service that the job dispatcher asked for.
     */
    private Intent startedJob(Class<?> service) {
        // Consumes recorded service starts, skipping those without a component or for another
        // service, so later calls see only later starts.
        Intent job;
        do {
            job = shadowOf(app).getNextStartedService();
        } while (job.getComponent() == null || !job.getComponent().getClassName().equals(service.getName()));
        return job;
    }

    private void broadcast(Intent intent) {
        // Idling right after sending lets receivers on the main looper handle the intent before
        // the caller checks the overlay.
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static Intent callState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private void ring(String number) {
        // Adds the caller's number to a ringing state change, as the platform sends for an
        // incoming call.
        broadcast(callState(TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private void dial(String number) {
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    private void hangUp() {
        // The idle state ends the call; tests expect it to remove the overlay.
        broadcast(callState(TelephonyManager.EXTRA_STATE_IDLE));
    }

    /**
     * Taps the overlay and returns the details sheet it opens.
     */
    private Intent openDetails() {
        // Opening the sheet must also remove the overlay, so a second tap cannot open it twice.
        overlay().performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertNull(overlay());
        return details;
    }

    @Test
    public void copiedNumberIsLookedUpShownOverOtherAppsAndStored() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The job start recorded when the activity was set up is run by hand; pausing afterwards
        // puts the app in the background before the copy.
        Robolectric.buildService(CopiedNumbersJobService.class, startedJob(CopiedNumbersJobService.class)).create().startCommand(0, 1);
        main.pause();

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", "Call Bob on 202-555-0111 today"));
        waitUntil(() -> "Bob Backend".equals(overlayName()));

        Intent details = openDetails();
        // The default is true, so reading false proves a copied number is marked as not an
        // incoming call.
        assertFalse(details.getBooleanExtra("incomingCall", true));
        ArrayList<Match> matches = details.getParcelableArrayListExtra("matches");
        assertEquals("+12025550111", matches.get(0).number);
        // The store write finishes asynchronously; the match is keyed by dial code 1 and the
        // national number as a long.
        waitUntil(() -> !LocalDataStore.getInstance(app).getMatchesByDialCodeAndNumber(1, 2025550111L).isEmpty());
        assertEquals("Bob Backend", LocalDataStore.getInstance(app).getMatchesByDialCodeAndNumber(1, 2025550111L).get(0).name);
    }

    @Test
    public void incomingAndOutgoingCallsShowTheCallerUntilTheCallEnds() throws Exception {
        ring("2025550111");
        waitUntil(() -> "Bob Backend".equals(overlayName()));
        Intent details = openDetails();
        assertTrue(details.getBooleanExtra("incomingCall", false));
        assertEquals("Bob Backend", details.<Match>getParcelableArrayListExtra("matches").get(0).name);
        hangUp();

        // A number with parentheses and spaces must resolve to the same caller as the plain
        // digits.
        dial("(202) 555-0111");
        waitUntil(() -> "Bob Backend".equals(overlayName()));
        hangUp();
        // Checked straight after hanging up, with no wait, so removal happens within the broadcast
        // handling.
        assertNull(overlay());

        dial("2025550111");
        waitUntil(() -> "Bob Backend".equals(overlayName()));
        assertFalse(openDetails().getBooleanExtra("incomingCall", true));
    }

    @Test
    public void callerIdSettingsFromTheDrawerAreKeptAndObeyed() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.prefrences_caller_id_setting_layout).performClick();
        ShadowLooper.idleMainLooper();

        SwitchCompat search = (SwitchCompat) activity.findViewById(R.id.btnToggleSearch);
        assertTrue(search.isChecked());
        // Turning incoming search off must stop the overlay outright; the null check runs right
        // after the ring with no waiting.
        search.performClick();
        ring("2025550111");
        assertNull(overlay());

        // Incoming search goes back on, outgoing is set to never search and copied-number search
        // is switched off, and each setting is then tested in turn.
        search.performClick();
        activity.findViewById(R.id.outGoingNeverSearch).performClick();
        activity.findViewById(R.id.btnToggleSearchCopiedNumbers).performClick();
        dial("2025550111");
        assertNull(overlay());
        ring("2025550111");
        waitUntil(() -> "Bob Backend".equals(overlayName()));
        hangUp();

        // Started directly with the job dispatcher's execute action, then paused, so a copy would
        // reach the overlay if copied-number search were still on.
        Robolectric.buildService(CopiedNumbersJobService.class,
                new Intent(app, CopiedNumbersJobService.class).setAction("com.firebase.jobdispatcher.ACTION_EXECUTE")).create().startCommand(0, 1);
        main.pause();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", "2025550111"));
        // One simulated second gives the clipboard path time to show an overlay, which must not
        // appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(overlay());
        main.resume();

        // Back to the settings list and in again: the screen shows what was chosen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.prefrences_caller_id_setting_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.btnToggleSearch)).isChecked());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.btnToggleSearchCopiedNumbers)).isChecked());
        // The rebuilt screen must read each choice back from stored preferences, not from the
        // views that were clicked.
        assertTrue(((RadioButton) activity.findViewById(R.id.outGoingNeverSearch)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.incomingAlwaysSearch)).isChecked());
    }

    @Test
    public void overlayPermissionIsAskedWhileCallerIdIsOnAndOverlaysAreNotAllowed() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With overlays not allowed and caller ID on, starting MainActivity starts the permission
        // activity first.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(OverlayPermissionActivity.class.getName(), ask.getComponent().getClassName());

        OverlayPermissionActivity permission = Robolectric.buildActivity(OverlayPermissionActivity.class, ask).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(permission).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(permission).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(permission.isFinishing());

        // "No, never" is remembered: the next start does not ask again.
        ShadowSettings.setCanDrawOverlays(false);
        // The same ask intent is reused; declining and then confirming the follow-up dialog stores
        // the refusal.
        permission = Robolectric.buildActivity(OverlayPermissionActivity.class, ask).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(permission.isFinishing());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every activity the new MainActivity started and checks that none is the
        // permission activity.
        for (Intent started = shadowOf(next).getNextStartedActivity(); started != null; started = shadowOf(next).getNextStartedActivity()) {
            assertFalse(started.getComponent() != null && started.getComponent().getClassName().equals(OverlayPermissionActivity.class.getName()));
        }
    }

    @Test
    public void lookupShowsAFreshCachedMatchNotAStaleOneAndReportsUnknownNumbersAndABackendDown() throws Exception {
        ring("2025550199");
        // An unknown number still opens a sheet: its match has a null name and the number
        // normalised to +1 form.
        waitUntil(() -> "No matches found".equals(overlayName()));
        Match unknown = openDetails().<Match>getParcelableArrayListExtra("matches").get(0);
        assertNull(unknown.name);
        assertEquals("+12025550199", unknown.number);
        hangUp();

        LocalDataStore store = LocalDataStore.getInstance(app);
        long now = System.currentTimeMillis();
        // Two matches are cached 11 and 13 hours ago, and the backend is then stopped, so only the
        // cache can name a caller.
        store.insertMatchDetails("Carl Cached", null, null, 1, 2025550177L, null, null, 0, now - 11 * 3600000L);
        store.insertMatchDetails("Stan Stale", null, null, 1, 2025550188L, null, null, 0, now - 13 * 3600000L);
        TestBackend.stop(backend.server);
        backend.server = null;

        ring("2025550177");
        // Read without waiting: a cached match this recent is shown at once from the store.
        assertEquals("Carl Cached", overlayName());
        // Two simulated seconds and a real pause let any background refresh finish; the name and
        // stored timestamp must be unchanged, so the fresh entry was not rewritten.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("Carl Cached", overlayName());
        assertEquals(now - 11 * 3600000L, store.getMatchesByDialCodeAndNumber(1, 2025550177L).get(0).timestamp);
        hangUp();

        ring("2025550188");
        // The 13-hour entry is not used; the lookup goes to the stopped backend and shows the
        // error text, so the age limit lies between 11 and 13 hours.
        waitUntil(() -> "Sorry, something went wrong while searching.".equals(overlayName()));
        hangUp();
    }

    /**
     * Hangs up before building the sheet, so the sheet is tested after the call has ended.
     */
    private DetailsActivity detailsOfBob() throws Exception {
        ring("2025550111");
        waitUntil(() -> "Bob Backend".equals(overlayName()));
        Intent intent = openDetails();
        hangUp();
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    private static View popupRow(int id) {
        // The More menu is a popup window, so its rows are found through the latest popup's
        // content view.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void detailsSheetCallsTextsSavesAndSendsAQuickReply() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        // A dialer registered for the +1 number lets the call action resolve and be recorded.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+12025550111")), dialer);
        DetailsActivity details = detailsOfBob();
        assertEquals("Bob Backend", ((TextView) details.findViewById(R.id.txtName)).getText().toString());

        details.findViewById(R.id.layoutCall).performClick();
        assertEquals("tel:+12025550111", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.layoutSms).performClick();
        assertEquals("sms:+12025550111", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.txtNumber).performClick();
        // Item 2 of the number's dialog copies the normalised number to the clipboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("+12025550111", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        details.findViewById(R.id.layoutSave).performClick();
        Intent save = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, save.getAction());
        assertEquals("Bob Backend", save.getStringExtra(ContactsContract.Intents.Insert.NAME));

        details.findViewById(R.id.layoutMore).performClick();
        popupRow(R.id.layoutQuickReplay).performClick();
        // Item 0 sends the first quick reply; the sheet finishes and the message is stored locally
        // for the recipient at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(details.isFinishing());
        ChatMessage reply = (ChatMessage) LocalDataStore.getInstance(app).getChatMessagesPage(bob, 1, 10).get(0);
        assertEquals("I'll call you back.", reply.content);

        // The reply stays pending: the next start's chat sync sends it again, and Bob still holds one message.
        waitUntil(() -> backend.server.messagesTo(bob) == 1);
        // A fresh start schedules the chat sync job, which is then run; its status must change
        // while the server still holds one message, so the resend does not duplicate it.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildService(SyncChatsJobService.class, startedJob(SyncChatsJobService.class)).create().startCommand(0, 1);
        waitUntil(() -> ((ChatMessage) LocalDataStore.getInstance(app).getChatMessagesPage(bob, 1, 10).get(0)).status == 1);
        assertEquals(1, backend.server.messagesTo(bob));

        // With the backend down the reply is kept, marked as failed.
        TestBackend.stop(backend.server);
        backend.server = null;
        // Rebuilt from the same intent, so the sheet again shows the same caller.
        details = Robolectric.buildActivity(DetailsActivity.class, details.getIntent()).setup().get();
        details.findViewById(R.id.layoutMore).performClick();
        popupRow(R.id.layoutQuickReplay).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> ((ChatMessage) LocalDataStore.getInstance(app).getChatMessagesPage(bob, 1, 10).get(0)).status == 4);
        reply = (ChatMessage) LocalDataStore.getInstance(app).getChatMessagesPage(bob, 1, 10).get(0);
        assertEquals("I'm busy right now.", reply.content);
    }

    @Test
    public void detailsSheetBlocksTheCallerAndOpensChatOrProfileInTheApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        DetailsActivity details = detailsOfBob();
        details.findViewById(R.id.layoutBlock).performClick();
        // Confirming the dialog blocks the caller; the sheet finishes once the block completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DetailsActivity blocking = details;
        waitUntil(blocking::isFinishing);
        assertEquals(bob, new AppPreferences(app).getBlockList()[0].blockedUserId);
        String token = new AppPreferences(app).getToken();
        // Asks the backend directly with the stored token, proving the block reached the server as
        // well as local preferences.
        assertEquals(bob, RetrofitClient.createService(app, ApiService.class, token).getBlockedUsers().execute()
                .body().Data.blockList.get(0).blockedUserId);

        details = Robolectric.buildActivity(DetailsActivity.class, details.getIntent()).setup().get();
        // A sheet rebuilt for the same caller reads the block state and labels it.
        assertEquals("Blocked", ((TextView) details.findViewById(R.id.txtBlockStatue)).getText().toString());
        details.findViewById(R.id.layoutMore).performClick();
        popupRow(R.id.layoutchat).performClick();
        Intent chat = shadowOf(details).getNextStartedActivity();
        // MainActivity built from the sheet's chat intent must land on the chat fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, chat).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof ChatFragment);

        details = Robolectric.buildActivity(DetailsActivity.class, details.getIntent()).setup().get();
        details.findViewById(R.id.btnMore).performClick();
        Intent profile = shadowOf(details).getNextStartedActivity();
        // The More button's intent opens MainActivity on the caller's profile.
        main = Robolectric.buildActivity(MainActivity.class, profile).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof ProfileFragment);
    }
}
