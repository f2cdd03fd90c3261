package com.dortazo.app.services;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.MainActivity;
import com.dortazo.app.callerInformation.CallerInfoOverlay;
import com.dortazo.app.callerInformation.CallerLookup;
import com.dortazo.app.callerInformation.SearchListener;
import com.dortazo.app.database.notifications.StatusCodes;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.models.Match;
import com.dortazo.app.sync.SaveMatchTask;

import java.util.List;

/**
 * Listens to the clipboard and shows the caller info overlay with lookup results when a phone
 * number is copied.
 */
public class CopiedNumbersJobService extends JobService implements ClipboardManager.OnPrimaryClipChangedListener, SearchListener
{
    private boolean lookupDone = false;
    private boolean overlayAllowed = false;
    private CallerInfoOverlay callerInfoWindow;
    private ClipboardManager clipboardManager;
    private Phonenumber.PhoneNumber phoneNumber;

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.d("Job", "Copied numbers");

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null)
        {
            clipboardManager.addPrimaryClipChangedListener(this);
        }

        // Returning false ends the job at once; the clipboard listener added above stays
        // registered on this service instance.
        return false;
    }

    /**
     * Gets called whenever a number is copied to the device clipboard.
     */
    @Override
    public void onPrimaryClipChanged()
    {
        // Below API 23 overlays need no runtime grant. The version check short-circuits first, so
        // canDrawOverlays, which exists only from API 23, is never called on older devices.
        overlayAllowed = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(this));
        if (!overlayAllowed)
        {
            return;
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() == 0)
        {
            return;
        }

        // Only the first clip item is examined.
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null || item.getText() == null)
        {
            return;
        }

        // Extract the text from the item.
        String text = item.getText().toString();
        if (text.length() == 0)
        {
            return;
        }

        AppPreferences preferences = new AppPreferences(this);

        // If we already searched for this item, return.
        String lastCopiedText = preferences.getLastClipboardString();
        // Copying the same text again is ignored, so one number is not looked up twice in a row.
        if (lastCopiedText != null && lastCopiedText.equals(text))
        {
            return;
        }

        // If the user is not authenticated, return.
        String authToken = preferences.getToken();
        if (authToken == null || authToken.length() == 0)
        {
            return;
        }

        this.phoneNumber = ContactUtils.parsePhoneNumber(this, text);
        if (this.phoneNumber == null)
        {
            return;
        }

        // If this feature is disabled or the app is visible, return.
        if (!preferences.isEnableCallSearchingCopiedNumbers() || MainActivity.isVisible)
        {
            return;
        }

        // Stored only after every check passed, so text that was rejected does not block a later
        // copy of the same text.
        preferences.setLastClipboardString(text);

        // An overlay that is still showing is reused; otherwise a new one is built for this
        // number.
        if (callerInfoWindow == null || !callerInfoWindow.isShowing())
        {
            callerInfoWindow = new CallerInfoOverlay(this, this.phoneNumber, false);
        }
        callerInfoWindow.show();

        // Reset before searching so the first result for this number gets saved.
        lookupDone = false;

        CallerLookup.lookup(this, StatusCodes.matched, this.phoneNumber, this);
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }

    /**
     * Gets called when the lookup is done and shows the list of matches.
     */
    @Override
    public void onResult(Context context, Phonenumber.PhoneNumber phoneNumber, List<Match> matches, boolean fromCache)
    {
        // Matches are saved only for the first result, and only if it is not from the cache;
        // later callbacks just refresh the overlay.
        if (!fromCache && !lookupDone)
        {
            SaveMatchTask saveMatchTask = new SaveMatchTask(context, phoneNumber, matches);
            saveMatchTask.execute();
        }

        callerInfoWindow.setMatches(matches);
        if (overlayAllowed)
        {
            if (callerInfoWindow.isShowing())
            {
                // The overlay hides itself 5000 ms after results arrive.
                callerInfoWindow.hideAfter(5000);
            }
        }

        lookupDone = true;
    }

    /**
     * Gets called when the lookup fails and shows the error in the overlay.
     */
    @Override
    public void onError(Context context, String errorMessage)
    {
        if (overlayAllowed)
        {
            // An error is not shown once results have already been displayed.
            if (callerInfoWindow.isShowing() && !lookupDone)
            {
                callerInfoWindow.showError(errorMessage, "");
            }
        }
    }
}
