/*
 * Runs a contact sync each time the Android sync framework calls onPerformSync. It starts a
 * ContactSyncThread and returns at once, without waiting for the sync to finish.
 */
package com.dortazo.app.adapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.dortazo.app.sync.ContactSyncThread;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private ContentResolver contentResolver;
    private ContactSyncThread syncThread;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }

    /*
    * Restarts the contact sync thread, interrupting one that is still running.
    */
    @Override
    public void onPerformSync(Account account, Bundle extras,
            String authority, ContentProviderClient provider, SyncResult syncResult) {


        // Only the latest thread is kept. interrupt only asks the old thread to stop, and the new
        // thread starts without waiting for the old one to end.
        if (syncThread != null && syncThread.isAlive()) {
             syncThread.interrupt();
        }
        syncThread = new ContactSyncThread(getContext());
        syncThread.start();
    }
}
