/*
 * Reacts to call broadcasts: a phone-state change counts as incoming and any other action as
 * outgoing. Once the user's search settings, sign-in and overlay permission pass, it parses the
 * number and replaces any open overlay with a new CallerInfoOverlay. It then starts CallerLookup,
 * whose listener fills the overlay with matches or an error. The static overlay field lets the
 * idle broadcast at call end hide the window shown earlier.
 */
package com.dortazo.app.callerInformation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.models.Match;
import com.dortazo.app.sync.SaveMatchTask;

import java.util.List;

/**
 * Looks up the other party of an incoming or outgoing call, as the caller-ID settings allow, and
 * shows it in the caller info overlay until the call ends.
 */
public class CallStateReceiver extends BroadcastReceiver {

    /**
     * Static so it outlives this receiver object; it holds the latest window shown and is replaced
     * on each lookup.
     */
    private static CallerInfoOverlay overlay;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences preferences = new AppPreferences(context);
        boolean incoming = TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction());
        String number;
        if (incoming) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Hiding on idle comes before the settings checks, so an overlay still closes if
            // caller search is switched off mid-call.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && overlay != null) {
                overlay.hide();
            }
            // Only the ringing state goes on, and only when incoming search is set to always.
            if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                    || preferences.getSearchIncomingCallSettings() != R.id.incomingAlwaysSearch) {
                return;
            }
            number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        } else {
            if (preferences.getSearchOutgoingCallSettings() != R.id.outGoingAlwaysSearch) {
                return;
            }
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }

        if (!preferences.isEnableCallSearching() || !AuthHelper.hasAuthToken(context)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context))) {
            return;
        }
        Phonenumber.PhoneNumber phoneNumber = ContactUtils.parseNumberWithDialCode(context, number);
        if (phoneNumber == null) {
            return;
        }

        // Closes the previous window first, so this field tracks at most one open overlay.
        if (overlay != null) {
            overlay.hide();
        }
        final CallerInfoOverlay window = new CallerInfoOverlay(context.getApplicationContext(), phoneNumber, incoming);
        overlay = window;
        window.show();

        CallerLookup.lookup(context.getApplicationContext(), 0, phoneNumber, new SearchListener() {
            // Set by the first result, so a later error doesn't overwrite the matches.
            private boolean found;

            @Override
            public void onResult(Context context, Phonenumber.PhoneNumber number, List<Match> matches, boolean fromCache) {
                // Only fresh results go to SaveMatchTask; cached ones are not saved again.
                if (!fromCache) {
                    new SaveMatchTask(context, number, matches).execute();
                }
                window.setMatches(matches);
                found = true;
            }

            @Override
            public void onError(Context context, String message) {
                if (!found) {
                    window.showError(message, "");
                }
            }
        });
    }
}
