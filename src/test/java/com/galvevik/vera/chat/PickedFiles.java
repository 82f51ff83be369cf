/*
 * Serves test content URIs to a content resolver. The MIME type comes from the extension of the
 * URI's last path segment. A query answers with one row that gives that segment as the display
 * name, plus a size. Insert, update and delete change nothing.
 */
package com.galvevik.vera.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** The files a picker app hands back: content://picker.test/<name>, name and type (their content is given to the resolver by the test). */
public class PickedFiles extends ContentProvider {

    static final String AUTHORITY = "picker.test";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Only the suffix decides: photo.png gives image/png, notes.txt gives text/plain, and
        // anything else gives application/octet-stream.
        return name.endsWith(".png") ? "image/png" : name.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Size is always 0, and the projection, selection and order arguments are ignored, so
        // every query returns this same one-row shape.
        c.addRow(new Object[]{uri.getLastPathSegment(), 0L});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
