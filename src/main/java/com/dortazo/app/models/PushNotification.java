/*
 * Turns a stored notification into display fields: id and date are copied directly, while title,
 * message and full message are read from its data map.
 */
package com.dortazo.app.models;

import com.dortazo.app.database.notifications.Notification;

public class PushNotification {
    public long id;
    public long date;

    public String title;
    public String message;
    public String fullMessage;

    public PushNotification(Notification notification) {
        this.id = notification.id;
        this.date = notification.timestamp;

        // A null data map or a missing key leaves that field null rather than failing.
        if (notification.data != null) {

            if (notification.data.containsKey("title")) {
                this.title = notification.data.get("title");
            }

            if (notification.data.containsKey("message")) {
                this.message = notification.data.get("message");
            }

            if (notification.data.containsKey("fullMessage")) {
                this.fullMessage = notification.data.get("fullMessage");
            }
        }
    }
}
