/*
 * Ties tests to an in-process BackendServer, both as a JUnit rule and through static helpers for
 * tests without the rule. start() publishes the server's url in backend.url, stop() stops it and
 * clears the property, and the rule runs them around each test. signUp and logIn create accounts
 * on that server over the app's own Retrofit client; logIn also stores the result in
 * AppPreferences. waitFor and await drive the main looper while they poll, because work posted to
 * the main thread runs only when a test idles it.
 */
package com.dortazo.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.backend.BackendServer;
import com.google.gson.Gson;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in on a free port and points RetrofitClient at it ("backend.url"); as a rule, around
 * each test.
 */
public class TestBackend extends ExternalResource {

    /**
     * Public so that a test can read the running server, for example its url.
     */
    public BackendServer server;

    @Override
    protected void before() {
        server = start();
    }

    @Override
    protected void after() {
        // Cleared after every test, so the https handler, which stays installed for the whole JVM,
        // refuses graph hosts again.
        System.clearProperty("graph.url");
        if (server != null) {
            stop(server);
        }
    }

    /**
     * The social-login SDK reaches Facebook's Graph over https; in the test that calls this it reaches the
     * stand-in's graph/ instead, through Android's own HTTP stack (the JDK's refuses the SDK's chunked GET).
     * Elsewhere https stays without a network.
     */
    public void routeGraphToTheStandIn() {
        System.setProperty("graph.url", server.getUrl() + "graph");
        try {
            // Non-https protocols get null, which leaves the JDK's own handlers in place for them.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String graph = System.getProperty("graph.url");
                    // A connection while graph.url is unset, or to any host not starting with
                    // "graph.", fails with IOException instead of reaching the network.
                    if (graph == null || !url.getHost().startsWith("graph."))
                        throw new IOException("No network for " + url.getHost());
                    try {
                        URLStreamHandler android = (URLStreamHandler) Class.forName("com.android.okhttp.HttpHandler").getConstructor().newInstance();
                        // url.getFile() keeps the path and query, so a request for /me?fields=id
                        // goes to graph.url followed by /me?fields=id.
                        return new URL(null, graph + url.getFile(), android).openConnection();
                    } catch (ReflectiveOperationException e) {
                        // A missing handler class surfaces as a failed connection, not as a
                        // reflection error.
                        throw new IOException(e);
                    }
                }
            });
        } catch (Error alreadySet) {
            // Set once for the JVM; it reads graph.url at each connection.
        }
    }

    /**
     * Binds MainActivity's billing connection to the Play Store stand-in (unpaid until a test sets a purchase) and
     * returns the first subscription's sku.
     */
    public static String bindBillingStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow returns this binder only to a bind whose intent equals this one, so the
        // action and package must match the ones MainActivity binds with.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        IBinder binder = Robolectric.buildService(BillingServiceStandIn.class).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BillingServiceStandIn.class), binder);
        // Returns the first entry of subscription_ids.
        return app.getResources().getStringArray(R.array.subscription_ids)[0];
    }

    public static BackendServer start() {
        // Port 0 lets the OS choose a free port; getUrl reports the one actually bound.
        BackendServer server = BackendServer.start(0);
        System.setProperty("backend.url", server.getUrl());
        return server;
    }

    public static void stop(BackendServer server) {
        server.stop();
        System.clearProperty("backend.url");
    }

    /**
     * Creates a profile as the sign-up screen does, with "phone-login:" + phone as the phone-login token.
     */
    public static DigitsVerifyResponse signUp(String phone, String name) throws IOException {
        MediaType text = MediaType.parse("text/plain");
        // The client is built with an explicit AccessToken header and no stored token, since no
        // user exists yet.
        ApiService service = RetrofitClient.createService(RuntimeEnvironment.getApplication(), ApiService.class, null,
                Collections.singletonMap("AccessToken", "phone-login:" + phone), new ThreadExecutor());
        // The text parts are the device id "device-" + phone, the phone, an empty part, the
        // country "US" and the name; the five parts after them are sent as null. execute() runs
        // synchronously, and on a response without a body, body() is null and this throws
        // NullPointerException.
        return service.createProfile(RequestBody.create(text, "device-" + phone), RequestBody.create(text, phone),
                RequestBody.create(text, ""), RequestBody.create(text, "US"), RequestBody.create(text, name),
                null, null, null, null, null).execute().body().Data;
    }

    /**
     * Signs up on the stand-in and stores the login as the sign-up screen does, so that MainActivity starts
     * logged in.
     */
    public static DigitsVerifyResponse logIn(String phone, String name) throws IOException {
        DigitsVerifyResponse result = signUp(phone, name);
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setToken(result.token);
        // The user is stored as Gson JSON alongside the token, user code and block list.
        preferences.setUserJson(new Gson().toJson(result.user));
        preferences.setUserCode(result.userCode);
        preferences.setBlockList(result.blockList);
        return result;
    }

    /**
     * Runs the main looper until a callback has set the reference (at most 20 seconds).
     */
    public static <T> T await(AtomicReference<T> reference) throws InterruptedException {
        waitFor(() -> reference.get() != null);
        return reference.get();
    }

    /**
     * Runs the main looper until the condition holds (at most 20 seconds) and asserts that it does.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 20000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 10 ms and idles the looper each round, so 5000 ms allows about 500 rounds.
        // The final assert checks the condition once more, so a success in the last round still
        // passes.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
