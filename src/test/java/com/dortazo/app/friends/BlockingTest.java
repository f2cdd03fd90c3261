/*
 * Exercises blocking and unblocking through the UI against TestBackend: from a profile, through
 * the label in the friends list, from the blocked-contacts screen's delete buttons and from its
 * add-number dialog. After each UI step the test reads the backend's block list through the blocks
 * helper, and in places ContactUtils, so both server and local state are checked. Rows are found
 * by waiting for an attached child with the wanted name, since answers arrive from background
 * calls and rows bind later.
 */
package com.dortazo.app.friends;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.fragments.BlockedContactsFragment;
import com.dortazo.app.fragments.ProfileFragment;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.models.BlockedUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

import static com.dortazo.app.TestBackend.waitFor;
import static com.dortazo.app.friends.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlockingTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    @Before
    public void setUp() {
        // Granted before each test, ahead of any activity being built, so no screen opened here
        // meets a denied CALL_PHONE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /**
     * Reads the block list straight from the backend rather than from the app, so assertions see
     * what the server stored.
     */
    private static List<BlockedUser> blocks(String token) throws IOException {
        return as(token).getBlockedUsers().execute().body().Data.blockList;
    }

    /**
     * Only attached children are searched, so the row must be on screen. The one-element array
     * lets the lambda record the match, and if several rows match, the last one found is returned.
     */
    private static View rowNamed(RecyclerView list, String name) throws InterruptedException {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = (TextView) list.getChildAt(i).findViewById(R.id.txtName);
                if (text != null && text.getText().toString().equals(name))
                    found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static TextView blockText(Fragment profile) {
        return (TextView) profile.getView().findViewById(R.id.txtBlock);
    }

    @Test
    public void blockAUserFromTheProfileSeeThemMarkedAndUnblockThemFromTheBlockList() throws Exception {
        DigitsVerifyResponse alice = TestBackend.logIn("2025550101", "Alice Smith");
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob Jones");
        // The two users are made friends first so that the friends list later has a row to label.
        befriend(alice, bob);

        MainActivity activity = openProfile(bob.user.id);
        Fragment profile = top(activity);
        assertTrue(profile instanceof ProfileFragment);
        waitForTitle(profile, "Bob Jones");
        assertEquals(activity.getString(R.string.blockSmall), blockText(profile).getText().toString());
        // Blocking goes through confirm() before the label is waited on.
        profile.getView().findViewById(R.id.btnProfileBlock).performClick();
        confirm();
        waitFor(() -> blockText(profile).getText().toString().equals(activity.getString(R.string.unblockSmall)));
        // The backend's first entry is keyed by the blocked user's id.
        assertEquals(bob.user.id, blocks(alice.token).get(0).blockedUserId);

        drawer(activity, R.id.nav_friends);
        RecyclerView friends = (RecyclerView) top(activity).getView().findViewById(R.id.lvFriends);
        waitFor(() -> friends.getAdapter().getItemCount() == 1);
        // The friend's name keeps showing, with the blocked label appended in parentheses.
        assertTrue(((TextView) row(friends, 0).findViewById(R.id.txtName)).getText().toString()
                .endsWith("(" + activity.getString(R.string.blocked) + ")"));

        drawer(activity, R.id.nav_blocked);
        Fragment blockList = top(activity);
        assertTrue(blockList instanceof BlockedContactsFragment);
        RecyclerView list = (RecyclerView) blockList.getView().findViewById(R.id.lvBlockedContacts);
        // Rows on this screen are named by the dial code followed by the number, not by the user's
        // name.
        rowNamed(list, "12025550102").findViewById(R.id.btnDelete).performClick();
        waitFor(() -> rowCount(list) == 0);
        assertTrue(blocks(alice.token).isEmpty());
        // The delete also clears the local record, not just the server entry.
        assertFalse(ContactUtils.isUserBlocked(activity, bob.user.id));
    }

    /**
     * Counts only rows that carry a name view, so children without one are left out of the total.
     */
    private static int rowCount(RecyclerView list) {
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += list.getChildAt(i).findViewById(R.id.txtName) == null ? 0 : 1;
        }
        return rows;
    }

    /**
     * Four numbers are blocked on the backend directly, so the screen lists them on its first
     * load.
     */
    @Test
    public void unblockTwoRowsBeforeTheFirstAnswersThenTheRowsBelowThem() throws Exception {
        String me = TestBackend.logIn("2025550101", "Alice Smith").token;
        for (long number = 2025550111L; number <= 2025550114L; number++) {
            as(me).blockUserByNumber(0, 1, number).execute();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity, R.id.nav_blocked);
        RecyclerView list = (RecyclerView) top(activity).getView().findViewById(R.id.lvBlockedContacts);

        // The second tap comes while the first answer waits on the main thread.
        rowNamed(list, "12025550111").findViewById(R.id.btnDelete).performClick();
        // Waits up to 500 × 10 ms for the backend to drop the first entry, so the first request
        // has reached the server before the second tap.
        for (int i = 0; i < 500 && blocks(me).size() == 4; i++) {
            Thread.sleep(10);
        }
        rowNamed(list, "12025550112").findViewById(R.id.btnDelete).performClick();
        // Each answer must remove its own row, leaving exactly the other two numbers.
        waitFor(() -> rowCount(list) == 2);
        rowNamed(list, "12025550113");
        rowNamed(list, "12025550114");

        // The rows below moved up without being bound again.
        rowNamed(list, "12025550114").findViewById(R.id.btnDelete).performClick();
        waitFor(() -> rowCount(list) == 1);
        // Only the third number is left on the server, and its row still opens a profile after the
        // removals above it.
        assertEquals(2025550113L, blocks(me).get(0).number);
        assertEquals(1, blocks(me).size());
        rowNamed(list, "12025550113").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof ProfileFragment);
    }

    /**
     * The second item of the block button's list opens a dialog with a phone field. The looper is
     * idled after each dialog step so the next dialog is showing before it is read.
     */
    private static void addNumber(Fragment blockList, String number) throws InterruptedException {
        blockList.getView().findViewById(R.id.btnBlock).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.txtPhoneNumber);
        text.setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds numbers through the dialog, checks rejection of bad and repeated input, then unblocks
     * one number from its profile.
     */
    @Test
    public void addNumbersToTheBlockListRejectingAnInvalidOneAndOneAlreadyBlockedThenUnblockFromItsProfile() throws Exception {
        String me = TestBackend.logIn("2025550101", "Alice Smith").token;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity, R.id.nav_blocked);
        Fragment blockList = top(activity);
        TextView status = (TextView) blockList.getView().findViewById(R.id.txtStatus);
        // The empty-list status shows once the first load finds no blocked entries.
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.noBlockedContacts)));

        addNumber(blockList, "not a number");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An unparseable entry keeps the dialog open and sets an error on the field.
        assertEquals(activity.getString(R.string.invalidPhoneNumber), ((EditText) dialog.findViewById(R.id.txtPhoneNumber)).getError());
        dialog.dismiss();

        RecyclerView list = (RecyclerView) blockList.getView().findViewById(R.id.lvBlockedContacts);
        addNumber(blockList, "202-555-0199");
        rowNamed(list, "12025550199");
        addNumber(blockList, "(202) 555-0198");
        rowNamed(list, "12025550198");
        // The second number again, written with a plus and dial code: the dialog closes, but no
        // row or server entry is added, leaving 2.
        addNumber(blockList, "+1 202 555 0198");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, rowCount(list));
        assertEquals(2, blocks(me).size());

        // The number added twice stays twice in the stored list (the duplicate check is the screen's), so 0199 is unblocked.
        rowNamed(list, "12025550199").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment profile = top(activity);
        assertTrue(profile instanceof ProfileFragment);
        // The profile shows the unblock label; tapping it unblocks without a confirm step, unlike
        // blocking from the profile.
        assertEquals(activity.getString(R.string.unblockSmall), blockText(profile).getText().toString());
        profile.getView().findViewById(R.id.btnProfileBlock).performClick();
        waitFor(() -> blockText(profile).getText().toString().equals(activity.getString(R.string.blockSmall)));
        assertEquals(2025550198L, blocks(me).get(0).number);
        assertEquals(1, blocks(me).size());
        // The other number is still blocked, both on the server and in local state.
        assertTrue(ContactUtils.isNumberBlocked(activity, 1, 2025550198L));
    }
}
