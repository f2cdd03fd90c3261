/*
 * Job that, once READ_CONTACTS is granted, registers a ContactsObserver on the contacts vCard URI
 * so that contact changes lead to sync requests. The observer is unregistered when the service is
 * destroyed. onStartJob always returns false, telling the dispatcher that no work is still
 * running, so the observer lasts only as long as this service instance.
 */
package com.dortazo.app.services;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class SyncContactsJobService extends JobService
{
    /**
     * The handler is created on the thread that constructs the service, and the observer's
     * onChange calls are delivered through it.
     */
    private Handler handler = new Handler();
    private ContactsObserver contactObserver;

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.d("Job", "Syncing contacts");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null)
        {
            return false;
        }

        // Building the observer may request a sync at once when the preferences show contacts not
        // yet synced to the server.
        contactObserver = new ContactsObserver(handler, getBaseContext());
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_VCARD_URI, false, contactObserver);

        return false;
    }

    @Override
    public void onDestroy()
    {
        // Unregister the content observer.
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null && contactObserver != null)
        {
            contentResolver.unregisterContentObserver(contactObserver);
        }

        super.onDestroy();
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }
}
