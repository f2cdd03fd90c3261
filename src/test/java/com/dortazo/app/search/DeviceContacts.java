package com.dortazo.app.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.stream.Stream;

/**
 * Stands in for the device's contacts provider (Robolectric has none): contacts and their name, phone and e-mail
 * rows in SQLite, answering the Contacts, Data, Phone and PhoneLookup URIs with the columns ContactQueries reads.
 */
public class DeviceContacts extends ContentProvider {

    private SQLiteDatabase db;

    static DeviceContacts install() {
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts(_id integer primary key, display_name text, starred integer default 0, lookup text, in_visible_group integer default 1)");
        StringBuilder more = new StringBuilder();
        for (int i = 2; i <= 15; i++)
            more.append(", data").append(i);
        db.execSQL("create table rows(_id integer primary key, contact_id integer, mimetype text, data1 text, photo_uri" + more + ")");
        db.execSQL("create view data as select r.*, display_name, starred, lookup, in_visible_group from rows r join contacts c on c._id = r.contact_id");
        return true;
    }

    long add(String name, String number, String email) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("lookup", "lookup-" + name.replace(' ', '-'));
        long id = db.insert("contacts", null, contact);
        row(id, StructuredName.CONTENT_ITEM_TYPE, name);
        row(id, Phone.CONTENT_ITEM_TYPE, number);
        if (email != null)
            row(id, Email.CONTENT_ITEM_TYPE, email);
        return id;
    }

    private void row(long contactId, String mimeType, String value) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("mimetype", mimeType);
        row.put("data1", value);
        db.insert("rows", null, row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        if (path.startsWith("/phone_lookup/")) {
            MatrixCursor found = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID});
            Cursor phones = db.rawQuery("select contact_id, data1 from rows where mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE});
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(1), uri.getLastPathSegment()))
                    found.addRow(new Object[]{phones.getLong(0)});
            }
            phones.close();
            return found;
        }
        String table = path.equals("/contacts") ? "contacts" : "data";
        if (path.equals("/data/phones")) {
            selection = "mimetype = ?" + (selection == null ? "" : " and (" + selection + ")");
            args = Stream.concat(Stream.of(Phone.CONTENT_ITEM_TYPE), Stream.of(args == null ? new String[0] : args)).toArray(String[]::new);
        }
        return db.rawQuery("select " + String.join(",", projection) + " from " + table
                + (selection == null ? "" : " where " + selection) + (sort == null ? "" : " order by " + sort), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("contacts", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
