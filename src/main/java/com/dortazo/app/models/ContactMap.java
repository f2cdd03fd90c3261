/*
 * Maps long keys to phone contacts in a single HashMap field.
 */
package com.dortazo.app.models;

import java.util.HashMap;

public class ContactMap {

    public HashMap<Long, PhoneContact> contacts;

}
