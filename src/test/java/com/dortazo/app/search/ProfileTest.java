/*
 * Exercises two screens against the backend server and device shadows set up by SearchScreens: the
 * profile screen reached from search, and the no-results screen reached from the caller details
 * sheet. openProfile types a query, clicks the matching result row and returns the view of
 * whichever fragment is then on top. Tests act on buttons, lists and toolbar menu items, then
 * check the intents started, dialogs shown, fragments pushed, and state stored locally or on the
 * backend. Pro-only sections are tried both before and after makePro.
 */
package com.dortazo.app.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dortazo.app.DetailsActivity;
import com.dortazo.app.DeviceContacts;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.calllog.TestCallLog;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.fragments.BuyProFragment;
import com.dortazo.app.fragments.ImageViewFragment;
import com.dortazo.app.fragments.MutualContactsFragment;
import com.dortazo.app.fragments.NoResultsFragment;
import com.dortazo.app.fragments.PossibleNumbersFragment;
import com.dortazo.app.fragments.ProfileFragment;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.models.DialNumber;
import com.dortazo.app.models.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SearchScreens {

    /**
     * Results arrive asynchronously, so the row is waited for. The click pushes the profile, and
     * idle lets that transaction commit before top is read.
     */
    private View openProfile(String query, String name) throws Exception {
        Fragment search = openSearch(query);
        waitFor(() -> row(search.getView().findViewById(R.id.lvMainSearch), name)).performClick();
        idle();
        return top().getView();
    }

    @Test
    public void userProfileShowsDetailsNumbersEmailAndFullPhoto() throws Exception {
        // CALL_PHONE plus a registered ACTION_CALL handler for tel lets the call button start an
        // intent that the shadow records.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        handles(Intent.ACTION_CALL, "tel");
        // Per the assertions below, gender "0" is shown as the male label and birthdate "03151990"
        // as 15 March 1990.
        editBob("Carpenter", "bob@example.com", "0", "03151990", new byte[]{1, 2, 3});

        View profile = openProfile("2025550102", "Bob Stone");
        assertEquals("Bob Stone", title());
        assertEquals("Carpenter", ((TextView) profile.findViewById(R.id.txtWork)).getText().toString());
        assertEquals(activity.getString(R.string.male), ((TextView) profile.findViewById(R.id.txtSex)).getText().toString());
        assertEquals("15 March 1990", ((TextView) profile.findViewById(R.id.txtBirthdate)).getText().toString());

        // Numbers are listed in +1 form even though the search used the bare ten digits.
        View number = row(profile.findViewById(R.id.lvPhoneNumbers), "+12025550102");
        number.findViewById(R.id.btnCall).performClick();
        // Each click records one started activity, which is read back in order from the shadow.
        assertEquals("tel:+12025550102", shadowOf(activity).getNextStartedActivity().getDataString());
        number.findViewById(R.id.btnMessage).performClick();
        assertEquals("sms:+12025550102", shadowOf(activity).getNextStartedActivity().getDataString());

        // The call button offers the numbers and keeps the one chosen with "always"; a long press offers them again
        // and calls no one.
        View call = profile.findViewById(R.id.btnCall);
        // The first click shows the number picker; ticking always before picking row 0 keeps that
        // number and calls it at once.
        call.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) picker.findViewById(R.id.always_call)).setChecked(true);
        ((ListView) picker.findViewById(R.id.lvNumbers)).performItemClick(null, 0, 0);
        assertEquals("tel:+12025550102", shadowOf(activity).getNextStartedActivity().getDataString());
        // Holding the press for one second of looper time makes it a long press; down and up share
        // one down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        call.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        call.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        // The long press shows a new dialog rather than reusing the earlier picker.
        assertNotSame(picker, ShadowAlertDialog.getLatestAlertDialog());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Any intent that was started must not be a call; null is allowed when the long press
        // starts nothing.
        assertTrue(started == null || !Intent.ACTION_CALL.equals(started.getAction()));

        // Tapping an email shows a dialog list, and its first item starts ACTION_SEND with the
        // address as EXTRA_EMAIL.
        row(profile.findViewById(R.id.lvEmails), "bob@example.com").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"bob@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        ((Toolbar) profile.findViewById(R.id.vpToolbar)).getMenu().performIdentifierAction(R.id.profile_save, 0);
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, save.getAction());
        assertEquals("Bob Stone", save.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+12025550102", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Tapping the photo, set from editBob's image bytes, opens the image screen titled with
        // the user's name.
        profile.findViewById(R.id.imgUser).performClick();
        idle();
        assertTrue(top() instanceof ImageViewFragment);
        assertEquals("Bob Stone", ((Toolbar) top().getView().findViewById(R.id.image_view_toolbar)).getTitle().toString());
    }

    @Test
    public void userProfileListsCallsWithTheirLength() throws Exception {
        // The call log provider gets one incoming call of 90 seconds from the other user's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "2025550102");
        call.put(CallLog.Calls.CACHED_NORMALIZED_NUMBER, "+12025550102");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        call.put(CallLog.Calls.DURATION, "90");
        TestCallLog.install().insert(CallLog.Calls.CONTENT_URI, call);

        View profile = openProfile("2025550102", "Bob Stone");
        // 90 seconds is shown as hh:mm:ss, 00:01:30; the list fills asynchronously, so the row is
        // waited for.
        assertNotNull(waitFor(() -> row(profile.findViewById(R.id.LVCallLogs), "00:01:30")));
    }

    @Test
    public void proFeaturesSendOthersToBuyPro() throws Exception {
        // A second user with the same name gives this profile one possible number, as the count
        // starting with "1 " checks.
        TestBackend.signUp("2025550104", "Bob Stone");
        View profile = openProfile("2025550102", "Bob Stone");
        View mutual = profile.findViewById(R.id.layoutMutualContactsView);
        // The section becomes clickable only after the profile's extra data loads, so the test
        // waits for a click listener.
        assertNotNull(waitFor(() -> mutual.hasOnClickListeners() ? mutual : null));
        TextView possibleCount = profile.findViewById(R.id.txtPossibleNumbersCount);
        assertNotNull(waitFor(() -> possibleCount.getText().toString().startsWith("1 ") ? profile : null));
        // For a user without Pro, only the count shows and the possible numbers list stays hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.lvPossibleNumbers).getVisibility());
        // Each Pro section opens Buy Pro; popping it returns to the profile so the next section
        // can be clicked.
        for (int section : new int[]{R.id.layoutMutualContactsView, R.id.layoutPossibleNumbers}) {
            profile.findViewById(section).performClick();
            idle();
            assertTrue(top() instanceof BuyProFragment);
            activity.getSupportFragmentManager().popBackStack();
            idle();
        }
    }

    @Test
    public void proUserOpensMutualContactsAndPossibleNumbers() throws Exception {
        // makePro runs first, so the profile loads its Pro sections for the signed-in user.
        makePro();
        DigitsVerifyResponse carol = TestBackend.signUp("2025550103", "Carol Jones");
        // Two users share each name, and these duplicates make the possible-number counts of one
        // checked below.
        TestBackend.signUp("2025550105", "Carol Jones");
        TestBackend.signUp("2025550104", "Bob Stone");
        // Both the other user and the signed-in user upload the same contact, dial code 1 and
        // 2025550103, which makes it their one mutual contact.
        for (String token : new String[]{bob.token, AuthHelper.getAuthToken(activity)})
            api(token).uploadMultiContacts(Collections.singletonList(new DialNumber(1, 2025550103L))).execute();

        View profile = openProfile("2025550102", "Bob Stone");
        TextView mutualCount = profile.findViewById(R.id.txtMutualContactsCount);
        TextView possibleCount = profile.findViewById(R.id.txtPossibleNumbersCount);
        // Both counts load asynchronously, and the condition holds only once both are in.
        assertNotNull(waitFor(() -> mutualCount.getText().toString().startsWith("1 ") && possibleCount.getText().toString().startsWith("1 ") ? profile : null));

        profile.findViewById(R.id.layoutMutualContactsView).performClick();
        idle();
        assertTrue(top() instanceof MutualContactsFragment);
        // Mutual contacts are listed as dial code and number run together: dial code 1 and
        // 2025550103 become 12025550103.
        row(top().getView().findViewById(R.id.lvMutualContacts), "12025550103").performClick();
        idle();
        assertNotNull(waitFor(() -> "Carol Jones".equals(title()) ? profile : null));
        // The pushed profile carries the mutual contact's user id as its userId argument.
        assertEquals(carol.user.id, ((ProfileFragment) top()).getArguments().getLong("userId"));
        TextView carolsPossibleCount = top().getView().findViewById(R.id.txtPossibleNumbersCount);
        assertNotNull(waitFor(() -> carolsPossibleCount.getText().toString().startsWith("1 ") ? profile : null));
        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the MutualContacts entry and everything above it
        // are popped, which returns to the first profile.
        activity.getSupportFragmentManager().popBackStack("MutualContacts", 1);
        idle();

        profile.findViewById(R.id.layoutPossibleNumbers).performClick();
        idle();
        assertTrue(top() instanceof PossibleNumbersFragment);
        // 12025550104 is the second user with the same name; tapping it opens a profile that lists
        // +12025550104.
        row(top().getView().findViewById(R.id.lvPossibleNumbers), "12025550104").performClick();
        idle();
        assertNotNull(waitFor(() -> row(top().getView().findViewById(R.id.lvPhoneNumbers), "+12025550104")));
        assertEquals("Bob Stone", title());
    }

    @Test
    public void contactProfileIsFavouritedSharedAsVcardAndEdited() throws Exception {
        // Contact permissions let the profile read the device contact, then star or edit it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Returns the contact id that the favourite and edit checks below use.
        long id = DeviceContacts.install().add("Carol Jones", "2025550199", "carol@example.com");
        // Registering a vcard handler lets the share action resolve.
        handles(Intent.ACTION_SEND, "text/x-vcard");
        View profile = openProfile("Carol", "Carol Jones");
        assertEquals("Carol Jones", title());
        row(profile.findViewById(R.id.lvEmails), "carol@example.com").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertArrayEquals(new String[]{"carol@example.com"}, shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The SMS button offers the numbers; the one picked gets the message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        profile.findViewById(R.id.btnSms).performClick();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvNumbers)).performItemClick(null, 0, 0);
        // The device contact's number 2025550199 is offered and messaged in +1 form.
        assertEquals("sms:+12025550199", shadowOf(activity).getNextStartedActivity().getDataString());

        Toolbar toolbar = profile.findViewById(R.id.vpToolbar);

        // Clicking the favourite item stars the device contact with the id returned above.
        assertTrue(toolbar.getMenu().findItem(R.id.addToFavourite).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.addToFavourite, 0);
        assertTrue(ContactQueries.isStarredContact(activity, id));

        toolbar.getMenu().performIdentifierAction(R.id.proflie_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/x-vcard", share.getType());
        // The share intent streams the vcard URI followed by the contact's lookup key.
        assertEquals(ContactsContract.Contacts.CONTENT_VCARD_URI + "/lookup-Carol-Jones", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // For a device contact, profile_save starts ACTION_EDIT on the contact's own URI rather
        // than an insert-or-edit intent.
        toolbar.getMenu().performIdentifierAction(R.id.profile_save, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + id, edit.getDataString());
    }

    @Test
    public void detailsSheetContactSearchStoresTheMatchOrOffersLetMeKnowAndBlocking() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The token is read before the searches, so later api calls act as the signed-in user.
        String alice = AuthHelper.getAuthToken(activity);
        searchFromDetailsSheet("+12025550102");
        // Searching a known number opens that user's profile and stores the match in the local
        // database under dial code 1 and the number.
        assertNotNull(waitFor(() -> top() instanceof ProfileFragment && "Bob Stone".equals(title()) ? top() : null));
        assertEquals("Bob Stone", LocalDataStore.getInstance(activity).getMatchesByDialCodeAndNumber(1, 2025550102L).get(0).name);
        activity.getSupportFragmentManager().popBackStack();
        idle();

        // A number that matches no user leads to the no-results screen, which shows the number as
        // it was searched.
        searchFromDetailsSheet("+12025550177");
        View screen = waitFor(() -> top() instanceof NoResultsFragment ? top().getView() : null);
        assertEquals("+12025550177", ((TextView) screen.findViewById(R.id.txtNumber)).getText().toString());

        // Without Pro, Let me know opens Buy Pro.
        screen.findViewById(R.id.btnLetMeKnow).performClick();
        idle();
        assertTrue(top() instanceof BuyProFragment);
        activity.getSupportFragmentManager().popBackStack();
        idle();

        makePro();
        // makePro returns to the no-results screen, so its view is read again.
        screen = top().getView();
        TextView letMeKnow = screen.findViewById(R.id.btnLetMeKnow);
        // Two clicks turn watching on and then off. The start drawable shows while watching, and
        // the backend lookup's searchNotification must match each step.
        for (boolean watching : new boolean[]{true, false}) {
            letMeKnow.performClick();
            assertNotNull(waitFor(() -> (letMeKnow.getCompoundDrawablesRelative()[0] != null) == watching ? letMeKnow : null));
            assertEquals(watching, api(alice).lookupContact(1, 2025550177L, "1", 1).execute().body().Data.searchNotification);
        }

        TextView block = screen.findViewById(R.id.btnBlock);
        // Each click toggles the label between unblock and block; the backend block list and the
        // local blocked check must follow each step.
        for (boolean blocked : new boolean[]{true, false}) {
            block.performClick();
            String label = activity.getString(blocked ? R.string.unblockNumber : R.string.blockNumber);
            assertNotNull(waitFor(() -> label.equals(block.getText().toString()) ? block : null));
            assertEquals(blocked ? 1 : 0, api(alice).getBlockedUsers().execute().body().Data.blockList.size());
            assertEquals(blocked, ContactUtils.isNumberBlocked(activity, 1, 2025550177L));
        }
    }

    @Test
    public void letMeKnowKeepsItsStateWhenTheNoResultsScreenIsRecreated() throws Exception {
        makePro();
        searchFromDetailsSheet("+12025550177");
        TextView letMeKnow = waitFor(() -> top() instanceof NoResultsFragment ? top().getView().findViewById(R.id.btnLetMeKnow) : null);
        letMeKnow.performClick();
        assertNotNull(waitFor(() -> letMeKnow.getCompoundDrawablesRelative()[0] != null ? letMeKnow : null));

        // recreate rebuilds the activity and its fragments. The new button must still show the
        // watching drawable, and clicking it must turn watching off on the backend too.
        activity = controller.recreate().get();
        TextView recreated = top().getView().findViewById(R.id.btnLetMeKnow);
        assertNotNull(recreated.getCompoundDrawablesRelative()[0]);
        recreated.performClick();
        assertNotNull(waitFor(() -> recreated.getCompoundDrawablesRelative()[0] == null ? recreated : null));
        assertFalse(api(AuthHelper.getAuthToken(activity)).lookupContact(1, 2025550177L, "1", 1).execute().body().Data.searchNotification);
    }

    /**
     * The caller details sheet of an unnamed match: tapping its photo hands the number to MainActivity's search.
     */
    private void searchFromDetailsSheet(String number) {
        // The match carries only a number and no name; tapping the sheet's photo makes the sheet
        // start an intent for MainActivity.
        Match match = new Match();
        match.number = number;
        Intent intent = new Intent(activity, DetailsActivity.class)
                .putParcelableArrayListExtra("matches", new ArrayList<>(Collections.singletonList(match)));
        DetailsActivity sheet = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        sheet.findViewById(R.id.imgContact).performClick();
        // The intent the sheet started is delivered to the existing MainActivity through the
        // controller instead of launching a new activity.
        controller.newIntent(shadowOf(sheet).getNextStartedActivity());
    }
}
