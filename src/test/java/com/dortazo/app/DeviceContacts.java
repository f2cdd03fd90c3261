/*
 * Keeps fixture contacts in an in-memory SQLite database and answers the app's contact queries
 * from it. A test installs the provider, then fills it with add, row and changeNumber, and
 * resolver queries against the contacts authority reach query(). A phone lookup compares every
 * stored phone number with the looked-up one. Every other URI runs the caller's projection,
 * selection, arguments and sort straight against the contacts table or a join of data rows with
 * their contact. The static hold semaphore is consumed by the first query that sees it, which lets
 * a test pause that one query after its rows are read.
 */
package com.dortazo.app;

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

import com.dortazo.app.helpers.ContactQueries;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

/**
 * Stands in for the device's contacts provider (Robolectric has none): contacts and their name, phone and e-mail
 * rows in SQLite, answering the Contacts, Data, Phone and PhoneLookup URIs with the columns ContactQueries reads.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * When set, the next query reads its rows and then waits for a permit before it returns them.
     */
    public static volatile Semaphore hold;

    /**
     * Pads photo_uri and data2 to data15 with nulls, so a projection over any Data-style column
     * resolves even though only data1 is stored.
     */
    private static final String DATA = "(select d._id, d.contact_id, d.mimetype, d.data1, c.display_name, c.starred,"
            + " c.lookup, c.in_visible_group, null as photo_uri, null as data2, null as data3, null as data4, null as data5,"
            + " null as data6, null as data7, null as data8, null as data9, null as data10, null as data11, null as data12,"
            + " null as data13, null as data14, null as data15 from data d join contacts c on c._id = d.contact_id)";

    /**
     * Opened in onCreate with a null path, so the database is in memory and every install starts
     * empty.
     */
    private SQLiteDatabase db;

    /**
     * Installs an empty provider; ContactQueries' caches, which live as long as the process, are read anew.
     */
    public static DeviceContacts install() throws ReflectiveOperationException {
        // Setting both static flags (null target) to true makes ContactQueries load its visible
        // and starred lists again on next use, instead of reusing lists from an earlier test.
        for (String pending : new String[]{"visibleLoadPending", "starredLoadPending"}) {
            Field field = ContactQueries.class.getDeclaredField(pending);
            field.setAccessible(true);
            field.setBoolean(null, true);
        }
        // Registered under the platform contacts authority; the instance returned is the one tests
        // add rows to.
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts(_id integer primary key, display_name text, starred integer default 0, lookup text, in_visible_group integer default 1)");
        db.execSQL("create table data(_id integer primary key, contact_id integer, mimetype text, data1 text)");
        return true;
    }

    /**
     * The contact is always unstarred, and an e-mail row is added only when email is non-null.
     */
    public long add(String name, String number, String email) {
        long id = add(name, false, number);
        if (email != null)
            row(id, Email.CONTENT_ITEM_TYPE, email);
        return id;
    }

    public long add(String name, boolean starred, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("starred", starred ? 1 : 0);
        // The lookup key is the name with spaces turned into hyphens: "A B" gives "lookup-A-B".
        // Two contacts with the same name share it.
        contact.put("lookup", "lookup-" + name.replace(' ', '-'));
        // in_visible_group takes its default of 1, so every contact added here counts as visible.
        long id = db.insert("contacts", null, contact);
        // Each contact always gets a name row and a phone row; a null number leaves that row's
        // data1 null.
        row(id, StructuredName.CONTENT_ITEM_TYPE, name);
        row(id, Phone.CONTENT_ITEM_TYPE, number);
        return id;
    }

    public void changeNumber(String number, String newNumber) {
        ContentValues row = new ContentValues();
        row.put("data1", newNumber);
        // Matches on data1 alone, so any data row with that exact text changes, whatever its
        // mimetype.
        db.update("data", row, "data1 = ?", new String[]{number});
    }

    public void row(long contactId, String mimeType, String value) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("mimetype", mimeType);
        row.put("data1", value);
        db.insert("data", null, row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        // PhoneNumberUtils.compare lets differently formatted numbers match. Each matching phone
        // row adds one _ID row, so a contact with two matching numbers appears twice.
        if (path.startsWith("/phone_lookup/")) {
            MatrixCursor found = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID});
            Cursor phones = db.rawQuery("select contact_id, data1 from data where mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE});
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(1), uri.getLastPathSegment()))
                    found.addRow(new Object[]{phones.getLong(0)});
            }
            phones.close();
            return found;
        }
        // Only the exact path /contacts reads the contacts table; every other path, /data and
        // /data/phones included, reads the joined DATA view.
        String table = path.equals("/contacts") ? "contacts" : DATA;
        if (path.equals("/data/phones"))
            selection = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" + (selection == null ? "" : " and (" + selection + ")");
        Cursor cursor = db.rawQuery("select " + String.join(",", projection) + " from " + table
                + (selection == null ? "" : " where " + selection) + (sort == null ? "" : " order by " + sort), args);
        // getCount forces the cursor to read its rows now, so a held query has fixed its results
        // before it waits.
        cursor.getCount();
        // Reading and clearing hold before acquiring means that only this query waits; the queries
        // after it return at once.
        Semaphore held = hold;
        hold = null;
        if (held != null)
            held.acquireUninterruptibly();
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Every update goes to the contacts table whatever the Uri; insert and delete below change
        // nothing.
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
