/*
 * Checks that a logged-in launch of MainActivity stores the push token locally, but sends it to
 * the backend only once READ_PHONE_STATE is granted, and that no token service starts after it is
 * sent. Each step launches the activity through startAndRunTokenService, which finds the started
 * token service intent on the application shadow and runs that service until it stops itself. The
 * test then compares AppPreferences with the token the server holds for the logged-in user.
 */
package com.dortazo.app.push;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.dortazo.app.MainActivity;
import com.dortazo.app.TestBackend;
import com.dortazo.app.gcm.GsmInstanceIDListenerService;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /**
     * The rule supplies the backend server whose pushToken lookup the test reads.
     */
    @Rule
    public final TestBackend backend = new TestBackend();

    /**
     * Starts MainActivity and runs the token service it starts, if any; returns whether it started one.
     */
    private static boolean startAndRunTokenService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent;
        // Started services queue up on the application shadow, so intents for other services are
        // skipped until the token service's intent is found or the queue is empty.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !GsmInstanceIDListenerService.class.getName().equals(String.valueOf(intent.getComponent() == null ? null : intent.getComponent().getClassName())));
        // Null means the activity started no token service, which is what the last assertion
        // expects once the token has been sent.
        if (intent == null)
            return false;
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1; the service finishes
        // asynchronously, so the wait below polls until it has stopped itself.
        GsmInstanceIDListenerService service = Robolectric.buildService(GsmInstanceIDListenerService.class, intent).create().startCommand(0, 1).get();
        TestBackend.waitFor(() -> shadowOf(service).isStoppedBySelf());
        return true;
    }

    @Test
    public void loggedInStartSendsThePushTokenOnceThePhoneStatePermissionIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DigitsVerifyResponse me = TestBackend.logIn("2025550101", "Bea");
        String token = FirebaseInstanceId.getInstance().getToken();

        // Without READ_PHONE_STATE the token is stored as current but not marked sent, and the
        // server has no token for this user.
        assertTrue(startAndRunTokenService());
        AppPreferences preferences = new AppPreferences(app);
        assertEquals(token, preferences.getGcmCurrentToken());
        assertFalse(preferences.isGcmTokenSent());
        assertNull(backend.server.pushToken(me.token));

        // With the permission granted, the next launch sends the token, marks it sent and stores
        // it as the sent token.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(startAndRunTokenService());
        assertTrue(preferences.isGcmTokenSent());
        assertEquals(token, preferences.getGcmToken());
        assertEquals(token, backend.server.pushToken(me.token));

        // Once the token has been sent, a fresh launch starts no token service.
        assertFalse(startAndRunTokenService());
    }
}
