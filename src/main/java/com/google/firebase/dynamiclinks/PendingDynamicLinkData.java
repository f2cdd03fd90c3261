package com.google.firebase.dynamiclinks;

import android.os.Bundle;

import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.measurement.zzyd;

/**
 * Wraps zzyd. A null zzyd is allowed, and getExtras then falls back to an empty result.
 */
public class PendingDynamicLinkData {
    private final zzyd data;

    @VisibleForTesting
    public PendingDynamicLinkData(zzyd dynamicLinkData) {
        if (dynamicLinkData == null) {
            this.data = null;
        } else {
            // A click timestamp of 0 counts as unset and is replaced with the current time. This
            // changes the passed-in object itself.
            if (dynamicLinkData.getClickTimestamp() == 0L) {
                dynamicLinkData.zzam(DefaultClock.getInstance().currentTimeMillis());
            }

            this.data = dynamicLinkData;
        }

    }

    public final Bundle getExtras() {
        // Callers never get null here: with no data they get a new empty Bundle.
        return this.data == null ? new Bundle() : this.data.zztc();
    }
}
