/*
 * Covers friend requests through the UI against TestBackend: sending and cancelling from a
 * profile, the paged sent list, accepting and declining in notifications, and answers that arrive
 * while the activity is paused or after the user has left. Each test seeds users and requests
 * directly on the backend, drives MainActivity, then checks both the list's adapter and what the
 * backend reports. Several tests pause the ActivityController, act, sleep so the background
 * answers arrive and are held, then resume; late answers must still touch only their own rows or
 * be dropped.
 */
package com.dortazo.app.friends;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.fragments.NotificationsFragment;
import com.dortazo.app.fragments.ProfileFragment;
import com.dortazo.app.fragments.SentRequestsFragment;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.models.FriendRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;

import static com.dortazo.app.TestBackend.waitFor;
import static com.dortazo.app.friends.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    /**
     * Reads the first page of requests for the token's user; the assertions below rely on type 0
     * giving the requests received and type 1 the requests sent.
     */
    static List<FriendRequest> requests(String token, int type) throws IOException {
        return as(token).getRequests(type, 1).execute().body().Data.requests;
    }

    @Test
    public void sendAndCancelRequestsFromAProfileAndFromThePagedSentList() throws Exception {
        String me = TestBackend.logIn("2025550101", "Alice Smith").token;
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob Jones");
        // Twenty-one extra sent requests, so with the one made from the profile there are 22, more
        // than a first page of 20 holds.
        for (int i = 0; i < 21; i++) {
            as(me).sendRequest(0, TestBackend.signUp("20255502" + (10 + i), "User " + i).user.id).execute();
        }
        MainActivity activity = openProfile(bob.user.id);
        Fragment profile = top(activity);
        assertTrue(profile instanceof ProfileFragment);
        Button request = (Button) profile.getView().findViewById(R.id.btnRequest);
        waitForTitle(profile, "Bob Jones");

        // The button toggles: sending shows the cancel label, cancelling restores the request
        // label, and a third tap leaves a request pending for the sent list.
        request.performClick();
        waitFor(() -> request.getText().toString().equals(activity.getString(R.string.cancelRequest)));
        assertEquals("Alice Smith", requests(bob.token, 0).get(0).userName);
        request.performClick();
        waitFor(() -> request.getText().toString().equals(activity.getString(R.string.requestContactDetails)));
        assertTrue(requests(bob.token, 0).isEmpty());
        request.performClick();
        waitFor(() -> request.getText().toString().equals(activity.getString(R.string.cancelRequest)));

        drawer(activity, R.id.nav_notifications);
        top(activity).getView().findViewById(R.id.send_requests).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sent = top(activity);
        assertTrue(sent instanceof SentRequestsFragment);
        RecyclerView list = (RecyclerView) sent.getView().findViewById(R.id.lvRequests);
        // The request just sent from the profile is newest and listed first; the first page holds
        // 20 of the 22.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertEquals("Bob Jones", ((TextView) row(list, 0).findViewById(R.id.txtName)).getText().toString());
        // Reaching the last row and scrolling past it loads page 2, bringing the count to 22.
        list.scrollToPosition(19);
        list.scrollBy(0, 100);
        waitFor(() -> list.getAdapter().getItemCount() == 22);

        list.scrollToPosition(0);
        // Deleting the first row, after confirm, cancels that request on the server; 21 remain, 20
        // on page 1 and 1 on page 2.
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        assertTrue(requests(bob.token, 0).isEmpty());
        assertEquals(21, requests(me, 1).size() + as(me).getRequests(1, 2).execute().body().Data.requests.size());
    }

    @Test
    public void sentRequestsDeletedOneAfterTheOtherEachRemoveTheirOwnRow() throws Exception {
        String me = TestBackend.logIn("2025550101", "Alice Smith").token;
        // Requests are sent in array order and listed newest first, so the third name is at row 0
        // and the second at row 1.
        String[] names = {"Bob Jones", "Carol King", "Dave Brown"};
        for (int i = 0; i < names.length; i++) {
            as(me).sendRequest(0, TestBackend.signUp("202555021" + i, names[i]).user.id).execute();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        drawer(activity, R.id.nav_notifications);
        top(activity).getView().findViewById(R.id.send_requests).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) top(activity).getView().findViewById(R.id.lvRequests);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        // Dave's and then Carol's requests are deleted while the app is in the background, which holds the answers.
        controller.pause();
        // Row 1's view is kept before the first delete, so the second tap goes through a holder
        // whose position shifts once the first removal is applied.
        View carol = row(list, 1);
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor(() -> sent(me) == 2);
        // The wait only proves the server acted; the sleep lets the held answer reach the app
        // before the next tap.
        Thread.sleep(500);
        carol.findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor(() -> sent(me) == 1);
        Thread.sleep(500);
        controller.resume();
        // After resume both held answers apply, and only the first-sent request should remain.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Bob Jones", ((TextView) row(list, 0).findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void acceptAndDeclineReceivedRequestsInNotifications() throws Exception {
        DigitsVerifyResponse alice = TestBackend.logIn("2025550101", "Alice Smith");
        String me = alice.token;
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob Jones");
        DigitsVerifyResponse carol = TestBackend.signUp("2025550103", "Carol King");
        DigitsVerifyResponse dave = TestBackend.signUp("2025550104", "Dave Brown");
        // Sending in this order puts the last sender first in the list.
        for (DigitsVerifyResponse user : new DigitsVerifyResponse[]{dave, carol, bob}) {
            as(user.token).sendRequest(0, alice.user.id).execute();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity, R.id.nav_notifications);
        Fragment notifications = top(activity);
        assertTrue(notifications instanceof NotificationsFragment);
        RecyclerView list = (RecyclerView) notifications.getView().findViewById(R.id.lvRequests);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("Bob Jones", ((TextView) row(list, 0).findViewById(R.id.request_user_name)).getText().toString());

        // Accepting needs no confirm; it removes the row and makes the pair friends on the server.
        row(list, 0).findViewById(R.id.btnAcceptLayout).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(bob.user.id, as(me).getFriends().execute().body().Data.friends.get(0).userId);
        assertTrue(requests(bob.token, 1).isEmpty());

        // Declining needs confirm, and it removes the request from the sender's sent list.
        row(list, 0).findViewById(R.id.btnCancel).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(requests(carol.token, 1).isEmpty());

        // Dave withdraws his request before it is accepted: the server answers with an error and the row stays.
        as(dave.token).deleteRequest(requests(dave.token, 1).get(0).id).execute();
        row(list, 0).findViewById(R.id.btnAcceptLayout).performClick();
        // The failed accept still hides the progress view, which shows that the answer was
        // handled.
        waitFor(() -> View.GONE == notifications.getView().findViewById(R.id.progressRequests).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, as(me).getFriends().execute().body().Data.friends.size());
    }

    @Test
    public void receivedRequestsDeclinedOneAfterTheOtherEachRemoveTheirOwnRow() throws Exception {
        DigitsVerifyResponse alice = TestBackend.logIn("2025550101", "Alice Smith");
        DigitsVerifyResponse carol = TestBackend.signUp("2025550103", "Carol King");
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob Jones");
        // The second sender sends last, so their row is at 0 and the first sender's row is at 1.
        as(carol.token).sendRequest(0, alice.user.id).execute();
        as(bob.token).sendRequest(0, alice.user.id).execute();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        drawer(activity, R.id.nav_notifications);
        RecyclerView list = (RecyclerView) top(activity).getView().findViewById(R.id.lvRequests);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // Bob's and then Carol's requests are declined while the app is in the background, which holds the answers.
        controller.pause();
        // Row 1's view is kept before the first decline, so the second decline acts through a
        // stale position.
        View second = row(list, 1);
        row(list, 0).findViewById(R.id.btnCancel).performClick();
        confirm();
        waitFor(() -> sent(bob.token) == 0);
        Thread.sleep(500);
        second.findViewById(R.id.btnCancel).performClick();
        confirm();
        waitFor(() -> sent(carol.token) == 0);
        Thread.sleep(500);
        controller.resume();
        // With no requests left, the list ends with no adapter set.
        waitFor(() -> list.getAdapter() == null);
    }

    @Test
    public void anAcceptAnsweredAfterTheUserLeftNotificationsIsIgnored() throws Exception {
        DigitsVerifyResponse alice = TestBackend.logIn("2025550101", "Alice Smith");
        as(TestBackend.signUp("2025550102", "Bob Jones").token).sendRequest(0, alice.user.id).execute();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        drawer(activity, R.id.nav_notifications);
        RecyclerView list = (RecyclerView) top(activity).getView().findViewById(R.id.lvRequests);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // The accept is answered while the app is in the background; the user comes back and goes back at once.
        row(list, 0).findViewById(R.id.btnAcceptLayout).performClick();
        controller.pause();
        waitFor(() -> friends(alice.token) == 1);
        Thread.sleep(500);
        controller.resume();
        // Going back right after resume must leave notifications, even though the held accept
        // answer is delivered now.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top(activity) instanceof NotificationsFragment);
    }

    @Test
    public void resumedNotificationsLoadEachPageOnceAndAFailedPageAfterLeavingIsIgnored() throws Exception {
        DigitsVerifyResponse alice = TestBackend.logIn("2025550101", "Alice Smith");
        // Twenty-five received requests: a full page of 20 and 5 on page 2.
        for (int i = 0; i < 25; i++) {
            as(TestBackend.signUp("20255502" + (10 + i), "User " + i).token).sendRequest(0, alice.user.id).execute();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        drawer(activity, R.id.nav_notifications);
        RecyclerView list = (RecyclerView) top(activity).getView().findViewById(R.id.lvRequests);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        RecyclerView.Adapter<?> first = list.getAdapter();
        // Pausing and resuming reloads the list into a new adapter; the wait proves that a reload
        // happened.
        controller.pause().resume();
        waitFor(() -> list.getAdapter() != first);

        list.scrollToPosition(19);
        list.scrollBy(100, 0);
        // Scrolling past row 19 loads the next page. The extra sleep and idle give any duplicate
        // load time to show, so exactly 25 proves page 2 was added once.
        waitFor(() -> list.getAdapter().getItemCount() >= 25);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, list.getAdapter().getItemCount());
        // A single item decoration means the reload did not add a second one.
        assertEquals(1, list.getItemDecorationCount());

        // Page 3 fails while the app is in the background; the user comes back and goes back at once.
        backend.server.stop();
        controller.pause();
        list.scrollToPosition(24);
        row(list, 24);
        list.scrollBy(100, 0);
        Thread.sleep(500);
        controller.resume();
        // The held failure arrives after resume, when the user is already leaving; back must still
        // take them off notifications.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top(activity) instanceof NotificationsFragment);
    }

    /**
     * Counts the token user's sent requests on page 1. The IOException becomes an AssertionError
     * so the helper can sit inside a waitFor condition and still fail the test.
     */
    private static int sent(String token) {
        try {
            return requests(token, 1).size();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the token user's friends, wrapping the IOException the same way as sent.
     */
    private static int friends(String token) {
        try {
            return as(token).getFriends().execute().body().Data.friends.size();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aReusedSentRequestRowShowsTheNextNamesInitials() throws Exception {
        String me = TestBackend.logIn("2025550101", "Alice Smith").token;
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob Jones");
        // Only this user gets givePhoto, so the two rows differ in their photos.
        givePhoto(bob);
        as(me).sendRequest(0, TestBackend.signUp("2025550103", "Carol King").user.id).execute();
        as(me).sendRequest(0, bob.user.id).execute();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity, R.id.nav_notifications);
        top(activity).getView().findViewById(R.id.send_requests).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) top(activity).getView().findViewById(R.id.lvRequests);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The photo user's request was sent last, so it is row 0 and the other request is row 1.
        assertEquals("Bob Jones", ((TextView) row(list, 0).findViewById(R.id.txtName)).getText().toString());

        // The holder that showed the photo, once bound for the other request, must show initials
        // made from the first letters of the two name words.
        TextView letters = (TextView) reuse(list, 0, 1).findViewById(R.id.txtLetters);
        assertEquals(View.VISIBLE, letters.getVisibility());
        assertEquals("CK", letters.getText().toString());
    }

    @Test
    public void aReusedReceivedRequestRowDropsThePreviousPhotoAndInitials() throws Exception {
        DigitsVerifyResponse alice = TestBackend.logIn("2025550101", "Alice Smith");
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob Jones");
        givePhoto(bob);
        // Senders in this order (empty name, no photo, then the photo user) list as photo user,
        // no-photo user, empty-name user.
        for (DigitsVerifyResponse user : new DigitsVerifyResponse[]{TestBackend.signUp("2025550104", ""),
                TestBackend.signUp("2025550103", "Carol King"), bob}) {
            as(user.token).sendRequest(0, alice.user.id).execute();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity, R.id.nav_notifications);
        RecyclerView list = (RecyclerView) top(activity).getView().findViewById(R.id.lvRequests);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        ImageView photo = (ImageView) row(list, 0).findViewById(R.id.request_user_img);
        // Waits until a real photo is shown, a bitmap not created from the anonymous placeholder,
        // so the reuse starts from a loaded photo.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.anonymous_profile_pic);

        // Bob's row with his photo, reused for Carol, who has none; Carol's initials, reused for a sender with no name.
        Drawable bobsPhoto = photo.getDrawable();
        reuse(list, 0, 1);
        // Rebinding for a user without a photo must replace the drawable rather than leave the old
        // photo.
        assertNotSame(bobsPhoto, photo.getDrawable());
        // Rebinding from a named row to the sender with an empty name hides the initials view.
        assertEquals(View.GONE, reuse(list, 1, 2).findViewById(R.id.txtLetters).getVisibility());
    }
}
