// Stand-in for Firebase Cloud Messaging's receiving service (com.google.firebase:firebase-messaging).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * A start with the action com.google.firebase.MESSAGING_EVENT delivers the intent's string extras as
 * one data message to onMessageReceived on a worker thread.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * This stub never calls this method or onNewToken, while Firebase calls them on a failed
     * upstream send and on a new token.
     */
    public void onSendError(String msgId, Exception exception) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !"com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Every extra goes into the data map, and any extra that is not a string maps to
                // null.
                data.put(key, extras.getString(key));
            }
        }
        final RemoteMessage message = new RemoteMessage.Builder("").setData(data).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(message);
                stopSelfResult(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
