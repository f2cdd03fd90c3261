/*
 * Turns an image Uri from a picker into a file path on disk. getPath handles document Uris from
 * the storage access framework first, by their provider, then plain content Uris, then file Uris.
 * getDataColumn runs the query for the data column in the content cases and turns provider errors
 * into null.
 */
package com.dortazo.app.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class PathUtils {

    /**
     * Resolves a picked image Uri to a file path: file Uris, MediaStore content Uris and the
     * documents of external storage, downloads and media images. Returns null when the Uri cannot
     * be resolved to a file path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        // Document Uris exist only from API 19, so the check is gated on it. A document Uri that
        // none of the branches below resolves returns null rather than falling through to the
        // content case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String documentId = DocumentsContract.getDocumentId(uri);
            String[] split = documentId.split(":");

            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume maps to a path: "primary:DCIM/a.jpg" becomes the
                // external storage directory plus "/DCIM/a.jpg". Other volumes give null.
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if (documentId.startsWith("raw:")) {
                    // An id such as "raw:/storage/x.pdf" already holds the path, which is returned
                    // without the four-character prefix.
                    return documentId.substring(4);
                }
                try {
                    // Any other id must be a numeric row id. A non-number throws
                    // NumberFormatException and gives null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(documentId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // Only image documents are looked up, by _ID: "image:42" queries image row 42.
                if (split.length > 1 && "image".equals(split[0])) {
                    return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
                }
            }
            return null;
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }

        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row counts. getColumnIndexOrThrow throws IllegalArgumentException
                // when the column is absent, and the catch below handles it.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (IllegalArgumentException | SecurityException e) {
            // The provider has no file path column or refuses the query.
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including a return from inside the try.
                cursor.close();
            }
        }
        return null;
    }
}
