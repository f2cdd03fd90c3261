/*
 * Wraps a single email address belonging to a contact entry.
 */
package com.dortazo.app.http.models.entities;

public class ContactEmail {
    public String Email;
}
