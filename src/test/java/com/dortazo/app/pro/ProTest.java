/*
 * Runs MainActivity's Pro subscription flows end to end, with BillingServiceStandIn as the store
 * and BackendServer deciding which purchase tokens verify. Each test sets the token the store
 * returns for the sku and whether the server accepts it, drives the buy or restore screens, then
 * checks three things that must agree: UserProfile.isPro locally, the user's isPro on the server,
 * and whether ads show on a profile, the caller details sheet and the blocked list. The last test
 * checks that the offer screen comes back after a logout push and recreation. The helpers open
 * screens through the drawer and idle the main looper after every UI step.
 */
package com.dortazo.app.pro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.dortazo.app.DetailsActivity;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.fragments.BuyProFragment;
import com.dortazo.app.fragments.CallLogFragment;
import com.dortazo.app.fragments.SubscribeCompleteFragment;
import com.dortazo.app.fragments.SubscriptionsFragment;
import com.dortazo.app.gcm.GsmListenerService;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.models.Match;
import com.dortazo.app.models.UserProfile;
import com.dortazo.backend.BackendServer;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.dortazo.app.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProTest {

    @Rule
    public final TestBackend backend = new TestBackend();
    /**
     * The logged-in user; service and backendUser act as this user.
     */
    private DigitsVerifyResponse me;
    /**
     * Subscription id returned when the billing service is bound, used to set or clear its
     * purchase.
     */
    private String sku;

    @Before
    public void setUp() throws IOException {
        me = TestBackend.logIn("2025550101", "Ann");
        sku = TestBackend.bindBillingStandIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // Clears the purchase for the sku after every test so the next one starts with none.
        BillingServiceStandIn.setPurchase(sku, null);
    }

    @Test
    public void unpaidOrUnverifiedPurchaseLeavesTheUserWithAds() throws Exception {
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        BuyProFragment offer = openBuyPro(activity);
        assertEquals("Buy now", ((Button) offer.getView().findViewById(R.id.btnBuy)).getText().toString());
        // With no purchase set, the store flow must fail and show the purchasing error.
        buy(activity, offer);
        assertEquals(activity.getString(R.string.errorPurchasing), dialogMessage());

        // The store now returns a token BackendServer was never told is valid, so verification
        // fails and neither the local profile nor the server marks the user Pro.
        BillingServiceStandIn.setPurchase(sku, "token-unverified");
        buy(activity, openBuyPro(activity));
        waitFor(() -> activity.getString(R.string.problemVerifyingSubscription).equals(dialogMessage()));
        assertFalse(UserProfile.isPro(activity));
        assertFalse(backendUser().isPro);

        // Delivering the forward intent to the running activity opens the other user's profile,
        // which must still show ads.
        controller.newIntent(new Intent().putExtra("forwardAction", "UserProfile").putExtra("userId", bob.user.id));
        idle();
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.adParentContainer).getVisibility());
        // Remove ads must lead to the offer.
        top(activity).getView().findViewById(R.id.btnRemoveAds).performClick();
        idle();
        assertTrue(top(activity) instanceof BuyProFragment);
        assertEquals(View.VISIBLE, detailsSheetAd(bob));

        // Ads at rows 0, 10 and 20 with nine numbers between them; unblocking the last number removes its row.
        List<String> numbers = new ArrayList<>();
        // Each number is blocked on the server and listed with a leading 1: i = 0 blocks
        // 2025550110 and expects the row 12025550110.
        for (int i = 0; i < 20; i++) {
            numbers.add("1" + (2025550110L + i));
            service().blockUserByNumber(0, 1, 2025550110L + i).execute();
        }
        RecyclerView list = openBlockedList(activity);
        List<String> rows = rows(list);
        // 23 rows: 20 numbers plus ads at 0, 10 and 20, leaving 9 numbers in rows 1 to 9, 9 in
        // rows 11 to 19 and 2 in rows 21 and 22.
        assertEquals(23, rows.size());
        assertEquals("ad", rows.get(0));
        assertEquals("ad", rows.get(10));
        assertEquals("ad", rows.get(20));
        assertTrue(rows.containsAll(numbers));

        String unblocked = rows.get(22);
        // Deletes the last number's row; 22 rows must remain, the ads staying at 0, 10 and 20 with
        // one number after the last.
        list.findViewHolderForAdapterPosition(22).itemView.findViewById(R.id.btnDelete).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 22);
        // Runs main-thread work posted with a delay of up to a second, after which row 21 must
        // still show the number it showed before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(rows.get(21), shown(list.findViewHolderForAdapterPosition(21).itemView));
        numbers.remove(unblocked);
        rows = rows(list);
        assertEquals(22, rows.size());
        assertTrue(rows.containsAll(numbers));
        assertFalse(rows.contains(unblocked));
    }

    @Test
    public void verifiedPurchaseMakesTheUserProWithoutAds() throws Exception {
        DigitsVerifyResponse bob = TestBackend.signUp("2025550102", "Bob");
        // The store returns a token the server accepts, so the purchase verifies.
        BillingServiceStandIn.setPurchase(sku, "token-paid");
        BackendServer.setPurchaseTokenValid("token-paid");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        buy(activity, openBuyPro(activity));
        waitFor(() -> top(activity) instanceof SubscribeCompleteFragment);
        assertTrue(UserProfile.isPro(activity));
        assertTrue(backendUser().isPro);
        // The drawer header shows its Pro mark once the user is Pro.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtHeaderPro).getVisibility());

        // The completion screen's search button must lead to the call log.
        top(activity).getView().findViewById(R.id.btnSearch).performClick();
        idle();
        assertTrue(top(activity) instanceof CallLogFragment);

        controller.newIntent(new Intent().putExtra("forwardAction", "UserProfile").putExtra("userId", bob.user.id));
        idle();
        // Profile and details sheet must both hide their ad slots for a Pro user.
        assertEquals(View.GONE, top(activity).getView().findViewById(R.id.adParentContainer).getVisibility());
        assertEquals(View.GONE, detailsSheetAd(bob));

        service().blockUserByNumber(0, 1, 2025550110L).execute();
        RecyclerView list = openBlockedList(activity);
        // One blocked number gives exactly one row, with no ad at position 0 as in the unpaid
        // case.
        assertEquals(1, rows(list).size());
        assertEquals("12025550110", rows(list).get(0));
    }

    @Test
    public void restoreOffersRenewalAndVerifiesTheStorePurchase() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        BuyProFragment offer = openBuyPro(activity);
        offer.getView().findViewById(R.id.btnAlreadyPro).performClick();
        // Restoring with no store purchase must show the no-previous-purchases dialog.
        assertEquals(activity.getString(R.string.noPreviousPurchases), dialogMessage());

        BillingServiceStandIn.setPurchase(sku, "token-restored");
        BackendServer.setPurchaseTokenValid("token-restored");
        // The store's purchases-updated broadcast reaches the activity; even so, the reopened
        // offer must still read Buy now until the purchase is restored through Already Pro below.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        waitFor(activity::isEnabled);
        activity.onBackPressed();
        offer = openBuyPro(activity);
        assertEquals("Buy now", ((Button) offer.getView().findViewById(R.id.btnBuy)).getText().toString());

        offer.getView().findViewById(R.id.btnAlreadyPro).performClick();
        // Restoring now verifies the store's token and completes the subscription.
        waitFor(() -> top(activity) instanceof SubscribeCompleteFragment);
        assertTrue(UserProfile.isPro(activity));
        assertTrue(backendUser().isPro);

        // The store's subscription lapses: the Pro user is offered a renewal.
        BillingServiceStandIn.setPurchase(sku, null);
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        waitFor(() -> !activity.isEnabled());
        offer = openBuyPro(activity);
        assertEquals("Renew subscription", ((Button) offer.getView().findViewById(R.id.btnBuy)).getText().toString());
    }

    @Test
    public void theOfferOpenWhenALogoutPushCameShowsAgainWhenTheScreenIsRebuilt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The offer is on top when the activity is paused and stopped.
        openBuyPro(controller.get());
        controller.pause().stop();
        // A LOGOUT push run through GsmListenerService must log the user out; the wait ends when
        // AuthHelper reports no current user.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("command", "LOGOUT").putExtra("content", "{\"name\":\"Ann\"}");
        Robolectric.buildService(GsmListenerService.class, push).create().startCommand(0, 1);
        waitFor(() -> AuthHelper.getCurrentUser(controller.get()) == null);

        // Recreating must bring back the offer that was open, although the user is now logged out.
        controller.recreate();
        idle();
        assertTrue(top(controller.get()) instanceof BuyProFragment);
    }

    /**
     * Opens the offer through its drawer item and returns the fragment placed on top.
     */
    private BuyProFragment openBuyPro(MainActivity activity) {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_go_pro, 0);
        idle();
        return (BuyProFragment) top(activity);
    }

    private RecyclerView openBlockedList(MainActivity activity) throws Exception {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_blocked, 0);
        idle();
        RecyclerView list = (RecyclerView) top(activity).getView().findViewById(R.id.lvBlockedContacts);
        // The adapter is set once the blocked list has loaded.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Taps Buy and the first subscription listed, runs the store's buy screen and hands its result back.
     */
    private void buy(MainActivity activity, BuyProFragment offer) throws Exception {
        offer.getView().findViewById(R.id.btnBuy).performClick();
        idle();
        SubscriptionsFragment subscriptions = (SubscriptionsFragment) top(activity);
        ListView list = (ListView) subscriptions.getView().findViewById(R.id.lvSubscriptions);
        waitFor(() -> list.getAdapter() != null);
        // Builds the first row straight from the adapter, with no layout needed, and checks its
        // price before selecting it.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("$2.99", ((TextView) row.findViewById(R.id.txtPrice)).getText().toString());
        list.performItemClick(row, 0, 0);

        // Selecting a subscription starts the store through an IntentSender; its request code is
        // needed to hand the result back.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other activities may have been started along the way, so started intents are skipped
        // until the store's buy activity is found.
        while (!BillingServiceStandIn.BuyActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Creating the buy activity lets it set its result, which is then delivered to
        // MainActivity as the answer to that request.
        Activity store = Robolectric.buildActivity(BillingServiceStandIn.BuyActivity.class, started).create().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        idle();
    }

    /**
     * Opens the caller details sheet for the user as the call overlay does; returns its ad slot's visibility.
     */
    private static int detailsSheetAd(DigitsVerifyResponse user) {
        // The match carries the user's id, name and number, with +1 in front of the number.
        Match match = new Match();
        match.userId = user.user.id;
        match.name = user.user.name;
        match.number = "+1" + user.user.number;
        ArrayList<Match> matches = new ArrayList<>();
        matches.add(match);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putParcelableArrayListExtra("matches", matches).putExtra("incomingCall", false);
        DetailsActivity sheet = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        idle();
        return sheet.findViewById(R.id.ad_container).getVisibility();
    }

    private List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Scrolls each position into view and idles so its holder exists, since only laid-out rows
        // have holders.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle();
            rows.add(shown(list.findViewHolderForAdapterPosition(position).itemView));
        }
        return rows;
    }

    private static String shown(View row) {
        // Rows without an ad view have no contact_ads, so null counts as not an ad.
        AdView ad = row.findViewById(R.id.contact_ads);
        return ad != null && ad.getVisibility() == View.VISIBLE ? "ad" : ((TextView) row.findViewById(R.id.txtName)).getText().toString();
    }

    private ApiService service() {
        // Calls the server as the logged-in user; callers use execute, which waits for the answer.
        return RetrofitClient.createService(RuntimeEnvironment.getApplication(), ApiService.class, me.token, null,
                new ThreadExecutor());
    }

    private UserProfile backendUser() throws IOException {
        // The server's record of the user, checked separately from the local UserProfile.isPro.
        return service().getUser(me.user.id, 0, 0).execute().body().Data.user;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog exists or it is no longer showing, so waits comparing an expected
        // message against it keep polling.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    private static void idle() {
        // Runs what is queued on the main looper now; delayed tasks not yet due stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
