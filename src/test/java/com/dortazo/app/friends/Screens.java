/*
 * Static helpers for the friends tests: they call the backend directly as a chosen user, reach
 * MainActivity screens through the drawer, an intent or the content container, and read
 * RecyclerView rows. Helpers that trigger UI work idle the main looper afterwards so fragment
 * transactions and posted tasks have run before the caller looks at the screen. row and reuse poll
 * with TestBackend.waitFor instead, because lists fill asynchronously.
 */
package com.dortazo.app.friends;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static com.dortazo.app.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the friends and blocking tests share: waiting on the screen, acting as a user, reaching screens.
 */
class Screens {

    /**
     * Builds an ApiService that sends the given token and no extra headers, delivering callbacks
     * through a ThreadExecutor; the helpers below use execute, which blocks until the server
     * answers.
     */
    static ApiService as(String token) {
        return RetrofitClient.createService(RuntimeEnvironment.getApplication(), ApiService.class, token, null, new ThreadExecutor());
    }

    /**
     * The other user sends a request to me, then me fetches its requests and passes the first
     * one's id to updateRequest with 1, so this relies on that request being the first returned.
     */
    static void befriend(DigitsVerifyResponse me, DigitsVerifyResponse other) throws IOException {
        as(other.token).sendRequest(0, me.user.id).execute();
        as(me.token).updateRequest(as(me.token).getRequests(0, 1).execute().body().Data.requests.get(0).id, 1).execute();
    }

    /**
     * The user sets a profile photo (a 64x64 PNG) on the stand-in.
     */
    static void givePhoto(DigitsVerifyResponse user) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64 by 64 bitmap encoded as PNG at quality 100 gives a valid image body.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MediaType text = MediaType.parse("text/plain");
        // The user's id and userCode go as text parts and the image as the last part; Retrofit
        // leaves the six null parts out of the request.
        as(user.token).updateUser(RequestBody.create(text, String.valueOf(user.user.id)), RequestBody.create(text, user.userCode),
                null, null, null, null, null, null, RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).execute();
    }

    /**
     * The fragment currently in the main content container, which drawer items and forwarded
     * intents replace.
     */
    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    static MainActivity openProfile(long userId) {
        // The forwardAction and userId extras ask MainActivity to open that user's profile at
        // start; idling makes sure the forward has happened before the activity is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("forwardAction", "UserProfile").putExtra("userId", userId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void waitForTitle(Fragment profile, String title) throws InterruptedException {
        // Polls until the collapsing toolbar's title equals title; String.valueOf turns a title
        // not yet set into the text null, so the poll keeps waiting instead of throwing.
        waitFor(() -> title.equals(String.valueOf(((CollapsingToolbarLayout) profile.getView().findViewById(R.id.collapsing_toolbar)).getTitle())));
    }

    /**
     * Acts as a tap on the drawer item with this menu id, then idles so the resulting fragment
     * change is committed.
     */
    static void drawer(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int position) throws InterruptedException {
        // A holder exists only once the list has laid the row out, so this waits instead of
        // reading at once.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Binds the row now showing position from to position to, as the list does when it reuses a row.
     */
    @SuppressWarnings("unchecked")
    static View reuse(RecyclerView list, int from, int to) throws InterruptedException {
        // Called only for its wait, so the holder for from exists.
        row(list, from);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(from);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, to);
        return holder.itemView;
    }

    static void confirm() {
        // Clicks the positive button of the latest AlertDialog and runs what that posts on the
        // main thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
