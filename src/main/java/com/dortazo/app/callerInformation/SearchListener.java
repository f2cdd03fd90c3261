/*
 * Callback contract for a number lookup: onResult delivers the matches for a parsed number, and
 * onError delivers a message; both receive a Context.
 */
package com.dortazo.app.callerInformation;

import android.content.Context;

import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.models.Match;

import java.util.List;

/**
 * Receives CallerLookup results on the main thread. fromCache is true for the cached result,
 * which is not saved again.
 */
public interface SearchListener {
    void onResult(Context context, Phonenumber.PhoneNumber number, List<Match> matches, boolean fromCache);

    void onError(Context context, String message);
}
