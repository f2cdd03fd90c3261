package com.dortazo.app;

import android.Manifest;

import com.facebook.FacebookSdk;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's stand-in for the install: a device grants the manifest's normal permissions (INTERNET, which the
 * phone-login SDK checks at start) before the application starts; Robolectric grants none of itself. Nor does it
 * start the manifest's providers: the social-login SDK's FacebookInitProvider initializes that SDK on a device.
 */
public class TestNApplication extends NApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }
}
