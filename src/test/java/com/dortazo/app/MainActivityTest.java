/*
 * Checks a fresh start with no stored login. The tutorial must sit in mainContent with the bottom
 * controls gone. Its pager must hold exactly three pages, showing the call-log, blocked and
 * contacts tab fragments in that order, and the start button must be visible.
 */
package com.dortazo.app;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dortazo.app.fragments.TutorialStartFragment;
import com.dortazo.app.fragments.tabs.BlockedTabFragment;
import com.dortazo.app.fragments.tabs.CallLogsTabFragment;
import com.dortazo.app.fragments.tabs.ContactsTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loggedOutStartShowsTheTutorialAndPagesThroughItsSlides() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work setup posted to the main thread before mainContent is inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        assertTrue(top instanceof TutorialStartFragment);
        assertEquals(View.GONE, activity.getBottomControls().getVisibility());

        ViewPager pager = (ViewPager) top.getView().findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        Class<?>[] slides = {CallLogsTabFragment.class, BlockedTabFragment.class, ContactsTabFragment.class};
        for (int i = 0; i < slides.length; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // instantiateItem returns the fragment the adapter holds for that page, so its class
            // shows which tab sits at position i.
            Object slide = pager.getAdapter().instantiateItem(pager, i);
            assertTrue(slides[i].isInstance(slide));
        }
        assertEquals(View.VISIBLE, top.getView().findViewById(R.id.btnStart).getVisibility());
    }
}
