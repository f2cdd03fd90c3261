package com.dortazo.app.calllog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortazo.app.DetailsActivity;
import com.dortazo.app.MainActivity;
import com.dortazo.app.OverlayPermissionActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.models.Match;
import com.dortazo.app.services.CopiedNumbersJobService;
import com.dortazo.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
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
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signUp("2025550111", "Bob Backend");
        TestBackend.logIn("2025550101", "Me Myself");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        TestCallLog.install();
    }

    @After
    public void tearDown() {
        if (server != null) {
            TestBackend.stop(server);
        }
    }

    private static View overlay() {
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    private static String overlayName() {
        View overlay = overlay();
        return overlay == null ? null : ((TextView) overlay.findViewById(R.id.txtName)).getText().toString();
    }

    private void ring(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        ShadowLooper.idleMainLooper();
    }

    private void dial(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        ShadowLooper.idleMainLooper();
    }

    private void hangUp() {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the overlay and returns the details sheet it opens.
     */
    private Intent openDetails() {
        overlay().performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertNull(overlay());
        return details;
    }

    @Test
    public void copiedNumberIsLookedUpShownOverOtherAppsAndStored() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent job;
        do {
            job = shadowOf(app).getNextStartedService();
        } while (job.getComponent() == null || !job.getComponent().getClassName().equals(CopiedNumbersJobService.class.getName()));
        Robolectric.buildService(CopiedNumbersJobService.class, job).create().startCommand(0, 1);
        main.pause();

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", "Call Bob on 202-555-0111 today"));
        waitUntil(() -> "Bob Backend".equals(overlayName()));

        Intent details = openDetails();
        assertFalse(details.getBooleanExtra("incomingCall", true));
        ArrayList<Match> matches = details.getParcelableArrayListExtra("matches");
        assertEquals("+12025550111", matches.get(0).number);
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

        dial("(202) 555-0111");
        waitUntil(() -> "Bob Backend".equals(overlayName()));
        hangUp();
        assertNull(overlay());

        dial("2025550111");
        waitUntil(() -> "Bob Backend".equals(overlayName()));
        assertFalse(openDetails().getBooleanExtra("incomingCall", true));
    }
}
