/*
 * Shared base for the search screen tests. Before each test it signs up the other user, logs the
 * main user in, clears the local search history, binds the billing service and launches
 * MainActivity. It keeps the controller so tests can recreate the activity or deliver intents to
 * it, and it clears the stored purchase after each test. Its helpers read the fragment in the main
 * container, open search, build API clients for any token, register intent handlers, find list
 * rows by visible text and poll the main looper for asynchronous results.
 */
package com.dortazo.app.search;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.fragments.SubscribeCompleteFragment;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.backend.BackendServer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Alice is signed in on MainActivity, which is bound to the billing stand-in (unpaid); Bob Stone (2025550102) is
 * another user of the backend stand-in. The search history starts empty (the app's database outlives a test).
 */
abstract class SearchScreens {

    @Rule
    public final TestBackend backend = new TestBackend();
    DigitsVerifyResponse bob;
    MainActivity activity;
    ActivityController<MainActivity> controller;
    private String sku;

    @Before
    public void start() throws Exception {
        bob = TestBackend.signUp("2025550102", "Bob Stone");
        TestBackend.logIn("2025550101", "Alice Reed");
        // The database outlives a test, so history is cleared before the activity is built.
        LocalDataStore.getInstance(RuntimeEnvironment.getApplication()).clearHistory();
        // The sku is kept so that makePro and clearPurchase set the purchase for the same product.
        sku = TestBackend.bindBillingStandIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static ApiService api(String token) {
        // Builds a new client for the given token, so tests can call the backend directly as
        // either user without going through the app's screens.
        return RetrofitClient.createService(RuntimeEnvironment.getApplication(), ApiService.class, token, null, new ThreadExecutor());
    }

    @After
    public void clearPurchase() {
        // Removes the purchase so a Pro state set in one test does not carry into the next test's
        // billing.
        BillingServiceStandIn.setPurchase(sku, null);
    }

    /**
     * Makes the signed-in user Pro as the app does: the store holds a subscription whose token the stand-in verifies,
     * and Buy Pro's restore stores Pro; then back to the screen that was showing.
     */
    void makePro() throws Exception {
        BillingServiceStandIn.setPurchase(sku, "token-pro");
        BackendServer.setPurchaseTokenValid("token-pro");
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_go_pro, 0);
        idle();
        top().getView().findViewById(R.id.btnAlreadyPro).performClick();
        // Restore completes asynchronously; the confirmation fragment reaching the top shows that
        // Pro has been stored.
        TestBackend.waitFor(() -> top() instanceof SubscribeCompleteFragment);
        activity.getSupportFragmentManager().popBackStack();
        idle();
    }

    /**
     * Bob edits his profile on the stand-in (null leaves a field as it is).
     */
    void editBob(String job, String email, String gender, String birthdate, byte[] image) throws Exception {
        // Every text field is sent as text/plain and the image, when given, as image/jpeg; the
        // sixth argument is always null, so that field is never sent.
        api(bob.token).updateUser(part(String.valueOf(bob.user.id)), part(bob.userCode), part("Bob Stone"), part(job), part(email),
                null, part(gender), part(birthdate), image == null ? null : RequestBody.create(MediaType.parse("image/jpeg"), image)).execute();
    }

    private static RequestBody part(String value) {
        // A null value gives a null part, which Retrofit leaves out of the request.
        return value == null ? null : RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * An app on the device that handles the action for the URI scheme or MIME type.
     */
    void handles(String action, String schemeOrType) throws Exception {
        // The class name includes the action's hash, so handlers for different actions become
        // distinct components; addActivityIfNotPresent keeps a repeat call for the same action
        // from adding the activity twice.
        ComponentName app = new ComponentName("com.example.handler", "com.example.handler.A" + action.hashCode());
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A slash marks a MIME type such as text/x-vcard; anything else is taken as a URI scheme
        // such as tel.
        if (schemeOrType.contains("/"))
            filter.addDataType(schemeOrType);
        else
            filter.addDataScheme(schemeOrType);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    String title() {
        // Profiles show their name as the collapsing toolbar's title.
        return ((CollapsingToolbarLayout) top().getView().findViewById(R.id.collapsing_toolbar)).getTitle().toString();
    }

    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    Fragment openSearch(String query) {
        // Search is opened from the search bar of the fragment tagged Main, whatever fragment is
        // on top.
        activity.getSupportFragmentManager().findFragmentByTag("Main").getView().findViewById(R.id.layoutSearch).performClick();
        idle();
        Fragment search = top();
        ((EditText) search.getView().findViewById(R.id.txtSearch)).setText(query);
        return search;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row of the list (laid out) that shows the text, or null.
     */
    static View row(View list, String text) {
        // Measures and lays out the list at a fixed 1080 by 1920, so the RecyclerView binds the
        // rows that fit; rows beyond that size are never found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The cast means list must be a RecyclerView even though the parameter is a View.
        RecyclerView recycler = (RecyclerView) list;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (shows(recycler.getChildAt(i), text))
                return recycler.getChildAt(i);
        }
        return null;
    }

    static boolean shows(View view, String text) {
        // Only shown text views count, and their text must match exactly; nested groups are
        // searched depth first.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Runs the main looper (and its clock) until the condition gives a value, at most 20 seconds.
     */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // The deadline is wall-clock time. Each round advances the looper clock by 10 ms and
        // sleeps 10 ms so background threads can post their results; after the deadline the last
        // value, null, is returned.
        long end = System.currentTimeMillis() + 20000;
        T value;
        while ((value = condition.call()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return value;
    }
}
