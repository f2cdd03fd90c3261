/*
 * Event about contacts: names shown, a count of others, type, date, user and extra key-value
 * parameters.
 */
package com.dortazo.app.models;

import java.util.HashMap;

public class ContactEvent {
    public String[] names;
    public int others;
    public int type;
    public long date;
    public long userId;
    public HashMap<String, String> parameters;

}
