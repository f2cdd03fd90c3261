package com.dortazo.app.database.notifications;

import android.content.Context;

import com.dortazo.app.R;
import com.dortazo.app.helpers.ContactUtils;

import java.util.HashMap;

/**
 * An in-app notification whose text depends on type. names holds comma-separated names, and data
 * holds extra keys.
 */
public class Notification {
    private Context context;
    public long id;
    public int type;
    public long timestamp;
    public long userId;
    public String names;
    public int count;
    public boolean read;
    public HashMap<String, String> data;

    public Notification(Context context) {
        this.context = context;
    }

    public String getMessage(boolean bold) {
        String[] parts = null;
        // parts stays null when names is null and is passed on to joinNames as null.
        if (this.names != null)
            parts = this.names.split(",");

        String message = "";
        String names;
        switch (this.type) {
            case 1: // contact_request
                names = ContactUtils.joinNames(context, parts, this.count, bold);
                message = String.format(context.getString(R.string.nContactRequest), names);
                break;
            case 2: // contact_request_approval
                names = ContactUtils.joinNames(context, parts, this.count, bold);
                message = String.format(context.getString(R.string.nContactRequestApproved), names);
                break;
            case 3:
                // Types 3 and 4 read data without a null check, so data must be set for them. A
                // missing key gives an empty string.
                message = data.containsKey("text") ? data.get("text") : "";
                break;
            case 4:
                names = data.containsKey("title") ? data.get("title") : "";
                message = data.containsKey("message") ? data.get("message") : "";
                if (bold) {
                    // The bold form wraps the title in <b> tags so the caller can render it as
                    // HTML. The plain form is "title: message".
                    message = "<b>" + names + "</b> " + message;
                }
                else message = names + ": " + message;
                break;
            case 5:
                message = context.getString(R.string.accountHasBeenVerified);
                break;
            case 8: // UserAddedJoined
                // Type 8 always bolds names, whatever the bold argument says.
                names = ContactUtils.joinNames(context, parts, this.count, true);
                message = String.format(context.getString(R.string.nUserJoined), names);
                break;
            case 9: // Found a match
                names = ContactUtils.joinNames(context, parts, this.count, bold);
                // The plural string is chosen when there is more than one name. count plays no part
                // in this choice.
                if (parts != null && parts.length > 1) {
                    message = String.format(context.getString(R.string.nFoundMatchesFor), names);
                } else {
                    message = String.format(context.getString(R.string.nFoundMatchFor), names);
                }
                break;
            default:
                // Unknown types get fixed English text, not a string resource.
                message = "Unidentified notification";
        }
        return  message;
    }

    public String getImageUrl() {
        // Returns null when there is no data or no "image" key.
        if (data != null && data.containsKey("image"))
            return data.get("image");
        return null;
    }
}
