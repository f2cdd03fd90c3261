/*
 * Maps each app setting to a fixed key and type in one SharedPreferences file: strings for tokens,
 * codes and cached JSON, booleans for flags, ints for settings and the version code, and longs for
 * dates. The block list and the logged-out info are stored as Gson JSON strings and rebuilt on
 * read. Readers supply a default when a key is absent, so a fresh install reads null strings,
 * false for most flags, and true for the friends-update, call-searching and rate-prompt flags.
 */
package com.dortazo.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dortazo.app.R;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.Named;

/**
 * Typed accessors over the single "com.dortazo.preferences" file. Every setter calls commit(),
 * which writes synchronously on the calling thread. Each instance keeps its own Editor.
 */
public class AppPreferences {

    /**
     * getSharedPreferences returns the same object for the same name within a process, so separate
     * instances read each other's committed values.
     */
    private SharedPreferences prefs;
    /**
     * Created once in the constructor and reused by every setter; because each put is followed by
     * commit, no change is left pending between calls.
     */
    private SharedPreferences.Editor editor;
    private Context context;

    public AppPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        this.prefs = context.getSharedPreferences("com.dortazo.preferences", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        this.context = context;
    }

    public AppPreferences(Context context, boolean multi) {
        // Multi-process mode so other processes see committed values.
        // Note: MODE_MULTI_PROCESS is deprecated
        if (multi) {
            this.prefs = context.getSharedPreferences("com.dortazo.preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } else {
            this.prefs = context.getSharedPreferences("com.dortazo.preferences", Context.MODE_PRIVATE);
        }
        this.editor = this.prefs.edit();
        this.context = context;
    }

    public void setToken(String value) {
        this.editor.putString("token", value);
        this.editor.commit();
    }

    public String getToken() {
        // Null until setToken is called; passing null to putString removes the key, so
        // setToken(null) makes this null again.
        return this.prefs.getString("token", null);
    }

    public boolean isMustUpdate() {
        return this.prefs.getBoolean("mustUpdate", false);
    }

    public void setMustUpdate(boolean value) {
        // PushNotifier stores true here when an update push is mandatory; isMustUpdate reads false
        // until then.
        this.editor.putBoolean("mustUpdate", value);
        this.editor.commit();
    }

    public void setUserCode(String value) {
        this.editor.putString("user_code", value);
        this.editor.commit();
    }

    public String getUserCode() {
        return this.prefs.getString("user_code", null);
    }

    public void setUserJson(String value) {
        this.editor.putString("user_json", value);
        this.editor.commit();
    }

    public String getUserJson() {
        return this.prefs.getString("user_json", null);
    }

    public String getLastClipboardString() {
        return this.prefs.getString("last_clipboard_string", null);
    }

    public void setLastClipboardString(String value) {
        this.editor.putString("last_clipboard_string", value);
        this.editor.commit();
    }

    public int getSearchIncomingCallSettings() {
        // Stores the view id of the chosen option rather than an enum value; with nothing saved it
        // returns the id of the incoming always-search option.
        return this.prefs.getInt("search_incoming_call_settings", R.id.incomingAlwaysSearch);
    }

    public void setSearchIncomingCallSettings(int value) {
        this.editor.putInt("search_incoming_call_settings", value);
        this.editor.commit();
    }

    public int getSearchOutgoingCallSettings() {
        // Same scheme as the incoming setting, defaulting to the id of the outgoing always-search
        // option.
        return this.prefs.getInt("search_outgoing_call_settings", R.id.outGoingAlwaysSearch);
    }

    public void setSearchOutgoingCallSettings(int value) {
        this.editor.putInt("search_outgoing_call_settings", value);
        this.editor.commit();
    }

    public boolean isEulaAccepted() {
        return this.prefs.getBoolean("eula_accepted", false);
    }

    public void setEulaAccepted(boolean value) {
        this.editor.putBoolean("eula_accepted", value);
        this.editor.commit();
    }

    public boolean isServerSyncedContacts() {
        // Boolean flag under its own key. The synced contacts themselves live under
        // server_synced_contacts, written by setServerSyncedContactsJson and read by
        // getServerSyncedContacts.
        return this.prefs.getBoolean("is_server_synced_contacts", false);
    }

    public void setServerSyncedContacts(boolean value) {
        this.editor.putBoolean("is_server_synced_contacts", value);
        this.editor.commit();

    }

    public String getServerSyncedContacts() {
        return this.prefs.getString("server_synced_contacts", null);
    }

    public void setServerSyncedContactsJson(String value) {
        this.editor.putString("server_synced_contacts", value);
        this.editor.commit();
    }

    public String getServerUnsyncedContacts() { return this.prefs.getString("server_unsynced_contacts", null); }

    public void setServerUnsyncedContacts(String value) {
        this.editor.putString("server_unsynced_contacts", value);
        this.editor.commit();
    }

    public void setDortazoFriends(String value) {
        this.editor.putString("dortazo_friends", value);
        this.editor.commit();
    }

    public String getDortazoFriends() {
        return this.prefs.getString("dortazo_friends", null);
    }

    public boolean isDortazoFriendsUpdate() {
        // Defaults to true, so it reads true until something stores false; PushNotifier stores
        // true on each type 8 push.
        return this.prefs.getBoolean("dortazo_friends_update", true);
    }

    public void setDortazoFriendsUpdate(boolean value) {
        this.editor.putBoolean("dortazo_friends_update", value);
        this.editor.commit();
    }

    /**
     * A null array is stored as null, which removes the key; any other array, even an empty one,
     * is stored as JSON, e.g. an empty array becomes "[]".
     */
    public void setBlockList(BlockedUser[] blockList) {

        String value = null;

        if (blockList != null) {
            Gson gson = new Gson();
            value = gson.toJson(blockList);
        }

        this.editor.putString("block_list", value);
        this.editor.commit();
    }

    public BlockedUser[] getBlockList() {
        String json = this.prefs.getString("block_list", null);

        // A missing key and an empty string both give an empty array, so callers can iterate
        // without a null check; a stored "[]" also decodes to an empty array.
        if (json != null && json.length() > 0) {
            Gson gson = new Gson();
            return gson.fromJson(json, BlockedUser[].class);
        } else {
            return new BlockedUser[0];
        }
    }

    public void setNeverAskOverlayPermission(boolean value) {
        this.editor.putBoolean("never_ask_overlay_permission", value);
        this.editor.commit();
    }

    public boolean isNeverAskOverlayPermission() {
        return this.prefs.getBoolean("never_ask_overlay_permission", false);
    }

    public void setEnableCallSearching(boolean value) {
        this.editor.putBoolean("enable_call_searching", value);
        this.editor.commit();
    }

    public boolean isEnableCallSearching() {
        // Call searching and its copied-number variant both default to true when never set.
        return this.prefs.getBoolean("enable_call_searching", true);
    }

    public void setEnableCallSearchingCopiedNumbers(boolean value) {
        this.editor.putBoolean("enable_call_searching_copied_numbers", value);
        this.editor.commit();
    }

    public boolean isEnableCallSearchingCopiedNumbers() {
        return this.prefs.getBoolean("enable_call_searching_copied_numbers", true);
    }

    public void setGcmCurrentToken(String value) {
        this.editor.putString("gcm_current_token", value);
        this.editor.commit();
    }

    public String getGcmCurrentToken() {
        return this.prefs.getString("gcm_current_token", null);
    }

    public void setGcmToken(String value) {
        this.editor.putString("gcm_token", value);
        this.editor.commit();
    }

    public String getGcmToken() {
        return this.prefs.getString("gcm_token", null);
    }

    public void setGcmTokenSent(boolean value) {
        this.editor.putBoolean("gcm_token_sent", value);
        this.editor.commit();
    }

    public void setPromptRate(boolean value) {
        this.editor.putBoolean("prompt_rate", value);
        this.editor.commit();
    }

    public boolean isPromptRate() {
        // Defaults to true, so the rating prompt stays enabled until false is stored.
        return this.prefs.getBoolean("prompt_rate", true);
    }

    public void setPromptRateDate(long value) {
        this.editor.putLong("prompt_rate_date", value);
        this.editor.commit();
    }

    public long getPromptRateDate() {
        // Returns 0 when no date has been stored.
        return this.prefs.getLong("prompt_rate_date", 0L);
    }

    public void setPromptUpdateDate(long value) {
        this.editor.putLong("prompt_update_date", value);
        this.editor.commit();
    }

    public int getLastVersionCode() {
        return this.prefs.getInt("last_version_code", 0);
    }

    public void setLastVersionCode(int value) {
        this.editor.putInt("last_version_code", value);
        this.editor.commit();
    }

    public boolean isGcmTokenSent() {
        return this.prefs.getBoolean("gcm_token_sent", false);
    }

    public void setBackgroundUrl(String value) {
        this.editor.putString("background_url", value);
        this.editor.commit();
    }

    /**
     * Returns null for a missing or empty value, otherwise the Gson-decoded Named object.
     */
    public Named getLoggedOutInfo() {

        String json = this.prefs.getString("logged_out_info", null);

        if (json == null || json.length() == 0) {
            return null;
        } else {
            Gson gson = new Gson();
            return gson.fromJson(json, Named.class);
        }
    }

    public void setLoggedOutInfo(Named value) {

        // Storing null removes the key, so hasLoggedOutInfo then returns false.
        if (value == null) {
            this.editor.putString("logged_out_info", null);
            this.editor.commit();
        } else {

            Gson gson = new Gson();
            String json = gson.toJson(value);

            editor.putString("logged_out_info", json);
            editor.commit();
        }
    }

    /**
     * Checks only that the key exists and does no decoding; the boxed result is never null.
     */
    public Boolean hasLoggedOutInfo() {
        String json = this.prefs.getString("logged_out_info", null);
        return json != null;
    }

    public void setFacebookAccessToken(String value) {
        this.editor.putString("facebook_access_token", value);
        this.editor.commit();
    }
}
