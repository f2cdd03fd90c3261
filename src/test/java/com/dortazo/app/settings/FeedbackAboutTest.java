package com.dortazo.app.settings;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.fragments.PreferencesFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAboutTest {

    /**
     * A JUnit rule, so the backend is set up around each test; its server records the feedback
     * that was sent.
     */
    @Rule
    public final TestBackend backend = new TestBackend();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Done before buildActivity, so the activity starts with the account already in place.
        TestBackend.logIn("2025550101", "Ana Lopez");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Drains the main looper after setup so the start screen's fragment transactions have run
        // before the menu action.
        idle();
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
    }

    @Test
    public void feedbackIsSentWithTheAppVersionAndRefusedWhenEmpty() throws Exception {
        top().getView().findViewById(R.id.prefrences_send_feedback_layout).performClick();
        idle();
        ((EditText) top().getView().findViewById(R.id.txtEmail)).setText("ana@example.com");
        EditText message = (EditText) top().getView().findViewById(R.id.txtMessage);
        top().getView().findViewById(R.id.btnSend).performClick();
        // An empty message is refused in the form. The error sits on the message field, and the
        // server's list stays "[]", Gson's form of an empty list.
        assertEquals(activity.getString(R.string.mustWriteFeedback), message.getError().toString());
        assertEquals("[]", backend.server.getFeedback());

        message.setText("Slow app");
        top().getView().findViewById(R.id.btnSend).performClick();
        // Sending is asynchronous. Waiting up to 5000 ms for the settings fragment to come back
        // covers the request's round trip.
        TestBackend.waitFor(() -> top() instanceof PreferencesFragment, 5000);
        assertTrue(top() instanceof PreferencesFragment);
        assertEquals(activity.getString(R.string.FeedbackSentSuccessfully), ShadowToast.getTextOfLatestToast());
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // Gson writes Feedback fields in declaration order (userId, email, version, message), so
        // email and version are expected side by side in the JSON.
        assertTrue(backend.server.getFeedback(), backend.server.getFeedback().contains("\"email\":\"ana@example.com\",\"version\":\"" + version + "\""));
        assertTrue(backend.server.getFeedback().contains("Slow app"));
    }

    @Test
    public void feedbackFailingAfterTheScreenIsGoneIsDropped() throws Exception {
        top().getView().findViewById(R.id.prefrences_send_feedback_layout).performClick();
        idle();
        ((EditText) top().getView().findViewById(R.id.txtEmail)).setText("ana@example.com");
        ((EditText) top().getView().findViewById(R.id.txtMessage)).setText("Slow app");
        // Nothing listens on port 1 of localhost, so this send fails.
        System.setProperty("backend.url", "http://localhost:1/");
        top().getView().findViewById(R.id.btnSend).performClick();
        // The activity is torn down before the failure comes back. The test has no assertion: it
        // passes as long as the late failure does not throw.
        controller.pause().stop().destroy();
        // The sleep gives the background request time to fail before the main looper is drained.
        Thread.sleep(500);
        idle();
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        top().getView().findViewById(R.id.prefrences_about_linear_layout).performClick();
        idle();
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(activity.getString(R.string.appVersion, version),
                ((TextView) top().getView().findViewById(R.id.application_version)).getText().toString());
    }

    /**
     * The fragment currently shown in mainContent, the container every screen of these tests
     * replaces.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
