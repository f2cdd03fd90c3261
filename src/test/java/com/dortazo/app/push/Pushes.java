/*
 * Helpers that drive GsmListenerService with push data built in the test, then read back the
 * notifications and fragments that result. push hands one data message to a freshly created
 * service and drains the main looper, so posted work runs before assertions. event builds the JSON
 * content string for a notification push; shown, intentOf and text read what the notification
 * manager shadow holds.
 */
package com.dortazo.app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.gcm.GsmListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as the messaging service receives them.
 */
class Pushes {

    /**
     * Static, so it is shared by every test in the JVM; it starts at load time and only grows, so
     * event dates are strictly increasing.
     */
    private static long date = System.currentTimeMillis();

    static void push(String command, String content) {
        Map<String, String> data = new HashMap<>();
        // A null entry is left out of the message.
        if (command != null)
            data.put("command", command);
        if (content != null)
            data.put("content", content);
        // A new service is built for each message, so no service state carries over from one push
        // to the next.
        Robolectric.buildService(GsmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A NOTIFICATION payload; each one a second newer than the one before.
     */
    static String event(int type, String name, long userId, String parameters) {
        date += 1000;
        // names holds one quoted name, or is an empty array when name is null; parameters is
        // inserted raw, so callers pass JSON text. Example: with date at 1000, event(3, "A", 7,
        // "{}") gives names ["A"], type 3, date 2000, userId 7 and parameters {}.
        return "{\"names\":[" + (name == null ? "" : "\"" + name + "\"") + "],\"others\":0,\"type\":" + type
                + ",\"date\":" + date + ",\"userId\":" + userId + ",\"parameters\":" + parameters + "}";
    }

    static Notification shown(int id) {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static Intent intentOf(Notification n) {
        // Reads the intent saved in the notification's PendingIntent without firing it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into the string "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static Fragment top(MainActivity activity) {
        // Drains pending fragment transactions first, so the fragment returned reflects the latest
        // navigation.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }
}
