/*
 * Tests the content provider behind Profile.CONTENT_URI directly: insert, query by selection or by
 * item id, update, delete, MIME types, and rejection of URIs it does not serve. Rows hold the id
 * in column 0, the name in column 1 and the status in column 2.
 */
package com.velnenor.smartoptimizer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WBProviderTest {
    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the new row's item URI, which carries its id.
     */
    private Uri insert(String name, int status) {
        ContentValues values = new ContentValues();
        values.put(Profile.COLUMN_NAME, name);
        values.put(Profile.COLUMN_STATUS, status);
        return resolver.insert(Profile.CONTENT_URI, values);
    }

    private int count(Uri uri, String selection, String... args) {
        // An empty args array is passed on as null.
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args,
                null)) {
            return c.getCount();
        }
    }

    @Test
    public void storesQueriesUpdatesAndDeletesLevels() {
        Uri alpha = insert("com.example.alpha", 1);
        insert("com.example.bravo", 2);
        assertEquals(2, count(Profile.CONTENT_URI, null));
        assertEquals(1, count(Profile.CONTENT_URI, "status=?", "2"));
        // The id replaces the caller's selection.
        try (Cursor c = resolver.query(alpha, null, "status=2", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(ContentUris.parseId(alpha), c.getLong(0));
            assertEquals("com.example.alpha", c.getString(1));
            assertEquals(1, c.getInt(2));
        }

        List<Uri> changes = new ArrayList<>();
        // The observer is registered after the inserts, so it records only the later update and
        // delete.
        resolver.registerContentObserver(Profile.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues update = new ContentValues();
        update.put(Profile.COLUMN_NAME, "com.example.bravo");
        update.put(Profile.COLUMN_STATUS, 0);
        // Updating the directory URI picks the row by the name in the values rather than by the
        // selection, so only Bravo changes, to status 0.
        assertEquals(1, resolver.update(Profile.CONTENT_URI, update, "ignored", null));
        assertEquals(1, count(Profile.CONTENT_URI, "status=?", "0"));
        update.remove(Profile.COLUMN_NAME);
        // Without a name nothing matches and 0 comes back; the expected changes list shows that
        // this update sends no notification.
        assertEquals(0, resolver.update(Profile.CONTENT_URI, update, null, null));

        // Delete does honour its selection and removes Alpha only.
        assertEquals(1, resolver.delete(Profile.CONTENT_URI, "name=?",
                new String[] {"com.example.alpha"}));
        assertEquals(1, count(Profile.CONTENT_URI, null));
        assertEquals(Arrays.asList(Profile.CONTENT_URI, Profile.CONTENT_URI), changes);
    }

    @Test
    public void typesAndUnknownUris() {
        // Directory and item URIs report different MIME types.
        assertEquals(Profile.CONTENT_TYPE, resolver.getType(Profile.CONTENT_URI));
        assertEquals(Profile.CONTENT_ITEM_TYPE,
                resolver.getType(ContentUris.withAppendedId(Profile.CONTENT_URI, 3)));
        Uri unknown = Uri.parse("content://" + Profile.AUTHORITY + "/other");
        Uri item = ContentUris.withAppendedId(Profile.CONTENT_URI, 3);
        // A path the provider does not map throws on query.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(unknown, null, null, null, null));
        // Item URIs serve only queries: insert, update and delete on one each throw.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(item, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(item, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(item, null, null));
    }
}
