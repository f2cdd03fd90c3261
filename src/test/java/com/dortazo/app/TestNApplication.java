package com.dortazo.app;

import android.Manifest;
import android.content.pm.ProviderInfo;

import com.facebook.internal.FacebookInitProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's stand-in for the install: a device grants the manifest's normal permissions (INTERNET, which the
 * phone-login SDK checks at start) before the application starts; Robolectric grants none of itself. It also
 * creates the Facebook SDK's init provider, as a device does with the manifest's providers before onCreate.
 */
public class TestNApplication extends NApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        ProviderInfo facebookInit = new ProviderInfo();
        facebookInit.authority = getPackageName() + ".FacebookInitProvider";
        new FacebookInitProvider().attachInfo(this, facebookInit);
        super.onCreate();
    }
}
