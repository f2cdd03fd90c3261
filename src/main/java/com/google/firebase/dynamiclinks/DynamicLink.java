package com.google.firebase.dynamiclinks;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzyi;
import com.google.firebase.FirebaseApp;

public final class DynamicLink {
    public static final class Builder {
        private final Bundle parameters;
        private final Bundle bundle;
        private final zzyi dynamicLinkClient;

        public Builder(zzyi dynamicLinkImpl) {
            this.dynamicLinkClient = dynamicLinkImpl;
            this.bundle = new Bundle();
            // "apiKey" is added only when FirebaseApp.getInstance() returns non-null. Otherwise
            // the bundle has no such key.
            if (FirebaseApp.getInstance() != null) {
                this.bundle.putString("apiKey", FirebaseApp.getInstance().getOptions().getApiKey());
            }
            this.parameters = new Bundle();
            // The nested "parameters" bundle is put under the "parameters" key of bundle when the
            // builder is constructed, before any parameter is written.
            this.bundle.putBundle("parameters", this.parameters);
        }
    }
}
