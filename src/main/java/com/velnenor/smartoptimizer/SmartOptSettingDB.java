/*
 * Wraps a content-provider table of rows holding an _id, a package name and an optimization
 * status, used as a whitelist store. Every query, insert, update and delete goes through getUri.
 * getUri asks SmartOptCenter on each call whether the alternate provider exists, so one instance
 * can switch providers between calls. Reads return names from column 1 or a status from column 2,
 * and writeWBItem keeps at most one row per name. A null cursor from the resolver is treated as
 * having no rows.
 */
package com.velnenor.smartoptimizer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnenor.smartoptimizer.commondefine.AppEntry;
import com.velnenor.smartoptimizer.db.Profile;

import java.util.ArrayList;
import java.util.List;

public class SmartOptSettingDB {

    private static final String TAG = "SmartOptSettingDB";
    private Cursor mCursor = null;
    private ContentResolver mContentResolver = null;

    /**
     * Only getUri reads this, to reach SmartOptCenter.
     */
    private Context mContext;

    /**
     * Chosen again on every call rather than cached, so each operation follows whichever provider
     * SmartOptCenter reports at that moment.
     */
    private Uri getUri() {
        if (SmartOptCenter.getSmartOptCenter(mContext).isPoProviderExist()) {
            Log.d(TAG, "getUri: po provider");
            return Profile.POPROVIDER_URI;
        } else {
            Log.d(TAG, "getUri: provider");
            return Profile.CONTENT_URI;
        }
    }

    SmartOptSettingDB(Context context) {
        mContentResolver = context.getContentResolver();
        mCursor = null;
        mContext = context;
    }

    /**
     * get white list items from content provider with the given status
     */
    public List<String> readAllWBItemsWithStatus(int poLevel) {
        // Status values stored in the table are POLevel ordinals, passed as strings in the
        // selection arguments.
        Cursor cursor = mContentResolver.query(getUri(), null,
                "status=?", new String[] { String.valueOf(poLevel) }, null);

        List<String> items = new ArrayList<String>();

        // A null cursor yields an empty list, so callers can iterate without a null check.
        if (cursor == null) {
            return items;
        }
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    items.add(cursor.getString(1));
                }
            }
        } finally {
            cursor.close();
        }

        return items;
    }

    /**
     * get white list items from content provider with an optimized status
     */
    public List<String> readAllWBItemsWithOptimized() {
        // Matches either the intelligent or the enhance level but not the no-optimizer level,
        // which is how removeAllRunnable finds the rows it must reset.
        Cursor cursor = mContentResolver.query(getUri(), null,
                "status=? or status=?",
                new String[] {
                        String.valueOf(AppEntry.POLevel.PO_LEVEL_INTELLIGENT.ordinal()),
                        String.valueOf(AppEntry.POLevel.PO_LEVEL_ENHANCE.ordinal())
                }, null);

        List<String> items = new ArrayList<String>();

        if (cursor == null) {
            return items;
        }
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    items.add(cursor.getString(1));
                }
            }
        } finally {
            cursor.close();
        }

        return items;
    }

    /**
     * Return the status of this item, or {@link #DEFAULT_VALUE} if it does
     * not exist.
     */
    public int readWBItem(String name) {
        // Only the first matching row is read, taking its status from column 2; DEFAULT_VALUE is
        // returned when there is no row or no cursor.
        int ret = DEFAULT_VALUE;
        Cursor cursor = mContentResolver.query(getUri(), null,
                "name=?", new String[] { name }, null);

        if (cursor == null) {
            return ret;
        }
        try {
            if (cursor.moveToNext()) {
                ret = cursor.getInt(2);
            }
        } finally {
            cursor.close();
        }
        return ret;
    }

    /**
     * If this item existed, modify status to the status parameter and return
     * previous one. If not exist, create it and set status to the status
     * parameter and return {@link #DEFAULT_VALUE}
     */
    public int writeWBItem(String name, int status) {
        int ret = DEFAULT_VALUE;
        Cursor cursor = mContentResolver.query(getUri(), null,
                "name= ?", new String[] { name }, null);

        // With a null cursor nothing is written, and the caller gets DEFAULT_VALUE just as for a
        // newly created item.
        if (null == cursor) {
            return ret;
        }
        try {
            // For example, given rows (_id 4, status 1) and (_id 9, status 2) for one name,
            // writing status 3 returns 1, deletes row 9 and updates row 4 to 3; which row counts
            // as first follows the provider's default order.
            if (cursor.getCount() >= 1) {
                boolean flag = false;
                // Extra rows with the same name are deleted by _id so only the first survives,
                // and ret keeps the first row's status.
                while (cursor.moveToNext()) {
                    if (!flag) {
                        ret = cursor.getInt(2);// return the first one status
                        flag = true;
                    } else {
                        long removeId = cursor.getLong(0);
                        String removeName = cursor.getString(1);
                        Log.d(TAG, "more than one items existed need remove " + removeName);
                        mContentResolver.delete(getUri(),
                                "_id=?", new String[] { String.valueOf(removeId) });
                    }
                }
                // The update matches by name, so running it after the duplicate deletes touches
                // only the single remaining row.
                updateWBItem(name, status);
            } else {
                insertWBItem(name, status);
            }
        } finally {
            cursor.close();
        }
        return ret;
    }

    /**
     * Always returns 1 whatever the provider does, and writeWBItem ignores the result;
     * updateWBItem behaves the same way.
     */
    private int insertWBItem(String name, int status) {
        ContentValues values = new ContentValues(2);
        values.put("name", name);
        values.put("status", status);
        mContentResolver.insert(getUri(), values);
        return 1;
    }

    private int updateWBItem(String name, int status) {
        ContentValues cv = new ContentValues(2);
        cv.put("name", name);
        cv.put("status", status);
        mContentResolver.update(getUri(), cv, "name = ? ",
                new String[] { name });
        return 1;
    }

    /**
     * Removes every row with this name, duplicates included, and returns the provider's count of
     * deleted rows.
     */
    public int deleteWBItem(String name) {
        return mContentResolver.delete(getUri(),
                "name= ?", new String[] { name });
    }

    /**
     * Lists the name of every row regardless of status; Utils.repairAppList compares these names
     * against the installed packages.
     */
    public List<String> getAllWBItems() {
        List<String> packageNames = new ArrayList<String>();
        Cursor cursor = mContentResolver.query(getUri(), null, null, null,
                null);
        if (cursor == null) {
            return packageNames;
        }
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(1);
                packageNames.add(packageName);
            }
        }
        cursor.close();
        return packageNames;
    }

    /**
     * Returned by readWBItem for a missing item and by writeWBItem when it creates one or gets no
     * cursor.
     */
    public static final int DEFAULT_VALUE = 15;
}
