/*
 * Handles a push saying the account was logged out elsewhere. A payload with a non-empty name is
 * saved to preferences and the user's data is cleared. Then either the visible main activity is
 * reinitialized or a system notification is posted.
 */
package com.dortazo.app.gcm.handlers;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.NotificationHelper;
import com.dortazo.app.models.Named;

public class LogoutHandler {

    private Context context;
    private NotificationHelper notifier;

    public LogoutHandler(Context context, NotificationHelper notifier) {
        this.context = context;
        this.notifier = notifier;
    }

    public void handleLogout(Named named) {
        if (named == null || named.name == null || named.name.length() == 0)
            return;

        Log.d("LoggedOut", "Processing logged out remote message");

        AppPreferences preferences = new AppPreferences(context);
        preferences.setLoggedOutInfo(named);

        ContactUtils.clearUserData(context);

        // When the activity is visible, initialize runs and no notification is posted; otherwise
        // the notification is the only sign of the logout.
        if (MainActivity.instance != null && MainActivity.isVisible) {
            MainActivity.instance.initialize();
        }
        else {

            String shortMessage = context.getString(R.string.loggedOutDifferentDevice);
            NotificationCompat.Style style = buildLogoutStyle(context.getString(R.string.app_name), shortMessage, context.getString(R.string.loggedOut));

            // Passes a null intent and no image, with the fixed value 107 and a group key separate
            // from the chat one.
            notifier.showNotificationWithImage(107, null, context.getString(R.string.app_name), shortMessage,
                    shortMessage, R.drawable.notification_icon, null, null,
                    true, -1, null, null,
                    "LOGGED_OUT_GROUP_KEY", style);
        }
    }

    /**
     * Builds big-text style from the title, the expanded message and a summary line.
     */
    private NotificationCompat.Style buildLogoutStyle(String title, String message, String summary) {

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        bigTextStyle.setSummaryText(summary);
        return bigTextStyle;
    }
}
