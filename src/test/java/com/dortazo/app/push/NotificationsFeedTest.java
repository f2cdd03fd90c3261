/*
 * Checks the notifications screen with one scenario: a contact request and two pushes are created
 * before the activity starts, then the feed is opened from the drawer and its counts, live updates
 * and row clicks are checked. A second account's API client creates the request, and the Pushes
 * helpers deliver pushes and find the top fragment, shared with the dispatch tests.
 */
package com.dortazo.app.push;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.fragments.GeneralMessagesFragment;
import com.dortazo.app.fragments.NotificationsFragment;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.dortazo.app.push.Pushes.event;
import static com.dortazo.app.push.Pushes.push;
import static com.dortazo.app.push.Pushes.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFeedTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    @Test
    public void feedListsRequestsAndNotificationsUpdatesLiveAndOpensMessagesAndUpdates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The logged-in account owns the feed; the signed-up account only supplies a sender and
        // its token.
        DigitsVerifyResponse me = TestBackend.logIn("2025550101", "Bea");
        DigitsVerifyResponse ann = TestBackend.signUp("2025550102", "Ann");
        // execute runs the call to completion, so the request exists on the server before the feed
        // loads.
        RetrofitClient.createService(context, ApiService.class, ann.token, null, new ThreadExecutor())
                .sendRequest(0, me.user.id).execute();
        // Delivered before any activity exists, so they are only stored and must appear when the
        // feed opens.
        push("NOTIFICATION", event(4, null, 0, "{\"title\":\"Hello\",\"message\":\"News today\"}"));
        push("NOTIFICATION", event(3, null, 0, "{\"text\":\"Version 2\",\"updateUrl\":\"https://example.com/app\"}"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        Fragment feed = top(activity);
        assertTrue(feed instanceof NotificationsFragment);
        // Opening the feed marks stored notifications read, dropping the unread count to zero.
        assertEquals(0, LocalDataStore.getInstance(context).getUnreadNotificationCount());

        RecyclerView requests = (RecyclerView) feed.getView().findViewById(R.id.lvRequests);
        // The requests adapter is only set once the server answers, so its absence means still
        // loading.
        TestBackend.waitFor(() -> requests.getAdapter() != null);
        assertEquals(1, requests.getAdapter().getItemCount());
        assertEquals("1 new requests", ((TextView) feed.getView().findViewById(R.id.txtRequestsNumber)).getText().toString());

        RecyclerView list = (RecyclerView) feed.getView().findViewById(R.id.lvNotifications);
        assertEquals(2, list.getAdapter().getItemCount());
        // A push while the feed is showing must reach the open list without reopening it, raising
        // the count from 2 to 3.
        push("NOTIFICATION", event(9, "Ann", ann.user.id, "{}"));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("3 new messages", ((TextView) feed.getView().findViewById(R.id.txtMessagesNumber)).getText().toString());

        // The list shows newest first: rows 0, 1 and 2 are the live push, the update and the
        // general message, so row 2 opens the message screen.
        row(list, 2).performClick();
        Fragment messages = top(activity);
        assertTrue(messages instanceof GeneralMessagesFragment);
        RecyclerView messageList = (RecyclerView) messages.getView().findViewById(R.id.lvMessages);
        assertEquals("Hello", ((TextView) row(messageList, 0).findViewById(R.id.txtTitle)).getText().toString());

        // Returns to the feed so the rows of the same list can be clicked again.
        activity.getSupportFragmentManager().popBackStack();
        top(activity);
        row(list, 1).performClick();
        // An update row shows the update dialog in place; with no isMandatory field it stays
        // cancelable.
        assertEquals(context.getString(R.string.updateAvailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    /**
     * Rows are only bound once the list is measured and laid out, so an exact 1080 by 1920 pass
     * creates holders for the visible positions; an unbound position makes the lookup null and
     * reading itemView throws.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
