package com.dortazo.app.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dortazo.app.DeviceContacts;
import com.dortazo.app.R;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.fragments.ProfileFragment;
import com.dortazo.app.fragments.SearchFragment;
import com.dortazo.app.models.ContactProfile;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends SearchScreens {

    @Test
    public void numberLookupListsTheMatchAndOpensItsProfile() throws Exception {
        // The query is the bare national number; the row must show it with its +1 prefix and carry
        // the dortazoSmall label. Device contacts are labelled contactSmall and Facebook people
        // facebookSmall in the tests below.
        Fragment search = openSearch("2025550102");
        assertTrue(search instanceof SearchFragment);
        View results = search.getView().findViewById(R.id.lvMainSearch);
        View row = waitFor(() -> row(results, "Bob Stone"));
        assertTrue(shows(row, "+12025550102") && shows(row, activity.getString(R.string.dortazoSmall)));

        // performClick only queues the fragment transaction; idle drains the main looper so the
        // ProfileFragment is on top before it is checked.
        row.performClick();
        idle();
        assertTrue(top() instanceof ProfileFragment);
        assertEquals("Bob Stone", title());
    }

    @Test
    public void nameAndEmailSearchFindUsersAndUnknownOnesFindNothing() throws Exception {
        // Gives Bob the email that the second query of this test searches for.
        editBob(null, "bob@example.com", null, null, null);
        Fragment search = openSearch("stone");
        View results = search.getView().findViewById(R.id.lvMainSearch);
        assertTrue(shows(waitFor(() -> row(results, "Bob Stone")), "+12025550102"));

        EditText input = search.getView().findViewById(R.id.txtSearch);
        // Changing the text starts a new search that fills the same list, so the row must be found
        // again for the email query.
        input.setText("bob@example.com");
        assertNotNull(waitFor(() -> row(results, "Bob Stone")));

        // The answer to the search for "stone" comes after the text has changed: it adds no rows to the new list.
        List<Runnable> searches = new ArrayList<>();
        // While the override is set, search tasks are only queued in searches. Running them after
        // idleFor does their background work, but their results come back through the main looper.
        // They are delivered while the first no-match query below is waited for, which is why that
        // loop also checks that no Bob Stone row is present.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        input.setText("stone");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        searches.forEach(Runnable::run);
        // Passing null drops the override, so the no-match searches below run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Three queries that match no registered user: each must end with the valNoMatchesFound
        // row and no Bob Stone row, including any row left over from the held "stone" answer.
        for (String nothing : new String[]{"nobody@example.com", "2025550177", "+999 555 0102"}) {
            input.setText(nothing);
            assertNotNull(nothing, waitFor(() -> row(results, activity.getString(R.string.valNoMatchesFound))));
            assertNull(row(results, "Bob Stone"));
        }

        // Text cleared while a search runs: the progress bar goes.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        // The executor override is set again and the queued task is never run, so this search is
        // still in progress when the text is cleared. Clearing must hide the progress bar without
        // an answer arriving.
        input.setText("stone");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        input.setText("");
        assertEquals(View.INVISIBLE, search.getView().findViewById(R.id.searchProgress).getVisibility());
    }

    @Test
    public void deviceContactsAreSearchedAndOpened() throws Exception {
        // Granted before the search screen opens, so device contacts can be read when the query
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts.install().add("Carol Jones", "2025550199", null);
        Fragment search = openSearch("Carol");
        View results = search.getView().findViewById(R.id.lvMainSearch);
        View row = waitFor(() -> row(results, "Carol Jones"));
        assertTrue(shows(row, "2025550199") && shows(row, activity.getString(R.string.contactSmall)));

        row.performClick();
        idle();
        assertEquals("Carol Jones", title());
        ContactProfile saved = LocalDataStore.getInstance(activity).getHistory().get(0);
        assertEquals(0, saved.type);
        assertEquals("Carol Jones", saved.name);
    }

    @Test
    public void facebookSearchAfterConnectingFacebook() throws Exception {
        Map<String, Object> me = new HashMap<>();
        me.put("id", "1001");
        me.put("name", "Alice Reed");
        Map<String, Object> friend = new HashMap<>();
        friend.put("id", "1002");
        friend.put("name", "Bob Stoneman");
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        // The friend is registered under a token the app never holds, so it can only be reached
        // through the Graph search. Its photo is the 64×64 PNG encoded just above.
        backend.server.addFacebookAccount("friend-token", friend, photo.toByteArray());
        backend.routeGraphToTheStandIn();
        Fragment search = openSearch("stone");
        View connect = search.getView().findViewById(R.id.layoutConnectFacebook);
        // The supplier yields the connect panel only once it is VISIBLE, so the test waits until
        // the search screen offers to connect Facebook.
        assertNotNull(waitFor(() -> connect.getVisibility() == View.VISIBLE ? connect : null));

        connect.performClick();
        // Tapping connect starts the SDK's FacebookActivity for a result. The test never runs that
        // screen and answers the request itself below.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        // The SDK's login screen answers as it does on success: its result for the request it was given.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("facebook-token", FacebookSdk.getApplicationId(), "1001",
                Arrays.asList("public_profile", "email", "user_friends"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // Fields are written in the order LoginClient.Result's CREATOR reads them back: code,
        // token, two null strings, the original request and two null string maps. The class is
        // looked up by name and its CREATOR is read by reflection.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("SUCCESS");
        parcel.writeParcelable(token, 0);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(request, 0);
        Utility.writeStringMapToParcel(parcel, null);
        Utility.writeStringMapToParcel(parcel, null);
        // Rewinds the parcel so createFromParcel reads from the first field written.
        parcel.setDataPosition(0);
        Parcelable result = (Parcelable) ((Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result")
                .getField("CREATOR").get(null)).createFromParcel(parcel);
        // The built result goes back with RESULT_OK under the key the SDK's login fragment reads,
        // as a successful login would.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        idle();
        assertEquals("facebook-token", AccessToken.getCurrentAccessToken().getToken());
        // Graph doesn't know the account yet, so the profile request after login fails; the token is stored still.
        SharedPreferences preferences = activity.getSharedPreferences("com.dortazo.preferences", Context.MODE_PRIVATE);
        // Polled until the app has written the token, then compared.
        assertNotNull(waitFor(() -> preferences.getString("facebook_access_token", null)));
        assertEquals("facebook-token", preferences.getString("facebook_access_token", null));
        backend.server.addFacebookAccount("facebook-token", me, new byte[0]);

        // The name search lists the app's user and the Facebook person whose name matches, with their picture.
        ((EditText) search.getView().findViewById(R.id.txtSearch)).setText("bob stone");
        View results = search.getView().findViewById(R.id.lvMainSearch);
        // The name query must list both the app user and the Graph search hit, and the connect
        // panel is GONE once a token is held.
        assertNotNull(waitFor(() -> row(results, "Bob Stone")));
        View person = waitFor(() -> row(results, "Bob Stoneman"));
        assertTrue(shows(person, activity.getString(R.string.facebookSmall)));
        assertEquals(View.GONE, connect.getVisibility());
        ImageView picture = person.findViewById(R.id.imgUser);
        // The picture counts as loaded when it is a bitmap that was not made from the
        // anonymous_profile_pic placeholder.
        assertNotNull(waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.anonymous_profile_pic ? picture : null));
    }

    @Test
    public void dialPadTypesCallsAndAddsTheNumberAsAContact() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        handles(Intent.ACTION_CALL, "tel");

        activity.findViewById(R.id.btnDialPad).performClick();
        idle();
        View search = top().getView();
        assertEquals(View.VISIBLE, search.findViewById(R.id.layoutDialer).getVisibility());
        int[] keys = {R.id.Button2, R.id.btnNumber0, R.id.Button2, R.id.btnNumber5, R.id.btnNumber5, R.id.btnNumber5,
                R.id.btnNumber0, R.id.Button1, R.id.btnNumber0, R.id.btnNumber9, R.id.btnDialerClose, R.id.Button2};
        for (int key : keys) {
            search.findViewById(key).performClick();
        }
        assertEquals("2025550102", ((EditText) search.findViewById(R.id.txtSearch)).getText().toString());
        assertNotNull(waitFor(() -> row(search.findViewById(R.id.lvMainSearch), "Bob Stone")));

        search.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call and add-to-contact intents both carry the typed digits as they stand, with no
        // dial code added.
        assertEquals("tel:2025550102", call.getDataString());

        search.findViewById(R.id.addToContact).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("2025550102", add.getCharSequenceExtra(ContactsContract.Intents.Insert.PHONE).toString());
    }

    @Test
    public void searchHistoryIsListedOpenedAndDeleted() throws Exception {
        // The same user is opened once from each query, and each open adds its own history entry,
        // hence 2 below.
        for (String query : new String[]{"2025550102", "stone"}) {
            Fragment search = openSearch(query);
            waitFor(() -> row(search.getView().findViewById(R.id.lvMainSearch), "Bob Stone")).performClick();
            idle();
            // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE: the entry named Search is popped
            // as well, so the next openSearch starts from a fresh screen.
            activity.getSupportFragmentManager().popBackStack("Search", 1);
            idle();
        }
        assertEquals(2, LocalDataStore.getInstance(activity).getHistory().size());

        // An empty query shows the history panel instead of search results.
        Fragment search = openSearch("");
        View history = search.getView().findViewById(R.id.lvSearchHistory);
        View entry = waitFor(() -> row(history, "Bob Stone"));
        assertTrue(search.getView().findViewById(R.id.layoutSearchHistory).isShown());
        entry.performClick();
        idle();
        assertTrue(top() instanceof ProfileFragment);
        assertNotNull(waitFor(() -> "Bob Stone".equals(title()) ? top() : null));
        // Returning from the profile brings back the same search screen; the test keeps using the
        // entry view it found before.
        activity.getSupportFragmentManager().popBackStack();
        idle();

        // Deletes one of the two history entries through the row's own delete button.
        entry.findViewById(R.id.btnDelete).performClick();
        // A tap on the row while it is being removed does nothing.
        entry.performClick();
        idle();
        assertTrue(top() instanceof SearchFragment);
        List<ContactProfile> left = LocalDataStore.getInstance(activity).getHistory();
        // One of the two entries is left after the delete.
        assertEquals(1, left.size());
        // Clear empties the store completely and hides the history panel.
        search.getView().findViewById(R.id.btnClearHistory).performClick();
        assertEquals(0, LocalDataStore.getInstance(activity).getHistory().size());
        assertTrue(!search.getView().findViewById(R.id.layoutSearchHistory).isShown());
    }
}
