/*
 * A single callback that receives one Notification when a match is found.
 */
package com.dortazo.app.callbacks;

import com.dortazo.app.database.notifications.Notification;

public interface MatchListener {
    void onMatchFound(Notification notification);
}
