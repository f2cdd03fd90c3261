/*
 * Robolectric tests drive the call-log screen of MainActivity against the TestBackend rule and a
 * TestCallLog installed as the call-log provider. Each test seeds call rows, builds the activity,
 * then polls with waitUntil while the main looper idles, because loading and name lookups finish
 * asynchronously. The tests cover paging, naming unnamed numbers through the backend and then from
 * the local cache, the recent-calls strip, photo versus initials on reused rows, and row actions.
 * setUp runs before every test, so each one starts with both accounts, the permissions and an
 * empty call log.
 */
package com.dortazo.app.calllog;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.fragments.ProfileFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {

    @Rule
    public final TestBackend backend = new TestBackend();
    private TestCallLog callLog;
    /**
     * Read once per test instance, so every seeded row shares one reference time: the newest call
     * sits exactly at now and the others are whole minutes before it.
     */
    private long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        // Registers the account whose number is later seeded without a name, so that name can only
        // come from the backend; logging in afterwards makes the device owner the active session.
        TestBackend.signUp("2025550111", "Bob Backend");
        TestBackend.logIn("2025550101", "Me Myself");
        // Granted before any activity is built, so the fragment can read the call log and place
        // calls from its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE);
        callLog = TestCallLog.install();
    }

    /**
     * Polls for up to 8 seconds of wall time; each round advances the main looper by 100 ms so
     * posted callbacks run, then sleeps 10 ms so background threads can progress. The last assert
     * re-checks the condition, so a timeout fails the test rather than returning quietly.
     * CallerIdTest reuses this helper.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String nameAt(RecyclerView list, int position) {
        // Returns null while no holder is bound at that position (not laid out yet, or scrolled
        // off), which waitUntil callers treat as not ready.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.txtName)).getText().toString();
    }

    /**
     * Carol's call, now, with her contact photo.
     */
    private void addCarolWithAPhoto() {
        // Inserted as raw ContentValues because this row needs a cached photo URI, which the add
        // helper does not take; the photo makes the row show an image instead of initials.
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "2025550144");
        call.put(CallLog.Calls.CACHED_NAME, "Carol Photo");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        call.put(CallLog.Calls.DATE, now);
        call.put(CallLog.Calls.CACHED_PHOTO_URI, "content://com.android.contacts/display_photo/1");
        callLog.insert(CallLog.Calls.CONTENT_URI, call);
    }

    @Test
    public void listsCallsWithIdentifiedNamesRecentNamedCallsAndPagesOnScroll() throws Exception {
        // Seeds 23 outgoing calls, i from 24 down to 2: i=2 gives number 2025550212 two minutes
        // ago, and i=24 gives 2025550234. With the two rows below there are 25 calls, newest
        // first: the signed-up number, the named missed call, then 2025550212.
        for (int i = 24; i >= 2; i--) {
            callLog.add("20255502" + (10 + i), null, CallLog.Calls.OUTGOING_TYPE, now - i * 60000L);
        }
        callLog.add("2025550133", "Alice Contact", CallLog.Calls.MISSED_TYPE, now - 60000L);
        callLog.add("2025550111", null, CallLog.Calls.INCOMING_TYPE, now);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.findViewById(R.id.mainContent);
        RecyclerView calls = (RecyclerView) screen.findViewById(R.id.lvCallLogs);
        RecyclerView recent = (RecyclerView) screen.findViewById(R.id.lvFrequentCalls);

        // The first page, then the number nobody named is identified through the backend.
        waitUntil(() -> calls.getAdapter() != null && calls.getAdapter().getItemCount() == 21);
        // The number was seeded with a null name and equals the signed-up account's number, so
        // this text can only arrive through a backend lookup.
        waitUntil(() -> "Bob Backend".equals(nameAt(calls, 0)));
        assertEquals("Alice Contact", nameAt(calls, 1));
        // An unnamed number the backend does not know keeps the raw number as its display name.
        assertEquals("2025550212", nameAt(calls, 2));

        // Of the 25 calls, only the row carrying a cached name appears in the recent strip, so the
        // count settles at 1.
        waitUntil(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 1);
        assertEquals("Alice Contact", ((TextView) recent.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        recent.getChildAt(0).performClick();
        // Invoking the shadow's listener directly stands in for the user picking the view-profile
        // item of the popup.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.latest_searched_numbers_view_profile));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof ProfileFragment);
        // Popping the profile puts the call log back into mainContent so the scroll below acts on
        // it.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // Scrolling to the end loads the last 5 calls; a short page ends the paging.
        NestedScrollView scroll = (NestedScrollView) screen.findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, 1);
        // A target far past the content height is clamped to the bottom, which brings the next
        // page into the list.
        scroll.scrollTo(0, 100000);
        waitUntil(() -> calls.getAdapter().getItemCount() == 25);

        // Opened again with the backend down, the call log names the caller from the local match cache.
        TestBackend.stop(backend.server);
        backend.server = null;
        // The calls button builds a fresh fragment; waiting for a different RecyclerView instance
        // ensures the new view tree is attached before it is read.
        activity.findViewById(R.id.btnCalls).performClick();
        waitUntil(() -> activity.findViewById(R.id.lvCallLogs) != calls);
        RecyclerView reopened = (RecyclerView) activity.findViewById(R.id.lvCallLogs);
        waitUntil(() -> reopened.getAdapter() != null && reopened.getAdapter().getItemCount() == 21);
        // With the server stopped, this name can only come from what the first lookup stored
        // locally.
        assertEquals("Bob Backend", nameAt(reopened, 0));
    }

    @Test
    public void deletingARecentCallShowsTheNextContactsInitialsInItsPlace() throws Exception {
        // The photo call is dated now and this one a minute earlier, so the photo row sorts first
        // and is the one deleted.
        callLog.add("2025550133", "Alice Contact", CallLog.Calls.MISSED_TYPE, now - 60000L);
        addCarolWithAPhoto();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView recent = (RecyclerView) activity.findViewById(R.id.lvFrequentCalls);
        // Checking the name as well as the count ensures the holder at position 0 is actually
        // bound before it is long-pressed.
        waitUntil(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 2 && nameAt(recent, 0) != null);
        assertEquals("Carol Photo", nameAt(recent, 0));
        recent.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(activity).clickMenuItem(R.id.menu_recent_search_delete);
        // The holder that showed the photo is now rebound to the next caller, who has no photo, so
        // the initials view must be visible again.
        waitUntil(() -> "Alice Contact".equals(nameAt(recent, 0)));
        TextView letters = (TextView) recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtLetters);
        assertEquals(View.VISIBLE, letters.getVisibility());
        assertEquals("AC", letters.getText().toString());
    }

    @Test
    public void aReusedCallRowWithAPhotoShowsTheNextCallersInitials() throws Exception {
        callLog.add("2025550133", "Alice Contact", CallLog.Calls.MISSED_TYPE, now - 60000L);
        addCarolWithAPhoto();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView calls = (RecyclerView) activity.findViewById(R.id.lvCallLogs);
        waitUntil(() -> "Carol Photo".equals(nameAt(calls, 0)));
        RecyclerView.ViewHolder holder = calls.findViewHolderForAdapterPosition(0);
        // Rebinding the photo row's holder with position 1 data imitates recycling; the initials
        // must be built from the two words of the next name.
        calls.getAdapter().bindViewHolder(holder, 1);
        TextView letters = (TextView) holder.itemView.findViewById(R.id.txtLetters);
        assertEquals(View.VISIBLE, letters.getVisibility());
        assertEquals("AC", letters.getText().toString());
    }

    @Test
    public void rowActionsSwipeToDeleteCallBackOpenProfileAndDrawer() throws Exception {
        // Both numbers are unnamed; the signed-up account's number, dated now, sorts to position 0
        // and 2025550144 to position 1.
        callLog.add("2025550144", null, CallLog.Calls.MISSED_TYPE, now - 60000L);
        callLog.add("2025550111", null, CallLog.Calls.INCOMING_TYPE, now);
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:2025550144"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        // Registering a dialer for this exact call intent lets the row's call-back action resolve,
        // so Robolectric records the started activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(call, dialer);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView calls = (RecyclerView) activity.findViewById(R.id.lvCallLogs);
        waitUntil(() -> "Bob Backend".equals(nameAt(calls, 0)) && nameAt(calls, 1) != null);

        activity.findViewById(R.id.btnMenu).performClick();
        // Twenty rounds of 50 ms with computeScroll advance the drawer's opening animation, about
        // one simulated second in all.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            activity.getDrawerLayout().computeScroll();
        }
        assertTrue(activity.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        // Closing without animation keeps the drawer from covering the list for the steps that
        // follow.
        activity.getDrawerLayout().closeDrawer(GravityCompat.START, false);

        View row = calls.findViewHolderForAdapterPosition(1).itemView;
        // The row at position 1 is the missed call, so its call-back action must dial 2025550144.
        row.findViewById(R.id.viewMore).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals("tel:2025550144", started.getDataString());

        // Swiping the row to the left reveals its delete button, which deletes the call from the call log.
        float y = row.getTop() + row.getHeight() / 2f;
        // All four events share one down time; each step pairs an action with an x position,
        // making a 200 px leftward drag across the row's vertical middle: down at 300, moves to
        // 250 and 100, up at 100.
        long down = SystemClock.uptimeMillis();
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            calls.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), (int) step[0], step[1], y, 0));
        }
        // Lets the settle animation finish before the revealed background is measured.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View background = row.findViewById(R.id.layoutBackground);
        assertTrue(background.getWidth() > 0);
        // The details layer must sit exactly one background width to the left, within half a
        // pixel.
        assertEquals(-background.getWidth(), row.findViewById(R.id.layoutDetails).getTranslationX(), 0.5f);
        row.findViewById(R.id.btnDelete).performClick();
        // The provider drops from 2 rows to 1 as soon as the button is clicked, before the list
        // reloads.
        assertEquals(1, callLog.count());
        waitUntil(() -> calls.getAdapter().getItemCount() == 2);

        // Tapping the identified caller opens the caller's profile.
        calls.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof ProfileFragment);
    }
}
