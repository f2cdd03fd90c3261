package com.dortazo.app.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.dortazo.app.helpers.AppPreferences;

/**
 * Observes the default contacts provider of the user and
 * requests a sync from the local sync adapter when contacts change.
 */
public class ContactsObserver extends ContentObserver
{
    private Context context;
    /**
     * Starts at 0, so the first onChange always requests a sync.
     */
    private long lastSyncTime;
    /**
     * Stays null when no account of this type exists.
     */
    private Account account;

    private AppPreferences preferences;

    public ContactsObserver(Handler handler, Context context)
    {
        super(handler);
        this.context = context;

        preferences = new AppPreferences(context);

        // Get an instance of the Android account manager
        AccountManager accountManager = (AccountManager) this.context.getSystemService(Context.ACCOUNT_SERVICE);

        // Get all accounts of the app's type.
        Account[] accounts = accountManager.getAccountsByType("dortazo.com");
        // Without an account the constructor stops here and no initial sync is requested.
        if (accounts == null || accounts.length == 0)
        {
            return;
        }

        // Get the first account.
        account = accounts[0];

        // If we have not synced the vCards or if we have vCards that are waiting to be synced,
        // request a sync from the local sync adapter.
        boolean allParsedVcardsSaved = preferences.isServerSyncedContacts();
        String parsedVcards = preferences.getServerUnsyncedContacts();
        // A sync is requested when the vCards were never all saved or parsed vCards are still
        // queued.
        if (!allParsedVcardsSaved || (parsedVcards != null && parsedVcards.length() > 0))
        {
            Bundle settingsBundle = new Bundle();
            // Expedited and manual flags ask the sync manager to run now, ignoring the user's sync
            // settings and backoff.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(
                    account,
                    "com.dortazo.app.provider",
                    settingsBundle);

        }
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);

        // To avoid triggering too many sync calls, set a certain interval between syncs.
        if (lastSyncTime + 10000 < System.currentTimeMillis())
        {
            // At most one request per 10000 ms. Changes inside the window are dropped, not
            // deferred: after a sync at 0 s, changes at 4 s and 9 s are skipped and one at 11 s
            // triggers a sync.
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(
                    account,
                    "com.dortazo.app.provider",
                    settingsBundle);

            // The window starts once the request has been made.
            lastSyncTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
        // Only calls super, whose default forwards to onChange(boolean), so the throttle applies
        // here too.
        super.onChange(selfChange, uri);
    }
}
