/*
 * Runs before NApplication's own startup and resets the state that would otherwise carry over
 * between Robolectric tests in one JVM. It closes and drops the LocalDataStore database, clears
 * the LocalDataStore and DatabaseHelper instances, clears MainActivity's static fields and the
 * active chat listeners, and grants the normal permissions. It then attaches the Facebook init
 * provider and clears the current access token. super.onCreate comes last, so the app starts
 * against this fresh state.
 */
package com.dortazo.app;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;

import com.dortazo.app.database.DatabaseHelper;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.gcm.ChatListenerRegistry;

import com.facebook.AccessToken;
import com.facebook.internal.FacebookInitProvider;

import org.robolectric.util.ReflectionHelpers;

import com.facebook.FacebookSdk;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's stand-in for the install: a device grants the manifest's normal permissions (INTERNET, which the
 * phone-login SDK checks at start) before the application starts; Robolectric grants none of itself. It also
 * creates the Facebook SDK's init provider, as a device does with the manifest's providers before onCreate. Each
 * test is a fresh install: the app's static singletons from the test before are dropped.
 */
public class TestNApplication extends NApplication {

    @Override
    public void onCreate() {
        SQLiteDatabase database = ReflectionHelpers.getStaticField(LocalDataStore.class, "database");
        if (database != null) {
            // Closed before its field is nulled, or the handle would stay open with nothing left
            // to close it.
            database.close();
        }
        ReflectionHelpers.setStaticField(LocalDataStore.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalDataStore.class, "database", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        MainActivity.instance = null;
        MainActivity.isVisible = false;
        ChatListenerRegistry.getActiveListeners().clear();
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        ProviderInfo facebookInit = new ProviderInfo();
        facebookInit.authority = getPackageName() + ".FacebookInitProvider";
        // attachInfo calls the provider's onCreate, which runs the SDK's start-up before the
        // application's onCreate, as on a device.
        new FacebookInitProvider().attachInfo(this, facebookInit);
        // Cleared so that a token restored by the SDK can't make a test start logged in through
        // Facebook.
        AccessToken.setCurrentAccessToken(null);
        super.onCreate();
    }
}
