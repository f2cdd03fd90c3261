package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.internal.measurement.zzyi;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;

public abstract class FirebaseDynamicLinks {
    private static WeakReference<FirebaseDynamicLinks> instance;

    /**
     * The instance is held only weakly. Once no caller keeps it, the next call builds a new zzyi
     * from the default app's context. The method is synchronized so concurrent callers get the
     * same live instance.
     */
    public static synchronized FirebaseDynamicLinks getInstance() {
        FirebaseDynamicLinks dynamicLinks;
        if (instance == null) {
            dynamicLinks = null;
        } else {
            dynamicLinks = instance.get();
        }
        if (dynamicLinks == null) {
            dynamicLinks = new zzyi(FirebaseApp.getInstance().getApplicationContext());
            instance = new WeakReference(dynamicLinks);
        }
        return dynamicLinks;
    }

    public abstract DynamicLink.Builder createDynamicLink();

    public abstract Task<PendingDynamicLinkData> getDynamicLink(@NonNull Intent intent);

    public abstract Task<PendingDynamicLinkData> getDynamicLink(@NonNull Uri uri);
}
