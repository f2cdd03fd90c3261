/*
 * Registers a minimal provider under the MediaStore authority so that a test can start the camera.
 * Only call() does any work: it returns a Bundle whose EXTRA_STREAM is a file Uri. The other
 * provider methods return null or 0, and onCreate always succeeds.
 */
package com.dortazo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Stands in for the device's media provider (Robolectric has none) as far as starting the camera needs it: the scan
 * that Android runs on the photo's target file answers with that file's own Uri, where a test writes the photo.
 */
public class DeviceMedia extends ContentProvider {

    public static void install() {
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle scanned = new Bundle();
        // arg is read as a file path and handed back as a file: Uri for that same path, so no
        // separate media entry exists.
        scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return scanned;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
