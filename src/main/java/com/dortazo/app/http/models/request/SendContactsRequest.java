/*
 * Batch of contacts to upload, split into added and updated lists that both start empty.
 */
package com.dortazo.app.http.models.request;

import com.dortazo.app.http.models.entities.Contact;

import java.util.ArrayList;
import java.util.List;

public class SendContactsRequest {
    public List<Contact> AddedContacts = new ArrayList<>();
    public List<Contact> UpdatedContacts = new ArrayList<>();
}
