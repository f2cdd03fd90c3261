/*
 * Holds one contact's id and name, with its numbers and emails in lists that start empty.
 */
package com.dortazo.app.http.models.entities;

import java.util.ArrayList;
import java.util.List;

public class Contact {
    public long Id;
    public String Name;
    public List<ContactNumber> ContactNumbers = new ArrayList<>();
    public List<ContactEmail> ContactEmails = new ArrayList<>();
}
