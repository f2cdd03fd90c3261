/*
 * Static helpers shared across the app: phone-number parsing on top of libphonenumber, name
 * formatting, block-list checks against the stored preferences, keyboard, clipboard and network
 * access, day arithmetic, bitmap sampling, store links, the server check of the login, and local
 * logout. The region-based parsing helpers all go through getDefaultRegion, so a number without
 * "+" is read in the SIM, network or locale region. Each block check builds a fresh AppPreferences
 * and reads its block list again. A single shared executor runs background work one task at a
 * time.
 */
package com.dortazo.app.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.R;
import com.dortazo.app.database.DatabaseHelper;
import com.dortazo.app.database.notifications.MatchItem;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.request.CheckAuthentication;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.Match;
import com.dortazo.app.models.PhoneNumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

public class ContactUtils {

    /**
     * Created when the class loads and never shut down, so its one thread lives for the whole
     * process. A task that blocks holds up every task queued after it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * One background thread shared by the app's own work, so submitted tasks run in order.
     */
    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Returns libphonenumber's shared instance, so callers get the same object each time.
     */
    public static PhoneNumberUtil getPhoneNumberUtil() {
        return PhoneNumberUtil.getInstance();
    }

    /**
     * The region of the SIM, else of the network, else of the locale, as an upper-case ISO code.
     */
    private static String getDefaultRegion(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives a lower-case code such as "de", or an empty one without a SIM.
        // That is why the network and locale fallbacks and the final upper-casing exist.
        String region = manager != null ? manager.getSimCountryIso() : null;
        if ((region == null || region.length() == 0) && manager != null)
            region = manager.getNetworkCountryIso();
        // The locale country can itself be empty. An empty region makes libphonenumber reject any
        // number that lacks "+", so the parse helpers return null for such numbers.
        if (region == null || region.length() == 0)
            region = Locale.getDefault().getCountry();
        return region.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Parses a number, taking the device's region for a number written without "+". Returns null
     * when it cannot be parsed.
     */
    public static Phonenumber.PhoneNumber parseNumberWithDialCode(Context context, String number) {
        if (number == null)
            return null;
        try {
            // A number starting with "+" keeps its own dial code whatever the region. With region
            // DE, "030 1234" parses with dial code 49.
            return getPhoneNumberUtil().parse(number, getDefaultRegion(context));
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * Parses a number written with "+" and its dial code. Returns null for anything else.
     */
    public static Phonenumber.PhoneNumber parseInternationalNumber(String number) {
        if (number == null)
            return null;
        try {
            // "ZZ" is libphonenumber's unknown region, so only input starting with "+" parses. For
            // example, "0301234" throws and gives null.
            return getPhoneNumberUtil().parse(number, "ZZ");
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * The first valid phone number found in free text (for example copied text), or null.
     */
    public static Phonenumber.PhoneNumber parsePhoneNumber(Context context, String text) {
        if (text == null)
            return null;
        // findNumbers scans the whole text using the default region, and only the first match is
        // taken, so later numbers are ignored. Text with no number gives null.
        Iterator<PhoneNumberMatch> matches = getPhoneNumberUtil().findNumbers(text, getDefaultRegion(context)).iterator();
        return matches.hasNext() ? matches.next().number() : null;
    }

    /**
     * The upper-cased first letters of the first and the last word, e.g. "Jane van Doe" gives
     * "JD". An empty string for null or blank names.
     */
    public static String getInitials(String name) {
        if (name == null || name.trim().length() == 0)
            return "";
        // Splitting on runs of whitespace after trim leaves no empty words, so words[0] always has
        // a first letter. A single word such as "alice" gives just "A".
        String[] words = name.trim().split("\\s+");
        String initials = firstLetter(words[0]);
        if (words.length > 1)
            initials += firstLetter(words[words.length - 1]);
        return initials.toUpperCase(Locale.getDefault());
    }

    private static String firstLetter(String word) {
        // Takes a whole code point, so a character outside the Basic Multilingual Plane is not cut
        // at a surrogate.
        return new String(Character.toChars(word.codePointAt(0)));
    }

    /**
     * Joins names as "A, B and 3 others". With bold each name is wrapped in <b> tags (and escaped)
     * for Html.fromHtml.
     */
    public static String joinNames(Context context, String[] names, int others, boolean bold) {
        List<String> parts = new ArrayList<>();
        if (names != null) {
            // Null and blank names are skipped, so the format below depends on the count of parts,
            // not the count of names.
            for (String name : names) {
                if (name == null || name.trim().length() == 0)
                    continue;
                parts.add(bold ? "<b>" + TextUtils.htmlEncode(name.trim()) + "</b>" : name.trim());
            }
        }
        if (others > 0)
            parts.add(context.getResources().getQuantityString(R.plurals.joinedNamesOthers, others, others));

        if (parts.size() == 0)
            return "";
        if (parts.size() == 1)
            return parts.get(0);

        // With names {"Ann", "Bob"} and others 3 there are three parts. The last part (the others
        // text) is removed, and the joinedNamesLast format gets "Ann, Bob" plus that text. With
        // two parts, the first stands alone before the last.
        String last = parts.remove(parts.size() - 1);
        return String.format(context.getString(R.string.joinedNamesLast), TextUtils.join(", ", parts), last);
    }

    public static String joinNames(Context context, String[] names, int others) {
        // Plain text: names are neither escaped nor wrapped in tags.
        return joinNames(context, names, others, false);
    }

    /**
     * True when an entry of the list blocks this user id. 0 means no user and is never blocked.
     */
    public static boolean isBlockedUser(long userId, BlockedUser[] blockedUsers) {
        // A null block list means nothing is blocked.
        if (userId <= 0 || blockedUsers == null)
            return false;
        for (BlockedUser blockedUser : blockedUsers) {
            if (blockedUser.blockedUserId == userId)
                return true;
        }
        return false;
    }

    public static boolean isUserBlocked(Context context, long userId) {
        return isBlockedUser(userId, new AppPreferences(context).getBlockList());
    }

    /**
     * True when an entry of the stored block list has this dial code and number.
     */
    public static boolean isNumberBlocked(Context context, int dialCode, long number) {
        // Non-positive dial codes or numbers never match, so unset values never find an entry
        // stored with zeros.
        if (dialCode <= 0 || number <= 0)
            return false;
        // Reads the stored block list again on every call. The dial code and the number must both
        // match.
        for (BlockedUser blockedUser : new AppPreferences(context).getBlockList()) {
            if (blockedUser.dialCode == dialCode && blockedUser.number == number)
                return true;
        }
        return false;
    }

    public static boolean isBlockedUserOrNumber(Context context, long userId, int dialCode, long number) {
        // The number check runs only when the user id did not match.
        return isUserBlocked(context, userId) || isNumberBlocked(context, dialCode, number);
    }

    public static boolean isPhoneNumberInContacts(Context context, String number) {
        if (number == null || number.length() == 0)
            return false;
        // Any positive contact id from ContactQueries counts as present. A null or empty number
        // never reaches the query.
        return ContactQueries.lookupContactId(context, number) > 0;
    }

    public static Match toMatch(MatchItem item) {
        Match match = new Match();
        match.name = item.name;
        match.secondaryName = item.secondaryName;
        match.job = item.job;
        match.dialCode = item.dialCode;
        match.nationalNumber = item.number;
        // number holds the international form, e.g. dial code 49 and number 301234 give
        // "+49301234". nationalNumber keeps the digits without the dial code.
        match.number = "+" + item.dialCode + item.number;
        match.email = item.email;
        match.imageUrl = item.imageUrl;
        match.userId = item.userId;
        match.isPro = item.isPro();
        return match;
    }

    public static String[] toStringArray(Long[] values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++)
            strings[i] = String.valueOf(values[i]);
        return strings;
    }

    public static List<String> toStringList(List<PhoneNumber> numbers) {
        List<String> strings = new ArrayList<>();
        if (numbers != null) {
            // Keeps order and duplicates. A null list gives an empty list.
            for (PhoneNumber number : numbers)
                strings.add(number.number);
        }
        return strings;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever the clipboard held, with the app name as the clip label.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null)
            return;
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so any view in the window can close the keyboard.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null)
            return;
        // Takes focus first, because showSoftInput acts on the view that will receive the input.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // True only for a network that is connected, not one still connecting. No request is sent.
        return info != null && info.isConnected();
    }

    /**
     * True when the fragment in R.id.mainContent is of the given class.
     */
    public static boolean isFragmentShown(FragmentActivity activity, Class<? extends Fragment> fragmentClass) {
        if (activity == null)
            return false;
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // isInstance is false for null, so an empty container gives false. A subclass of the given
        // class also counts as shown.
        return fragmentClass.isInstance(fragment);
    }

    /**
     * Whole calendar days from time to now in the calendar's time zone: 0 the same day, 1 the day
     * before. The calendar is used as scratch space.
     */
    public static long daysBetween(long now, long time, Calendar calendar) {
        // Both times are moved to midnight before subtracting, so 23:59 and 00:01 the next day are
        // 1 apart. Rounding absorbs days of 23 or 25 hours at daylight-saving changes: 23 hours is
        // about 0.96 days and rounds to 1.
        return Math.round((startOfDay(now, calendar) - startOfDay(time, calendar)) / 86400000.0);
    }

    private static long startOfDay(long time, Calendar calendar) {
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Decodes the image at path down-sampled by a power of two that keeps it at least
     * reqWidth x reqHeight. Null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only reads the size into outWidth and outHeight, and allocates no
        // pixels.
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // The sample size doubles while another halving still meets both minimums. For 4000x3000
        // with 1000x750 wanted, it tries 2 (2000x1500) and 4 (1000x750), stops before 8 (500x375),
        // and decodes at 1000x750.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getAppVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty name, and getVersionCode gives 0 in the same case.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    public static void openStoreListing(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The store-scheme Intent throws ActivityNotFoundException when no app handles it. The
            // web fallback below is not guarded, so a failure there reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Sends the push token to the server on the calling thread. True when the server accepts it
     * and asks for no new verification of the number.
     */
    public static boolean isNumberVerified(Context context, AppPreferences preferences, String pushToken) throws IOException {
        DeviceInfo deviceInfo = new DeviceInfo(context);

        CheckAuthentication request = new CheckAuthentication();
        request.token = pushToken;
        request.deviceId = deviceInfo.deviceId;
        request.operatorName = deviceInfo.simOperator;
        request.language = Locale.getDefault().getLanguage();
        request.version = getAppVersionName(context);

        // The client carries the stored login token. execute() blocks and throws IOException on
        // network failure, so callers must run off the main thread, for example on getExecutor().
        ApiService apiService = RetrofitClient.createService(context, ApiService.class, preferences.getToken());
        Response<ApiResponse<com.dortazo.app.http.models.response.CheckAuthentication>> response =
                apiService.checkAuthentication(request).execute();

        // A failed HTTP status, an empty body or Data, or a non-OK status code gives false rather
        // than an exception.
        return response.isSuccessful() && response.body() != null && response.body().Data != null
                && response.body().Data.statusCode == BaseResponse.STATUS_CODE_OK
                && !response.body().Data.verificationRequired;
    }

    /**
     * Logs the user out locally: drops the token, the user, the user code and the user's synced
     * data from the preferences and empties the local database. The logged-out info and the
     * device settings stay.
     */
    public static void clearUserData(Context context) {
        AppPreferences preferences = new AppPreferences(context);
        preferences.setToken(null);
        preferences.setUserJson(null);
        preferences.setUserCode(null);
        preferences.setBlockList(null);
        preferences.setDortazoFriends(null);
        preferences.setDortazoFriendsUpdate(true);
        preferences.setServerSyncedContactsJson(null);
        preferences.setServerUnsyncedContacts(null);
        preferences.setServerSyncedContacts(false);
        preferences.setGcmTokenSent(false);
        preferences.setGcmToken(null);
        preferences.setBackgroundUrl(null);
        preferences.setFacebookAccessToken(null);

        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        // Runs the helper's onCreate on the open writable database, resetting it in place so the
        // shared helper stays usable.
        helper.onCreate(helper.getWritableDatabase());

        AuthHelper.loggedIn = false;
    }
}
