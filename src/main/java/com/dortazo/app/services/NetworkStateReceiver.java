/*
 * Broadcast receiver that tells each registered StateListener whether the device has a network. It
 * reports true when the active network is connected or connecting, and false when the broadcast
 * flags no connectivity. Listeners sit in one static list shared by all receiver instances, so
 * registering through addListener and removeListener outlives any single receiver.
 */
package com.dortazo.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dortazo.app.callbacks.StateListener;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver
{
    private static List<StateListener> listeners = new ArrayList<>();

    public static void addListener(StateListener listener)
    {
        // The contains check keeps a listener from being added twice, so it is notified only once
        // per broadcast.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public static void removeListener(StateListener listener)
    {
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();

        // A broadcast without extras is ignored, and no listener is notified.
        if (extras != null)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
            {
                return;
            }

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // If there is no active network and the no-connectivity extra is absent or false,
            // neither branch runs and listeners hear nothing.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            {
                for (StateListener listener : listeners)
                {
                    if (listener != null)
                    {
                        listener.onStateChanged(true);
                    }
                }
            }
            else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE))
            {
                for (StateListener listener : listeners)
                {
                    if (listener != null)
                    {
                        listener.onStateChanged(false);
                    }
                }
            }
        }
    }
}
