/*
 * Tests the update screen in two modes. When the must-update preference is set, MainActivity opens
 * UpdateAppFragment as the first back-stack entry and hides the later button. Its update button
 * starts a store view intent, and back finishes the activity. When the screen is pushed as
 * optional over another fragment, back pops only that screen and stores a reminder time more than
 * two days ahead in the app's shared preferences.
 */
package com.dortazo.app.push;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.fragments.NotificationsFragment;
import com.dortazo.app.fragments.UpdateAppFragment;
import com.dortazo.app.helpers.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dortazo.app.push.Pushes.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    @Before
    public void setUp() throws Exception {
        // Every test starts logged in, so the screen is checked on a signed-in launch.
        TestBackend.logIn("2025550101", "Bea");
    }

    /**
     * Sends a full down and up back key pair, as a real key press would, then drains the looper
     * through top so the pop has happened before any assertion.
     */
    private static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        top(activity);
    }

    @Test
    public void forcedUpdateOpensTheUpdateScreenWhoseButtonOpensTheStoreAndWhoseBackLeaves() {
        // Set before the activity is built, so the launch already sees it.
        new AppPreferences(RuntimeEnvironment.getApplication()).setMustUpdate(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(top(activity) instanceof UpdateAppFragment);
        assertEquals("UpdateApp", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLater).getVisibility());

        activity.findViewById(R.id.btnUpdate).performClick();
        Intent store;
        // Other activities may be started before the store intent, so started intents are skipped
        // until an ACTION_VIEW one appears.
        do {
            store = shadowOf(activity).getNextStartedActivity();
        } while (store != null && !Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("market://details?id=com.dortazo.app", store.getDataString());

        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnAnOptionalUpdateScreenPopsOnlyThatScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.mainContent, NotificationsFragment.newInstance())
                .addToBackStack("Requests").commit();
        // newInstance(false) builds the optional variant; it sits over a NotificationsFragment so
        // back has a screen to return to.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.mainContent, UpdateAppFragment.newInstance(false))
                .addToBackStack("UpdateApp").commit();
        assertTrue(top(activity) instanceof UpdateAppFragment);

        back(activity);
        assertTrue(top(activity) instanceof NotificationsFragment);
        // Only the entry below remains, so the activity must not be finishing.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        // Mode 0 is MODE_PRIVATE. 86400000 ms is one day, so the stored reminder must be more than
        // two days from now: now plus three days passes, now plus one day fails.
        long remindAt = RuntimeEnvironment.getApplication().getSharedPreferences("com.dortazo.preferences", 0).getLong("prompt_update_date", 0);
        assertTrue(remindAt > System.currentTimeMillis() + 2 * 86400000L);
    }
}
