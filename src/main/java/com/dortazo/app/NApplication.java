package com.dortazo.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.Log;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.facebook.accountkit.AccountKit;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.models.UserProfile;

public class NApplication extends Application implements AccountKit.InitializeCallback {

    private FirebaseAnalytics analytics;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept static so code without a Context of its own can reach the application context.
        appContext = this.getApplicationContext();
        AccountKit.initialize(this, this);
        Log.d("AppStarted", "The app has been initiated");
        Fabric.with(this, new Crashlytics());

        UserProfile user = AuthHelper.getCurrentUser(this);
        // The Crashlytics user id is set only if someone is already signed in when the process
        // starts.
        if (user != null) {
            Crashlytics.setUserIdentifier(String.valueOf(user.id));
        }

        // Lets file:// URIs be shared on Android N and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The method is looked up reflectively because it is not in the public SDK. Any
                // failure is only printed, and startup continues.
                java.lang.reflect.Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate or any class from a secondary dex is
        // used.
        MultiDex.install(this);
    }

    @Override
    public void onInitialized() {

    }

    /**
     * Created on first call under the lock. User id and properties are set only then, so a sign-in
     * after the first call is not recorded here.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
            UserProfile currentUser = AuthHelper.getCurrentUser(this);
            if (currentUser != null) {
                analytics.setUserId(String.valueOf(currentUser.id));
                analytics.setUserProperty("name", currentUser.name);
                // The dial code and the number are joined as text, e.g. dialCode 1 and number
                // 5550100 give "15550100".
                analytics.setUserProperty("number", String.valueOf(currentUser.dialCode) + String.valueOf(currentUser.number));
            }
        }

        return analytics;
    }

}
