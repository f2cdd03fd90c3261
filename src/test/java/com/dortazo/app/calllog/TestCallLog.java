/*
 * Stands in for the device's call log in Robolectric tests. install registers the provider under
 * CallLog.AUTHORITY, and onCreate builds an in-memory SQLite table named calls; query, insert and
 * delete pass straight through to that table. Tests seed rows with add and check them with count,
 * and both work on the table directly rather than going through a content resolver.
 */
package com.dortazo.app.calllog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

/**
 * The device's call log for tests: a provider at CallLog.AUTHORITY over an in-memory table with the columns
 * the app reads.
 */
public class TestCallLog extends ContentProvider {

    /**
     * In-memory database made in onCreate; add, count and every provider method need it, and
     * install sees that onCreate has run before a test gets the provider.
     */
    private SQLiteDatabase db;

    public static TestCallLog install() {
        return Robolectric.setupContentProvider(TestCallLog.class, CallLog.AUTHORITY);
    }

    /**
     * Adds a call; calls added later get larger ids, as on a device.
     */
    public long add(String number, String cachedName, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, cachedName);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, "30");
        // Returns the new row id. The AUTOINCREMENT key never reuses an id, so a later call gets a
        // larger one even after rows are deleted.
        return db.insert("calls", null, values);
    }

    public int count() {
        try (Cursor cursor = db.rawQuery("select count(*) from calls", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, type INTEGER,"
                + " date INTEGER, duration TEXT, normalized_number TEXT, photo_uri TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("calls", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row id from the insert is appended to the uri the caller used, so the caller gets
        // back a uri for the row it added.
        return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("calls", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
