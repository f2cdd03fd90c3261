package com.dortazo.app.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.dortazo.app.helpers.ContactQueries;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

/**
 * The device's contacts provider in tests: the contacts' data rows in one SQLite table, read through
 * Data.CONTENT_URI, and one row per contact through Contacts.CONTENT_URI. Other URIs answer no cursor.
 */
public class TestContactsProvider extends ContentProvider {

    /**
     * When set, the next query reads its rows and then waits for a permit before it returns them.
     */
    static volatile Semaphore hold;

    private SQLiteDatabase db;
    private long nextId = 1;

    /**
     * Installs an empty provider; ContactQueries' caches, which live as long as the process, are read anew.
     */
    static TestContactsProvider install() throws ReflectiveOperationException {
        for (String pending : new String[]{"visibleLoadPending", "starredLoadPending"}) {
            Field field = ContactQueries.class.getDeclaredField(pending);
            field.setAccessible(true);
            field.setBoolean(null, true);
        }
        return Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i).append(" TEXT");
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT" + columns
                + ", photo_uri TEXT, lookup TEXT, starred INTEGER, in_visible_group INTEGER)");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, starred, in_visible_group FROM data GROUP BY contact_id");
        return true;
    }

    /**
     * Adds a visible contact: a name row and a phone row per number. Returns the contact's id.
     */
    long add(String name, boolean starred, String... numbers) {
        long id = nextId++;
        addRow(id, StructuredName.CONTENT_ITEM_TYPE, name, starred);
        for (String number : numbers) {
            addRow(id, Phone.CONTENT_ITEM_TYPE, number, starred);
        }
        return id;
    }

    private void addRow(long contactId, String mimeType, String value, boolean starred) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("mimetype", mimeType);
        row.put("data1", value);
        row.put("lookup", "lookup-" + contactId);
        row.put("starred", starred ? 1 : 0);
        row.put("in_visible_group", 1);
        db.insert("data", null, row);
    }

    void changeNumber(String number, String newNumber) {
        ContentValues row = new ContentValues();
        row.put("data1", newNumber);
        db.update("data", row, "data1 = ?", new String[]{number});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        if (uri.getPathSegments().size() > 1 || !(table.equals("data") || table.equals("contacts"))) {
            return null;
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.getCount();
        Semaphore held = hold;
        hold = null;
        if (held != null) {
            held.acquireUninterruptibly();
        }
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
