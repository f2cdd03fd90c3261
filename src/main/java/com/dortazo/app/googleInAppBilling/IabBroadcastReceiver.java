/*
 * Calls the listener's onBroadcastReceived for any broadcast, ignoring the context and intent.
 */
package com.dortazo.app.googleInAppBilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that notifies its listener when a broadcast arrives
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface Listener {
        void onBroadcastReceived();
    }

    /**
     * Set only by the constructor and may be null, in which case onReceive does nothing.
     */
    private Listener listener;

    public IabBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (this.listener != null) {
            this.listener.onBroadcastReceived();
        }
    }
}
