// Stand-in for the Google Mobile Ads SDK's MobileAds (com.google.android.gms:play-services-ads): ads service, shows no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * This is empty here, so the application ID is ignored.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
