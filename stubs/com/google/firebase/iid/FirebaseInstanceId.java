// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): one push token, made on first use and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // The token lives in memory only, so each process gets a new one, while the real token
            // persists across restarts.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
