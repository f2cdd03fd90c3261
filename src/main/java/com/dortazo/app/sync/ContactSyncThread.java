package com.dortazo.app.sync;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.entities.Contact;
import com.dortazo.app.http.models.entities.ContactEmail;
import com.dortazo.app.http.models.entities.ContactNumber;
import com.dortazo.app.http.models.request.SendContactsRequest;
import com.dortazo.app.models.PhoneContact;
import com.dortazo.app.models.PhoneNumber;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import retrofit2.Response;

/**
 * Uploads the device contacts that were added or changed since the last confirmed sync. The synced
 * state is a JSON map of contact id to the hash of the contact as last sent; it is replaced only
 * when the server confirms, and the pending request is kept until then, so a failed or interrupted
 * run leaves those contacts unsynced for the next run.
 */
public class ContactSyncThread extends Thread {

    private Context context;

    public ContactSyncThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String token = AuthHelper.getAuthToken(context);
        if (token == null || token.length() == 0
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        AppPreferences preferences = new AppPreferences(context);
        Gson gson = new Gson();

        HashMap<Long, Integer> synced = null;
        String syncedJson = preferences.getServerSyncedContacts();
        if (syncedJson != null && syncedJson.length() > 0) {
            synced = gson.fromJson(syncedJson, new TypeToken<HashMap<Long, Integer>>() {}.getType());
        }
        if (synced == null) {
            synced = new HashMap<>();
        }

        LinkedHashMap<Long, PhoneContact> phoneContacts = ContactQueries.queryContactsWithSelection(context, null, null, null);
        if (phoneContacts == null || isInterrupted()) {
            return;
        }

        SendContactsRequest request = new SendContactsRequest();
        HashMap<Long, Integer> current = new HashMap<>();
        for (PhoneContact phoneContact : phoneContacts.values()) {
            Contact contact = toContact(phoneContact);
            int hash = gson.toJson(contact).hashCode();
            current.put(contact.Id, hash);

            Integer previous = synced.get(contact.Id);
            if (previous == null) {
                request.AddedContacts.add(contact);
            } else if (previous != hash) {
                request.UpdatedContacts.add(contact);
            }
        }

        if (request.AddedContacts.size() > 0 || request.UpdatedContacts.size() > 0) {
            preferences.setServerUnsyncedContacts(gson.toJson(request));
            preferences.setServerSyncedContacts(false);

            if (isInterrupted()) {
                return;
            }

            try {
                ApiService apiService = RetrofitClient.createService(context, ApiService.class, token);
                Response<ApiResponse<BaseResponse>> response = apiService.sendContacts(request).execute();
                if (!response.isSuccessful() || response.body() == null || response.body().Data == null
                        || response.body().Data.statusCode != BaseResponse.STATUS_CODE_OK) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // Contacts deleted from the device drop out of the synced state here.
        preferences.setServerSyncedContactsJson(gson.toJson(current));
        preferences.setServerUnsyncedContacts(null);
        preferences.setServerSyncedContacts(true);
    }

    /**
     * Numbers that cannot be parsed are left out.
     */
    private Contact toContact(PhoneContact phoneContact) {
        Contact contact = new Contact();
        contact.Id = phoneContact.contactId;
        contact.Name = phoneContact.name;

        if (phoneContact.numbers != null) {
            for (PhoneNumber phoneNumber : phoneContact.numbers) {
                Phonenumber.PhoneNumber parsed = ContactUtils.parseNumberWithDialCode(context, phoneNumber.number);
                if (parsed == null) {
                    continue;
                }
                ContactNumber number = new ContactNumber();
                number.Number = parsed.getNationalNumber();
                number.CountryDialCode = parsed.getCountryCode();
                number.CountryCode = ContactUtils.getPhoneNumberUtil().getRegionCodeForNumber(parsed);
                contact.ContactNumbers.add(number);
            }
        }

        if (phoneContact.emails != null) {
            for (String address : phoneContact.emails) {
                ContactEmail email = new ContactEmail();
                email.Email = address;
                contact.ContactEmails.add(email);
            }
        }
        return contact;
    }
}
