/*
 * Turns one incoming push event into local side effects. handleMessage stores the event through
 * LocalDataStore, reports its type to the server, hands a Notification copy to every registered
 * MatchListener, then branches on the numeric type to post a system notification or show an in-app
 * dialog. Types 1, 2, 3, 4, 8 and 9 each map to a private show method. That method builds a
 * big-text style and calls the injected NotificationHelper with its own fixed id (101 to 106) and
 * group key. Any other type is stored, reported and passed to listeners but shows nothing, and
 * some types also write flags into AppPreferences.
 */
package com.dortazo.app.gcm.handlers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.callbacks.MatchListener;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.database.notifications.Notification;
import com.dortazo.app.gcm.ChatListenerRegistry;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.NotificationHelper;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.models.ContactEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushNotifier {
    /**
     * Source of string resources, bitmaps, the data store, preferences and the auth token; every
     * method here reads it.
     */
    private Context context;
    /**
     * Builds each tap intent and posts each notification; nothing here calls the Android
     * notification manager directly.
     */
    private NotificationHelper notificationBuilder;
    /**
     * One array is passed to all six show calls, so changing it changes vibration for every
     * notification kind this class posts.
     */
    private static final long[] vibrationPattern = new long[]{50, 0, 50};

    public PushNotifier(Context context, NotificationHelper notificationBuilder) {
        this.context = context;
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * The switch runs after the listener loop, so listeners see the event before any notification
     * or dialog appears. Null event.parameters is tolerated in every branch, but types 3 and 4
     * then stop without showing anything.
     */
    public void handleMessage(ContactEvent event, Map<String, String> rawParameters) {

        Notification localNotification = null;

        LocalDataStore localDataStore = LocalDataStore.getInstance(context);

        // The row is written first so its returned id can be copied into the Notification handed
        // to listeners; names arrive as an array and are stored as a List, or null when absent.
        long id = localDataStore.insertNotification(event.type, event.date, event.userId, event.names != null ? Arrays.asList(event.names) : null, event.others, event.parameters, true);

        // Null or empty means no screen is listening, and the in-memory Notification is never
        // built.
        List<MatchListener> activeListeners = ChatListenerRegistry.getActiveListeners();

        // Sent for every type, including ones the switch ignores, and enqueued asynchronously so
        // handling continues without waiting for the server.
        reportReceived(event.type);

        if (activeListeners != null && activeListeners.size() > 0) {
            // Built once and shared by all listeners, so a listener that mutates it changes what
            // later listeners receive.
            localNotification = new Notification(context);
            localNotification.id = id;
            localNotification.type = event.type;
            localNotification.timestamp = event.date;
            localNotification.userId = event.userId;
            // Listeners get names as one comma-joined string, e.g. ["A","B"] becomes "A,B", while
            // the system notifications use ContactUtils.joinNames with the others count instead.
            localNotification.names = event.names != null ? org.apache.commons.lang3.StringUtils.join(Arrays.asList(event.names), ",") : null;
            localNotification.count = event.others;
            localNotification.data = event.parameters;

            for (MatchListener listener : activeListeners) {
                // Null entries in the registry list are skipped rather than ending the loop.
                if (listener != null) {
                    listener.onMatchFound(localNotification);
                }
            }
        }

        // Types without a case, such as 5, 6 or 7, produce no visible output.
        switch (event.type) {
            case 1:
                String requestImage = "";
                // A missing image key leaves an empty string, which is still passed on as the
                // image URL.
                if (event.parameters != null && event.parameters.containsKey("image")) {
                    requestImage = event.parameters.get("image");
                }
                this.showContactRequest(event.type, ContactUtils.joinNames(this.context, event.names, event.others), requestImage);
                break;
            case 2:
                String image = "";
                if (event.parameters != null && event.parameters.containsKey("image")) {
                    image = event.parameters.get("image");
                }
                this.showContactRequestApproved(event.type, event.userId, ContactUtils.joinNames(this.context, event.names, event.others), image);
                break;
            case 3:

                String updateMessage = "";
                String updateUrl = "";
                boolean updateIsMandatory = false;

                // Without parameters there is no text or URL, so the branch exits before setting
                // the must-update flag or showing anything.
                if (event.parameters == null) {
                    break;
                }

                if (event.parameters.containsKey("text")) {
                    updateMessage = event.parameters.get("text");
                }

                if (event.parameters.containsKey("updateUrl")) {
                    updateUrl = event.parameters.get("updateUrl");
                }

                if (event.parameters.containsKey("isMandatory")) {
                    // Boolean.valueOf is true only for "true" in any letter case; "1", "yes" or a
                    // missing key all leave the update optional.
                    updateIsMandatory = Boolean.valueOf(event.parameters.get("isMandatory"));
                }
                // A mandatory update brings up the forced-update screen at the next start.
                if (updateIsMandatory) {
                    new AppPreferences(context).setMustUpdate(true);
                }

                this.showUpdateNotification(updateMessage, updateUrl, updateIsMandatory);
                break;
            case 4:

                if (event.parameters == null) {
                    break;
                }

                String title = event.parameters.containsKey("title") ? event.parameters.get("title") : "";
                String message = event.parameters.containsKey("message") ? event.parameters.get("message") : "";

                // Missing keys become empty strings, so a payload with only "message" posts a
                // notification with an empty title.
                this.showGeneralMessage(event.type, title, message);
                break;
            case 8:
                // Unlike the other image branches this defaults to null, so the helper receives
                // null rather than "" when no image is sent.
                String joinedImage = null;
                if (event.parameters != null && event.parameters.size() > 0) {
                    if (event.parameters.containsKey("image")) {
                        joinedImage = event.parameters.get("image");
                    }
                }
                this.showUserJoined(event.type, event.userId, ContactUtils.joinNames(this.context, event.names, event.others), joinedImage);
                AppPreferences appPreferences = new AppPreferences(context);
                // Stores true in the same flag isDortazoFriendsUpdate reads, on every type 8 push.
                appPreferences.setDortazoFriendsUpdate(true);
                break;
            case 9:
                String matchImage = "";
                if (event.parameters != null && event.parameters.containsKey("image")) {
                    matchImage = event.parameters.get("image");
                }
                // The count is the length of names, not event.others, and it only chooses between
                // the singular and plural strings in showSearchMatches.
                this.showSearchMatches(event.type, event.userId, event.names != null ? event.names.length : 0, ContactUtils.joinNames(this.context, event.names, event.others), matchImage);

                break;
        }

    }

    /**
     * Lets the expanded notification show the whole body; a null summaryText, as passed by
     * showGeneralMessage and showUserJoined, leaves the summary line empty.
     */
    private NotificationCompat.Style buildBigTextStyle(String bigTitle, String bigText, String summaryText) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(bigTitle);
        style.bigText(bigText);
        style.setSummaryText(summaryText);
        return style;
    }

    private void showUpdateNotification(final String text, final String updateUrl, final boolean mandatory) {

        ContactUtils.getVersionCode(this.context);

        // Both the static instance and its visibility flag must be set for the dialog path;
        // otherwise a notification is posted, even when the activity exists but is not visible.
        if (MainActivity.instance != null && MainActivity.isVisible) {

            // Dialog work must run on the main thread, so it is posted to the activity's UI thread
            // whatever thread delivered the push.
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The last argument is the inverse of mandatory, so a mandatory update passes
                    // false.
                    DialogUtils.showUpdateDialog(MainActivity.instance, text, updateUrl, !mandatory);
                }
            });

        } else {

            // A tap opens updateUrl through ACTION_VIEW; when the payload had no URL, an empty
            // string is parsed.
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(updateUrl));
            NotificationCompat.Style style = buildBigTextStyle(this.context.getString(R.string.app_name), text, this.context.getString(R.string.updateAvailable));

            this.notificationBuilder.showNotificationWithImage(103L, intent, this.context.getString(R.string.app_name), text, text, R.drawable.notification_icon, null, null, true, -1, null, vibrationPattern, "APP_UPDATE_GROUP_KEY", style);
        }
    }

    /**
     * type is the event type from handleMessage, not a request id.
     */
    private void showContactRequest(long type, String names, String imageUrl) {
        Intent intent = this.notificationBuilder.createRequestsIntent(type);
        // Decoded from resources on every call and passed along with imageUrl, which may be empty.
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.notification_large_icon_no_image);

        String title = this.context.getString(R.string.app_name);
        String message = String.format(this.context.getString(R.string.nContactRequest), names);
        String summaryText = this.context.getString(R.string.contactInfoRequest);
        NotificationCompat.Style style = buildBigTextStyle(title, message, summaryText);

        this.notificationBuilder.showNotificationWithImage(
                101L,
                intent,
                title,
                message,
                message,
                R.drawable.notification_icon,
                largeIconBitmap,
                imageUrl,
                true,
                -1,
                null,
                vibrationPattern,
                "CONTACT_INFO_GROUP_KEY",
                style
        );
    }

    private void showContactRequestApproved(long type, long userId, String names, String imageUrl) {
        // The intent is built from userId, whereas showContactRequest builds its intent from the
        // type alone.
        Intent intent = this.notificationBuilder.createProfileIntent(userId);
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.notification_large_icon_no_image);

        String title = this.context.getString(R.string.app_name);
        String message = String.format(this.context.getString(R.string.nContactRequestApproved), names);
        String summaryText = this.context.getString(R.string.requestApproved);
        NotificationCompat.Style style = buildBigTextStyle(title, message, summaryText);

        this.notificationBuilder.showNotificationWithImage(
                102L,
                intent,
                title,
                message,
                message,
                R.drawable.notification_icon,
                largeIconBitmap,
                imageUrl,
                true,
                -1,
                null,
                vibrationPattern,
                "CONTACT_INFO_REQUEST_APPROVED_GROUP_KEY",
                style
        );
    }

    private void showGeneralMessage(int type, String title, String message) {
        String defaultMessage = this.context.getString(R.string.app_name);

        // The expanded view is titled with the app name, while the collapsed notification uses the
        // payload title.
        NotificationCompat.Style style   = buildBigTextStyle(defaultMessage, message, null);

        Intent intent = this.notificationBuilder.createMessageIntent(1, title, message);

        // Uses showNotification, so unlike the other kinds no large icon or image URL is supplied.
        this.notificationBuilder.showNotification(
                104L,
                intent,
                title,
                message,
                R.drawable.notification_icon,
                null,
                true,
                -1,
                null,
                vibrationPattern,
                "GENERAL_MESSAGE_GROUP_KEY",
                style
        );
    }

    private void showUserJoined(long type, long userId, String names, String imageUrl) {
        // type is the event type from handleMessage.
        Intent intent = this.notificationBuilder.createUserJoinedIntent(type, userId);
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.notification_large_icon_no_image);

        String title = this.context.getString(R.string.app_name);
        String message = String.format(this.context.getString(R.string.nUserJoined), names);
        NotificationCompat.Style style = buildBigTextStyle(title, message, null);

        this.notificationBuilder.showNotificationWithImage(
                105L,
                intent,
                title,
                message,
                message,
                R.drawable.notification_icon,
                largeIconBitmap,
                imageUrl,
                true,
                -1,
                null,
                vibrationPattern,
                "USER_JOINED_GROUP_KEY",
                style
        );
    }

    private void showSearchMatches(long type, long userId, int count, String names, String imageUrl) {
        // type is the event type from handleMessage.
        Intent intent = this.notificationBuilder.createLetMeKnowIntent(type, userId);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.notification_large_icon_no_image);

        String title = this.context.getString(R.string.app_name);
        // With names of length 3 this selects nFoundMatchesFor; length 1, or null names giving 0,
        // selects nFoundMatchFor.
        String message = count > 1 ? String.format(this.context.getString(R.string.nFoundMatchesFor), names) : String.format(this.context.getString(R.string.nFoundMatchFor), names);
        String summaryText = this.context.getString(R.string.searchNotifications);
        NotificationCompat.Style style = buildBigTextStyle(title, message, summaryText);

        this.notificationBuilder.showNotificationWithImage(
                106L,
                intent,
                title,
                message,
                message,
                R.drawable.notification_icon,
                largeIconBitmap,
                imageUrl,
                true,
                -1,
                null,
                vibrationPattern,
                "LET_ME_KNOW_GROUP_KEY",
                style
        );
    }

    /**
     * Public, and called by handleMessage for every event. Each call builds a fresh service with
     * the stored auth token and enqueues updateNotifications(type), so it never blocks the caller.
     */
    public void reportReceived(int type) {

        String token = AuthHelper.getAuthToken(this.context);
        ApiService authService = RetrofitClient.createService(this.context, ApiService.class, token, null, new ThreadExecutor());

        Call<ApiResponse<BaseResponse>> call = authService.updateNotifications(type);
        call.enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {

            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {

            }
        });

    }

}
