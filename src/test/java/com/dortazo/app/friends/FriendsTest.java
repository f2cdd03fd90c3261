/*
 * Drives the friends screen end to end with the TestBackend rule. Two accounts are made friends on
 * the server, device contacts are installed, and MainActivity is steered through the drawer, the
 * chats pager and the add-chat dialog. Lists load asynchronously, so each step polls with waitFor
 * until a list reaches an expected size before reading rows, and it idles the main looper after
 * taps so fragment transactions are committed. The second test binds an existing row to another
 * position to check that the initials view is set again when a row is reused.
 */
package com.dortazo.app.friends;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortazo.app.DeviceContacts;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.fragments.ChatsFragment;
import com.dortazo.app.fragments.FriendsFragment;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.dortazo.app.TestBackend.waitFor;
import static com.dortazo.app.friends.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own TestBackend and starts
     * from the accounts it creates itself.
     */
    @Rule
    public final TestBackend backend = new TestBackend();

    /**
     * Reads the txtName text of the row at position, after Screens.row has waited until the list
     * has a holder for it.
     */
    private static String name(RecyclerView list, int position) throws InterruptedException {
        return ((TextView) row(list, position).findViewById(R.id.txtName)).getText().toString();
    }

    @Test
    public void friendsAmongTheContactsFromTheDrawerThePagerAndTheChatButtonAndInvitingAContact() throws Exception {
        // The logged-in account is the first; the second is signed up and made its friend, so the
        // friend list expects exactly one entry.
        DigitsVerifyResponse alice = TestBackend.logIn("2025550101", "Alice Smith");
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob Jones");
        befriend(alice, bob);
        // Contact access is granted before the activity is built so the screen can read the
        // contacts installed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts contacts = DeviceContacts.install();
        // This contact has the friend's number under another name; the friend row must show this
        // device name, not the name given at sign-up.
        contacts.add("Bobby", "+1 202-555-0102", null);
        // Adds 25 contacts, Contact 10 to Contact 34, with numbers ending 0310 to 0334, so with
        // the entry above there are 26 device contacts, more than the 20 the contact list shows at
        // first.
        for (int i = 10; i < 35; i++) {
            contacts.add("Contact " + i, "+1 202-555-03" + i, null);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity, R.id.nav_friends);
        Fragment friends = top(activity);
        assertTrue(friends instanceof FriendsFragment);
        RecyclerView friendList = (RecyclerView) friends.getView().findViewById(R.id.lvFriends);
        // One row means the one friend was matched against the device contacts.
        waitFor(() -> friendList.getAdapter().getItemCount() == 1);
        assertEquals("Bobby", name(friendList, 0));
        // The number is expected as digits only, 1 plus ten digits, not in the formatted form the
        // contact was saved with.
        assertEquals("12025550102", ((TextView) row(friendList, 0).findViewById(R.id.txtNumber)).getText().toString());

        RecyclerView contactList = (RecyclerView) friends.getView().findViewById(R.id.lvContacts);
        // The contact list gets its adapter later than the friend list; its first batch holds 20
        // of the 26 contacts.
        waitFor(() -> contactList.getAdapter() != null && contactList.getAdapter().getItemCount() == 20);
        NestedScrollView scroll = (NestedScrollView) friends.getView().findViewById(R.id.nestedScrollView);
        // Scrolling only moves once the content is laid out taller than the viewport; scrolling to
        // the content's full height reaches the end, which loads the remaining 6 contacts.
        waitFor(() -> scroll.getChildAt(0).getHeight() > scroll.getHeight());
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        waitFor(() -> contactList.getAdapter().getItemCount() == 26);
        // Position 25 is the last of the 26 rows and holds the last generated contact.
        assertEquals("Contact 34", name(contactList, 25));

        // Inviting the contact at position 1 must start a share intent whose text names the
        // logged-in user.
        row(contactList, 1).findViewById(R.id.btnInvite).performClick();
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("Alice Smith invited you to try this app. Download it to see who is calling.", invite.getStringExtra(Intent.EXTRA_TEXT));

        // The chats button replaces the top fragment; idling commits that transaction before top
        // reads it.
        activity.findViewById(R.id.btnChats).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatsFragment chats = (ChatsFragment) top(activity);
        ViewPager pager = (ViewPager) chats.getView().findViewById(R.id.layout_list);
        waitFor(() -> pager.getAdapter() != null);
        // Contacts mode must move the pager to page 1, a FriendsFragment with its own list that
        // shows the same friend row.
        chats.getView().findViewById(R.id.contacts_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(page instanceof FriendsFragment);
        RecyclerView pageList = (RecyclerView) page.getView().findViewById(R.id.lvFriends);
        waitFor(() -> pageList.getAdapter().getItemCount() == 1);
        assertEquals("Bobby", name(pageList, 0));

        // Back on page 0, the add-chat button opens a list dialog; picking its first item must add
        // a FriendsFragment under the tag Friends.
        chats.getView().findViewById(R.id.conversation_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chatList = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        chatList.getView().findViewById(R.id.btnAddChat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Friends") instanceof FriendsFragment);
    }

    @Test
    public void aReusedRowShowsTheNextFriendsAndContactsInitials() throws Exception {
        DigitsVerifyResponse alice = TestBackend.logIn("2025550101", "Alice Smith");
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob Jones");
        // Only the first friend gets a photo, so its row hides the initials while a row for the
        // second friend must show them.
        givePhoto(bob);
        befriend(alice, bob);
        befriend(alice, TestBackend.signUp("2025550103", "Carol King"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts contacts = DeviceContacts.install();
        contacts.add("Bob Jones", "+1 202-555-0102", null);
        contacts.add("Carol King", "+1 202-555-0103", null);
        // A contact with an empty name; its row is the one reused below.
        contacts.add("", "+1 202-555-0104", null);
        contacts.add("Dan Lee", "+1 202-555-0105", null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity, R.id.nav_friends);
        RecyclerView friendList = (RecyclerView) top(activity).getView().findViewById(R.id.lvFriends);
        // Two rows for the two friends, the one with the photo first.
        waitFor(() -> friendList.getAdapter().getItemCount() == 2);
        assertEquals("Bob Jones", name(friendList, 0));
        // Row 0 shows the friend with a photo; bound to position 1, a friend without one, it must
        // make the initials visible again and take them from that friend's two names.
        TextView friendLetters = (TextView) reuse(friendList, 0, 1).findViewById(R.id.txtLetters);
        assertEquals(View.VISIBLE, friendLetters.getVisibility());
        assertEquals("CK", friendLetters.getText().toString());

        // The row of the contact without a name, reused for a named contact without a photo.
        RecyclerView contactList = (RecyclerView) top(activity).getView().findViewById(R.id.lvContacts);
        // Four rows, one per device contact, friends included.
        waitFor(() -> contactList.getAdapter() != null && contactList.getAdapter().getItemCount() == 4);
        TextView contactLetters = (TextView) reuse(contactList, 2, 3).findViewById(R.id.txtLetters);
        assertEquals(View.VISIBLE, contactLetters.getVisibility());
        assertEquals("DL", contactLetters.getText().toString());
    }
}
