/*
 * Tests RetrofitClient.createService over real HTTP, against a local HttpServer that answers with
 * HTML and against the TestBackend rule's server. They check which auth and extra headers go out,
 * that an unparsable body fails with ParseException and a missing or refused token with
 * ServerException, through both execute and enqueue, and on which thread an enqueued callback runs
 * when a PausableHandler, nothing or a ThreadExecutor is passed. TestCallbacks puts each
 * asynchronous outcome into an AtomicReference, which the test thread reads back through
 * TestBackend.await.
 */
package com.dortazo.app.http;

import android.content.Context;
import android.os.Looper;

import com.dortazo.app.TestBackend;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.exceptions.ParseException;
import com.dortazo.app.http.exceptions.ServerException;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.http.models.response.Friends;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.Headers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RetrofitClientTest {

    @Rule
    public final TestBackend backend = new TestBackend();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void headersGoOutAsGivenAndAnUnreadableAnswerFailsWithParseException() throws Exception {
        // Headers of the last request the local server received; the server thread writes it and
        // the test thread reads it.
        final AtomicReference<Headers> sent = new AtomicReference<>();
        // Port 0 lets the system pick a free port on the loopback address; the real port is read
        // back through getAddress.
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notJson.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sent.set(exchange.getRequestHeaders());
                // Every path answers 200 with an HTML body of known length, so the failure must
                // come from parsing and not from the status.
                byte[] body = "<html>not json</html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        notJson.start();
        // Points backend.url at this server so the calls below reach it; sent is filled only if
        // they do.
        System.setProperty("backend.url", "http://" + notJson.getAddress().getAddress().getHostAddress() + ":" + notJson.getAddress().getPort() + "/");
        try {
            AtomicReference<Throwable> failure = new AtomicReference<>();
            // No token but one extra header: the request must carry AccessToken and no auth
            // header, and the unparsable answer must reach onFailure as ParseException.
            RetrofitClient.createService(context, ApiService.class, null, Collections.singletonMap("AccessToken", "phone-login"),
                    new PausableHandler(Looper.getMainLooper())).getAccountKitInfo().enqueue(TestCallbacks.failureInto(failure));
            assertTrue(TestBackend.await(failure) instanceof ParseException);
            assertFalse(sent.get().containsKey("auth"));
            assertEquals("phone-login", sent.get().getFirst("AccessToken"));

            try {
                // On the synchronous path execute must throw ParseException itself, and the token
                // given here must go out as the auth header.
                RetrofitClient.createService(context, ApiService.class, "token-1").getFriends().execute();
                fail("an unreadable answer was accepted");
            } catch (ParseException expected) {
                assertEquals("token-1", sent.get().getFirst("auth"));
            }
        } finally {
            // Stopped with no delay in finally, so the port is released even when an assertion
            // fails.
            notJson.stop(0);
        }
    }

    @Test
    public void aMissingOrRefusedTokenFailsWithServerException() throws Exception {
        // A fresh sign-up gets a successful, empty friends list, which shows the failures below
        // come from the token alone.
        DigitsVerifyResponse signUp = TestBackend.signUp("+15550100", "Ann Lee");
        assertEquals(BaseResponse.STATUS_CODE_OK, signUp.statusCode);
        Response<ApiResponse<Friends>> friends = RetrofitClient.createService(context, ApiService.class, signUp.token).getFriends().execute();
        assertTrue(friends.isSuccessful());
        assertTrue(friends.body().Data.friends.isEmpty());

        // Both no token and a token the server does not know must end in onFailure with
        // ServerException; if not, the assert message shows what arrived.
        for (String token : new String[]{null, "unknown-token"}) {
            AtomicReference<Throwable> failure = new AtomicReference<>();
            RetrofitClient.createService(context, ApiService.class, token, new PausableHandler(Looper.getMainLooper()))
                    .getFriends().enqueue(TestCallbacks.failureInto(failure));
            Throwable t = TestBackend.await(failure);
            assertTrue(String.valueOf(t), t instanceof ServerException);
        }
    }

    @Test
    public void callbacksRunThroughThePausableHandlerOrTheThreadExecutor() throws Exception {
        String token = TestBackend.signUp("+15550101", "Bo Ray").token;
        Thread mainThread = Looper.getMainLooper().getThread();

        // Set when the handler queues a callback, which shows the answer arrived while the handler
        // was paused.
        final AtomicBoolean queued = new AtomicBoolean();
        PausableHandler handler = new PausableHandler(Looper.getMainLooper()) {
            @Override
            public void postWhenResumed(Runnable runnable) {
                super.postWhenResumed(runnable);
                queued.set(true);
            }
        };
        // Paused before the call, so the callback has to wait in the handler's queue.
        handler.pause();
        AtomicReference<Thread> thread = new AtomicReference<>();
        RetrofitClient.createService(context, ApiService.class, token, handler).getFriends().enqueue(TestCallbacks.threadInto(thread));
        // Polls every 10 ms for up to 20 seconds for the answer to be queued; the assert below
        // fails if it never is.
        long end = System.currentTimeMillis() + 20000;
        while (!queued.get() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // Running everything on the main looper must still not deliver the queued callback while
        // the handler is paused.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(queued.get());
        assertNull(thread.get());
        // Resuming releases the callback, which must then run on the main thread.
        handler.resume();
        assertSame(mainThread, TestBackend.await(thread));

        thread.set(null);
        // Without a handler or executor the callback must still land on the main thread.
        RetrofitClient.createService(context, ApiService.class, token).getFriends().enqueue(TestCallbacks.threadInto(thread));
        assertSame(mainThread, TestBackend.await(thread));

        thread.set(null);
        // With a ThreadExecutor the callback must run on some thread other than the main one.
        RetrofitClient.createService(context, ApiService.class, token, null, new ThreadExecutor()).getFriends().enqueue(TestCallbacks.threadInto(thread));
        Thread callbackThread = TestBackend.await(thread);
        assertNotNull(callbackThread);
        assertNotSame(mainThread, callbackThread);
    }

    private static class TestCallbacks {

        /**
         * Any answer that reaches onResponse, whatever its status, is stored as an AssertionError
         * carrying the code, so a test expecting a failure sees what arrived instead.
         */
        static <T> Callback<T> failureInto(final AtomicReference<Throwable> failure) {
            return new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, Response<T> response) {
                    failure.set(new AssertionError("answered HTTP " + response.code()));
                }

                @Override
                public void onFailure(Call<T> call, Throwable t) {
                    failure.set(t);
                }
            };
        }

        /**
         * Records the thread a successful answer was delivered on.
         */
        static <T> Callback<T> threadInto(final AtomicReference<Thread> thread) {
            return new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, Response<T> response) {
                    // A failed call or error status leaves the reference as it was.
                    if (response.isSuccessful())
                        thread.set(Thread.currentThread());
                }

                @Override
                public void onFailure(Call<T> call, Throwable t) {
                }
            };
        }
    }
}
