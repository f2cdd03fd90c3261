package com.dortazo.app.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.models.Match;

import java.util.List;

/**
 * Stores the matches found for a looked-up number in the local match cache, under the number's
 * dial code and national number and stamped with the current time.
 */
public class SaveMatchTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Phonenumber.PhoneNumber phoneNumber;
    private List<Match> matches;

    public SaveMatchTask(Context context, Phonenumber.PhoneNumber phoneNumber, List<Match> matches) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.matches = matches;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LocalDataStore store = LocalDataStore.getInstance(context);
        for (Match match : matches) {
            store.insertMatchDetails(match.name, match.secondaryName, match.job, phoneNumber.getCountryCode(),
                    phoneNumber.getNationalNumber(), match.email, match.imageUrl, match.userId,
                    System.currentTimeMillis());
        }
        return null;
    }
}
