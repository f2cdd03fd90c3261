/*
 * Resolves a parsed phone number to caller details in two stages. A local cache read runs
 * synchronously on the calling thread. Then, when the network is available, a server lookup runs
 * and its outcome is posted to the main thread. Both stages report through the same
 * SearchListener, so one lookup call can produce two onResult calls: the cached one flagged true
 * and the remote one flagged false. A single ThreadExecutor kept in a static field is reused for
 * every remote call.
 */
package com.dortazo.app.callerInformation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.R;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.MatchItem;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.exceptions.ParseException;
import com.dortazo.app.models.Match;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallerLookup {

    /**
     * Created on the first lookupRemote call, then shared by every later request built through
     * RetrofitClient.
     */
    private static ThreadExecutor client;

    /**
     * Returns silently for a null number. Any exception thrown while the stages run synchronously
     * is caught and printed, so it never reaches the caller. A throw from the cache read also
     * skips the remote stage.
     */
    public static void lookup(final Context context, int simSlot, final Phonenumber.PhoneNumber number, final SearchListener listener) {

        if (number == null) {
            return;
        }

        try {

            // Check cached
            lookupCached(context, number, listener);

            // Offline, the remote stage is skipped, leaving the cached result, if any, as the only
            // answer.
            if (ContactUtils.isNetworkAvailable(context)) {

                // Check remote
                lookupRemote(context, simSlot, number, false, listener);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports nothing when there is no stored row or the row is stale, so a miss and an expired
     * hit look the same to the listener.
     */
    public static void lookupCached(final Context context, final Phonenumber.PhoneNumber number, final SearchListener listener) {

        List<MatchItem> matches = LocalDataStore.getInstance(context).getMatchesByDialCodeAndNumber(number.getCountryCode(), number.getNationalNumber());

        if (matches != null && matches.size() > 0) {

            // Only the first stored row is consulted. The age check below is strict, so an entry
            // exactly 43200000 ms (12 × 60 × 60 × 1000) old already counts as expired.
            MatchItem cachedMatch = matches.get(0);

            // Cached entries are valid for 12 hours
            if ((System.currentTimeMillis() - cachedMatch.timestamp) < 43200000L) {

                // The cached row is rebuilt into a one-element Match list so the listener gets the
                // same shape as a remote result.
                final List<Match> tmpData = new ArrayList<>();

                Match tmpMatch = new Match();
                tmpMatch.name = cachedMatch.name;
                tmpMatch.secondaryName = cachedMatch.secondaryName;
                tmpMatch.job = cachedMatch.job;
                // The stored dial code and national number are joined back into international
                // form; for example, dial code 1 and number 5550100 give "+15550100".
                tmpMatch.number = "+" + cachedMatch.dialCode + cachedMatch.number;
                tmpMatch.email = cachedMatch.email;
                tmpMatch.imageUrl = cachedMatch.imageUrl;
                tmpMatch.userId = cachedMatch.userId;

                tmpData.add(tmpMatch);

                // Runs on the caller's thread before the remote request is even enqueued, so a
                // fresh cached answer always arrives first.
                listener.onResult(context, number, tmpData, true);
            }
        }
    }

    public static void lookupRemote(final Context context, int simSlot, final Phonenumber.PhoneNumber number, boolean isFromNotificationBar, final SearchListener listener) {

        if (number == null) {
            return;
        }

        if (client == null) {
            client = new ThreadExecutor();
        }

        String authToken = AuthHelper.getAuthToken(context);

        String appVersion = ContactUtils.getAppVersionName(context);

        final ApiService apiService = RetrofitClient.createService(context, ApiService.class, authToken, null, client);

        // Both outcomes are posted through this main-looper handler, so the listener runs on the
        // UI thread whatever thread the Retrofit callback arrives on.
        final Handler handler = new Handler(Looper.getMainLooper());

        // The country code and national number are sent as separate values, with the app's version
        // name alongside.
        Call<ApiResponse<Match>> lookupCall = apiService.lookupContact(number.getCountryCode(), number.getNationalNumber(), appVersion, 0);

        lookupCall.enqueue(new Callback<ApiResponse<Match>>() {

            @Override
            public void onResponse(Call<ApiResponse<Match>> call, Response<ApiResponse<Match>> response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // Any non-successful HTTP status yields the generic search error
                            // rather than the no-match message.
                            if (response != null && response.isSuccessful()) {
                                Match match = response.body().Data;

                                // A match without a name counts as no match, so the user sees the
                                // no-matches message instead of an empty caller entry.
                                if (match != null && match.name != null) {
                                    Match[] matchArray = {match};
                                    ArrayList<Match> tempMatches = new ArrayList<>(Arrays.asList(matchArray));
                                    listener.onResult(context, number, tempMatches, false);
                                } else {
                                    listener.onError(context, context.getString(R.string.valNoMatchesFound));
                                }
                            } else {
                                listener.onError(context, context.getString(R.string.sorrySomethingWentWrongWhileSearching));
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse<Match>> call, Throwable error) {
                // Unlike onResponse, the listener is checked before posting, so nothing is queued
                // when there is no listener.
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String errorMessage;
                            // Each failure type gets its own message; a ParseException asks the
                            // user to restart the app.
                            if (error instanceof SocketTimeoutException) {
                                errorMessage = context.getString(R.string.sorryConnectionTimedOut);
                            } else if (error instanceof ConnectTimeoutException) {
                                errorMessage = context.getString(R.string.sorryErrorConnectingToServer);
                            } else if (error instanceof ParseException) {
                                errorMessage = context.getString(R.string.couldNotVerifyRestartApp);
                            } else {
                                errorMessage = context.getString(R.string.sorrySomethingWentWrongWhileSearching);
                            }
                            listener.onError(context, errorMessage);
                        }
                    });
                }
            }
        });
    }
}
