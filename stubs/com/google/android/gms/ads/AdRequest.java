// Stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms:play-services-ads).
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        // No ad is ever served, so test devices change nothing.
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
