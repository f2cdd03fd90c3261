/*
 * Service whose binder comes from a single SyncAdapter kept in a static field and shared by all
 * instances.
 */
package com.dortazo.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dortazo.app.adapters.SyncAdapter;

public class SyncService extends Service
{
    private static SyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    @Override
    public void onCreate()
    {
        // The lock and null check mean only the first onCreate builds the adapter, using the
        // application context.
        synchronized (syncLock)
        {
            if (syncAdapter == null)
            {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }
}
