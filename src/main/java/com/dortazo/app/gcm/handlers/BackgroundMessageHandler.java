/*
 * Stores a background image URL received by push in app preferences. A null info, a null URL or an
 * empty URL is ignored, so the stored value is never replaced with nothing.
 */
package com.dortazo.app.gcm.handlers;

import android.content.Context;

import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.models.BackgroundInfo;

public class BackgroundMessageHandler {

    private Context context;

    public BackgroundMessageHandler(Context context) {
        this.context = context;
    }

    public void handleBackground(BackgroundInfo info) {
        if(info == null || info.backgroundUrl == null || info.backgroundUrl.length() == 0)
            return;

        AppPreferences preferences = new AppPreferences(context);
        preferences.setBackgroundUrl(info.backgroundUrl);
    }
}
