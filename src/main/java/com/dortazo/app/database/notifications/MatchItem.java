/*
 * Holds one match for a contact, either empty or copied from a Match. Copying from a Match sets
 * the type to matched, stamps the current time and marks the item valid only when the Match has no
 * error.
 */
package com.dortazo.app.database.notifications;

import com.dortazo.app.models.Match;

public class MatchItem {
    public long localId;
    public long userId;
    public long timestamp;
    public long number;
    public int dialCode;
    public boolean valid;
    public String name;
    private boolean isPro;
    public String secondaryName;
    public String job;
    public String email;
    public String imageUrl;
    public int type;
    /**
     * The type values are mutable static ints that match the values in StatusCodes.
     */
    public static int undefined = 0;
    public static int sent = 1;
    public static int accepted = 2;
    public static int matched = 3;

    public boolean isPro() {
        return isPro;
    }

    public MatchItem() { }

    public MatchItem(Match match) {
        this.name = match.name;
        this.isPro = match.isPro;
        this.type = matched;
        this.secondaryName = match.secondaryName;
        this.job = match.job;
        this.dialCode = match.dialCode;
        this.number = match.nationalNumber;
        this.email = match.email;
        this.imageUrl = match.imageUrl;
        this.userId = match.userId;
        // The timestamp records when this item was built, not when the Match was made.
        this.timestamp = System.currentTimeMillis();
        this.valid = match.error == null;
    }
}
