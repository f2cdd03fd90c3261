/*
 * Static, process-wide listener collections that the push handlers read to pass chat events to the
 * UI. Screens register one ContactsCallback per user ID, global ContactsCallbacks and active
 * MatchListeners. Handlers look up the entry for the event's user and then loop over every global
 * listener. The getters return the live list and map, so callers iterate the same collections that
 * the add and remove methods change.
 */
package com.dortazo.app.gcm;

import com.dortazo.app.MainActivity;
import com.dortazo.app.callbacks.ContactsCallback;
import com.dortazo.app.callbacks.MatchListener;
import com.dortazo.app.fragments.ChatFragment;
import com.dortazo.app.helpers.ContactUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatListenerRegistry {

    private static List<Object> pending = new ArrayList<>();
    private static List<MatchListener> activeListeners = new ArrayList<>();
    /**
     * One callback per user ID; putting a second callback for the same ID replaces the first.
     */
    private static Map<Long, ContactsCallback> userListeners = new HashMap<>();
    private static List<ContactsCallback> globalListeners = new ArrayList<>();

    /**
     * Null and duplicate listeners are ignored, so a listener appears at most once and one remove
     * takes it out.
     */
    public static void addActiveListener(MatchListener listener) {
        if (listener != null && !activeListeners.contains(listener))
            activeListeners.add(listener);
    }

    public static void removeActiveListener(MatchListener listener) {
        if (listener != null && activeListeners.contains(listener))
            activeListeners.remove(listener);
    }

    public static List<MatchListener> getActiveListeners() {
        return activeListeners;
    }

    /**
     * Unlike the list methods, this stores a null callback as given.
     */
    public static void putUserListener(long userId, ContactsCallback callback) {
        userListeners.put(userId, callback);
    }

    public static void removeUserListener(long userId) {
        if (userListeners.containsKey(userId))
            userListeners.remove(userId);
    }

    public static void addGlobalListener(ContactsCallback callback) {
        if(callback != null && !globalListeners.contains(callback))
            globalListeners.add(callback);
    }

    public static void removeGlobalListener(ContactsCallback callback) {
        if(callback != null && globalListeners.contains(callback))
            globalListeners.remove(callback);
    }

    public static List<ContactsCallback> getGlobalListeners() {
        return globalListeners;
    }

    public static Map<Long, ContactsCallback> getUserListeners() {
        return userListeners;
    }

    /**
     * A chat counts as open only when three things hold: a callback is registered for that user
     * ID, the main activity instance exists, and ContactUtils reports a ChatFragment shown in it.
     * A registered callback alone is not enough.
     */
    public static boolean isChatOpen(long userId) {

        if (userListeners == null)
            return false;

        return (userListeners.containsKey(userId) &&
                MainActivity.instance != null &&
                ContactUtils.isFragmentShown(MainActivity.instance, ChatFragment.class));
    }
}
