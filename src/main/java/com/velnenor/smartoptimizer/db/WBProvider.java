/*
 * Serves the profile table through Android's ContentProvider interface. A static UriMatcher maps
 * the whole-table URI and single-row URIs to codes, and each operation checks that code before
 * using the SQLite handle that onCreate opens once and all methods share. Writes notify the
 * ContentResolver so that cursors from query, which carry a notification URI, can learn of
 * changes.
 */
package com.velnenor.smartoptimizer.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider for the profile table.
 */
public class WBProvider extends ContentProvider {

    private static final UriMatcher mMatcher;

    static {
        // URIs that match neither pattern yield NO_MATCH, and every switch or check below rejects
        // that with IllegalArgumentException.
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mMatcher.addURI(Profile.AUTHORITY, "profile", Profile.ITEM_INDEX);
        mMatcher.addURI(Profile.AUTHORITY, "profile/#", Profile.ITEM_ID_INDEX);
    }

    DBHelper mDbHelper = null;
    SQLiteDatabase db = null;

    private static final String SQL_UPDATE_ITEM_SET_STATUS =
            "UPDATE " + Profile.TABLE_NAME + "set"
                    + Profile.COLUMN_STATUS + "=? WHERE" + Profile.COLUMN_NAME + "=?";
    private static final String SOL_WHERE_ITEM_NAME =
            Profile.COLUMN_NAME + "=?";

    @Override
    public boolean onCreate() {
        mDbHelper = new DBHelper(getContext());
        db = mDbHelper.getReadableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        switch (mMatcher.match(uri))  {
            case Profile.ITEM_ID_INDEX:
                // For a row URI such as profile/7, any caller selection is replaced by _id=7, and
                // control then falls through to the shared query; selectionArgs is still passed
                // on.
                selection = Profile.COLUMN_ID + "=" + uri.getLastPathSegment();
            case Profile.ITEM_INDEX:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }

        Cursor cursor = db.query(Profile.TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (mMatcher.match(uri)) {
            case Profile.ITEM_INDEX:
                return Profile.CONTENT_TYPE;
            case Profile.ITEM_ID_INDEX:
                return Profile.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are accepted only on the table URI, not on a row URI.
        if (mMatcher.match(uri) != Profile.ITEM_INDEX)  {
            throw new IllegalArgumentException("Unknown URI" + uri);
        }

        long id = db.insert(Profile.TABLE_NAME,
                null, values);
        // SQLite's insert returns -1 on failure; this check also rejects 0.
        if (id <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        Uri _uri = ContentUris.withAppendedId(Profile.CONTENT_URI, id);
        ContentResolver cr = getContext().getContentResolver();

        if (null != cr) {
            cr.notifyChange(_uri, null);
        }
        return _uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (mMatcher.match(uri) != Profile.ITEM_INDEX) {
            throw new IllegalArgumentException("Unknown URI" + uri);
        }
        int rows = db.delete(Profile.TABLE_NAME, selection, selectionArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        if (mMatcher.match(uri) != Profile.ITEM_INDEX) {
            throw new IllegalArgumentException("Unknown URI" + uri);
        }

        int rows = 0;
        // Only the name and status entries are used: rows are matched by name, ignoring selection
        // and selectionArgs, and only status is written. Without a name nothing is updated, 0 is
        // returned and no change is notified.
        String name = values.getAsString(Profile.COLUMN_NAME);
        if (null != name) {
            Integer status = values.getAsInteger(Profile.COLUMN_STATUS);

            values = new ContentValues();
            // A missing status entry is stored as null.
            values.put(Profile.COLUMN_STATUS, status);

            rows = db.update(Profile.TABLE_NAME, values,
                    Profile.COLUMN_NAME + "=?", new String[]{name});
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }
}
