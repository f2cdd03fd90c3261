/*
 * Drives the contacts screen end to end on Robolectric against TestBackend. It seeds device
 * contacts, a stored friend list and a block list, opens the screen from MainActivity, and checks
 * paging, ad rows, app-user badges, opening profiles, adding a contact and the alphabet strip.
 * Contact loads are queued through an overridden AsyncTask executor and run by hand, so each check
 * follows the loads it depends on. The idle helper follows nearly every UI action so that posted
 * work and background threads settle before the next assertion.
 */
package com.dortazo.app.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortazo.app.DeviceContacts;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.fragments.ContactsFragment;
import com.dortazo.app.fragments.ProfileFragment;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.Friend;
import com.dortazo.app.models.FriendList;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    @Test
    public void listsContactsInPagesMarksAppUsersOpensProfilesAndAddsContacts() throws Exception {
        // The logged-in user must exist before MainActivity starts; the second user signs up so
        // that one device contact can belong to an app account.
        TestBackend.logIn("2025550101", "Me");
        DigitsVerifyResponse zoe = TestBackend.signUp("2025550102", "Zoe Friend");
        // Granted before the screen opens, since the screen reads the device contacts provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts contacts = DeviceContacts.install();
        contacts.add("Anna Star", true, "+1 202-555-0150");
        // Twenty-four unstarred contacts sort between the starred one and the last one, so the
        // contacts total 1 + 24 + 1 = 26 against a first page of 20.
        for (int i = 0; i < 24; i++) {
            contacts.add(String.format("Contact %02d", i), false, "202555" + (1000 + i));
        }
        // This contact sorts last by name, so its row is only reached after the second page loads.
        long zoeContact = contacts.add("Zoe Friend", false, "+1 202-555-0102");
        // A later number that belongs to no app user keeps the first one's link.
        contacts.row(zoeContact, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 202-555-0190");

        // Seeds the stored friend list with the second user at that dial code and number, which
        // the badge assertion on the last row expects to be matched.
        Friend friend = new Friend();
        friend.userId = zoe.user.id;
        friend.dialCode = 1;
        friend.number = 2025550102L;
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setDortazoFriends(new Gson().toJson(new FriendList(Collections.singletonList(friend))));
        // Two block entries, one by user id and one by dial code and number only; both profile
        // checks below expect the unblock label.
        BlockedUser blocked = new BlockedUser();
        blocked.blockedUserId = zoe.user.id;
        BlockedUser blockedNumber = new BlockedUser();
        blockedNumber.dialCode = 1;
        blockedNumber.number = 2025550177L;
        preferences.setBlockList(new BlockedUser[]{blocked, blockedNumber});

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Holds the AsyncTask runnables the screen queues; the same list is reused later, so the
        // reload after adding a contact is caught too.
        List<Runnable> loads = new ArrayList<>();
        Fragment screen = openContacts(activity, loads);
        assertTrue(screen instanceof ContactsFragment);
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.lvContacts);

        // 20 contacts with the ad rows at 0, 10 and 20; the starred one first.
        assertEquals(23, list.getAdapter().getItemCount());
        assertEquals("Anna Star", textAt(list, 1, R.id.txtName));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imgStar).getVisibility());
        // Position 2 is the first ordinary contact, which matches no app user, so its badge stays
        // hidden.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.dortazoBadge).getVisibility());

        // Reaching the last row asks for the next page: 26 contacts plus the ad rows at 0, 10 and
        // 20 make 29.
        list.scrollToPosition(22);
        idle();
        assertEquals(29, list.getAdapter().getItemCount());
        // Position 28 is then the contact sorted last by name, the one linked to an app user.
        list.scrollToPosition(28);
        idle();
        assertEquals("Zoe Friend", textAt(list, 28, R.id.txtName));
        assertEquals(View.VISIBLE, row(list, 28).findViewById(R.id.dortazoBadge).getVisibility());

        // Tapping an app user's row opens that user's profile; it shows the unblock label because
        // the stored block list holds the user's id.
        row(list, 28).performClick();
        idle();
        Fragment profile = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        assertTrue(profile instanceof ProfileFragment);
        CollapsingToolbarLayout toolbar = (CollapsingToolbarLayout) profile.getView().findViewById(R.id.collapsing_toolbar);
        assertEquals("Zoe Friend", toolbar.getTitle().toString());
        assertEquals(activity.getString(R.string.unblockSmall), blockText(profile));
        // A forwarded profile intent for the number-only block entry opens a second profile, which
        // must also show the unblock label.
        controller.newIntent(new Intent().putExtra("forwardAction", "UserProfile")
                .putExtra("dialCode", 1).putExtra("number", 2025550177L));
        idle();
        assertEquals(activity.getString(R.string.unblockSmall),
                blockText(activity.getSupportFragmentManager().findFragmentById(R.id.mainContent)));
        // The first pop closes the number's profile and the second closes the user's profile,
        // leaving the contacts screen on top.
        activity.getSupportFragmentManager().popBackStackImmediate();

        activity.getSupportFragmentManager().popBackStackImmediate();
        screen.getView().findViewById(R.id.btnAddContact).performClick();
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT, add.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, add.intent.getType());
        // The support FragmentActivity keeps a fragment's own request code in the low 16 bits and
        // packs the fragment's index above them, so the mask leaves the code the screen used.
        assertEquals(130, add.requestCode & 0xffff);
        // The contact saved there is listed on return.
        contacts.add("Gus Ferrell", false, "+1 202-555-0160");
        // RESULT_OK makes the screen reload; that load is queued in loads and runs in runLoads,
        // and the two scrolls page back to the end.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null);
        idle();
        runLoads(loads);
        list.scrollToPosition(22);
        idle();
        list.scrollToPosition(28);
        idle();
        // With 27 contacts the new one sorts between the numbered contacts and the last one, so it
        // now takes position 28.
        assertEquals("Gus Ferrell", textAt(list, 28, R.id.txtName));

        // A letter of the alphabet strip scrolls the list back to that letter's first contact.
        RecyclerView letters = (RecyclerView) screen.getView().findViewById(R.id.lvAlphabets);
        // The strip's first entry leads to the starred contact at position 1, just after the ad
        // row at 0.
        letters.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtCharacter).performClick();
        idle();
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("Anna Star", textAt(list, 1, R.id.txtName));
    }

    /**
     * Twenty contacts under one letter and thirty under the next, so the second letter's first
     * contact falls just outside the first page.
     */
    @Test
    public void aLetterPastTheLoadedRowsLoadsUpToItAndScrollingOnListsEachContactOnce() throws Exception {
        TestBackend.logIn("2025550101", "Me");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts contacts = DeviceContacts.install();
        // Indexes 0-19 take the first name and 20-49 the second; the two-digit index keeps each
        // group sorted in insertion order.
        for (int i = 0; i < 50; i++) {
            contacts.add(String.format(i < 20 ? "Anna %02d" : "Bob %02d", i), false, "202555" + (1000 + i));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment screen = openContacts(activity, new ArrayList<>());
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.lvContacts);
        // The first page holds 20 contacts plus the ad rows at 0, 10 and 20.
        assertEquals(23, list.getAdapter().getItemCount());

        // B's first contact is the 21st, just past the first 20.
        RecyclerView letters = (RecyclerView) screen.getView().findViewById(R.id.lvAlphabets);
        // The jump loads the next page first: rows 21 and 22 hold the last two contacts of the
        // first letter, so the 21st contact lands at position 23.
        letters.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtCharacter).performClick();
        idle();
        assertEquals(23, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("Bob 20", textAt(list, 23, R.id.txtName));

        // The bound is read again on each pass, so the loop follows pages as they are appended
        // until the end brings no further load.
        for (int position = 24; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle();
        }
        // 50 contacts plus ad rows at 0, 10, 20, 30, 40 and 50 give 56; a contact listed twice
        // would raise the count, and the last row holds index 49.
        assertEquals(56, list.getAdapter().getItemCount());
        assertEquals("Bob 49", textAt(list, 55, R.id.txtName));
    }

    private static String blockText(Fragment profile) {
        return ((TextView) profile.getView().findViewById(R.id.txtBlock)).getText().toString();
    }

    /**
     * Only finds rows with a bound view holder, so callers scroll to a position and idle before
     * reading it.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String textAt(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Opens the contacts screen with its loads held in loads; they end after the screen has started, as a provider
     * query outlasts that on a device.
     */
    private static Fragment openContacts(MainActivity activity, List<Runnable> loads) throws InterruptedException {
        // The override stays in effect for the rest of the test, so every later AsyncTask of the
        // screen lands in the same list.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        activity.findViewById(R.id.btnContacts).performClick();
        idle();
        runLoads(loads);
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /**
     * Ends the held contact loads one after another, as the provider's queries finish on a device.
     */
    private static void runLoads(List<Runnable> loads) throws InterruptedException {
        // Loads queued while another one runs are appended and taken in turn, so the loop ends
        // only when none are left.
        while (!loads.isEmpty()) {
            loads.remove(0).run();
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        // idleFor moves the paused main looper's clock by 20 ms and runs what falls due; the sleep
        // gives background threads real time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(10);
    }
}
