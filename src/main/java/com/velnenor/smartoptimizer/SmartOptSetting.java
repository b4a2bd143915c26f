/*
 * Wraps one private SharedPreferences file that maps package names to int values and config keys
 * to booleans. The constructor opens the file and makes a single editor, which every write reuses
 * and commits synchronously. getAllPkgNames does the reverse lookup, listing the packages whose
 * stored value equals a given one.
 */
package com.velnenor.smartoptimizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to save and load data and do some necessary operate on the settings.
 */
class SmartOptSetting {
    private SharedPreferences mSharedPreferences = null;
    private SharedPreferences.Editor mEditor = null;
    private Context mContext = null;

    /**
     * Returned for any package that has no stored value.
     */
    private static final int DEFAULTVALUE = 15;

    /**
     * The only construction and init the context and setting file
     */
    SmartOptSetting(Context context, String filename) {
        mContext = context;
        openSettingsFile(filename);
    }

    /**
     * A instance must call this first to make the file open
     */
    private boolean openSettingsFile(String filename) {
        if (mContext != null) {
            mSharedPreferences = mContext.getSharedPreferences(filename, Context.MODE_PRIVATE);
            mEditor = mSharedPreferences.edit();
        } else {
            return false;
        }
        return true;
    }

    int readWBItem(String pkg) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getInt(pkg, DEFAULTVALUE);
        }
        return DEFAULTVALUE;
    }

    boolean writeWBItem(String key, int value) {
        if (null != mEditor) {
            mEditor.putInt(key, value);
            // commit() writes synchronously, so the value is on disk when this returns true.
            mEditor.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pairs the i-th key with the i-th value, relying on the map's keySet and values iterating in
     * the same order. For example, {"a":15, "b":3} with attr 3 gives ["b"]. Returns null, not an
     * empty list, when no entry holds attr.
     */
    List<String> getAllPkgNames(int attr) {
        Map<String, Integer> wbMap = (HashMap<String, Integer>) mSharedPreferences.getAll();
        Log.d("SmartOptSetting:", "btList" + wbMap);
        if (null != wbMap && wbMap.size() > 0 && (wbMap.containsValue(attr))) {
            List<String> wbPkgs = new ArrayList<String>(wbMap.size());
            Object[] keys = wbMap.keySet().toArray();
            int index = 0;
            for (Integer value : wbMap.values()) {
                // Auto-unboxes the stored Integer for a numeric comparison with attr.
                if (value == attr) {
                    wbPkgs.add(keys[index].toString());
                }
                index++;
            }
            Log.d("SmartOptSetting:", "getAllPkgNames" + wbPkgs);
            return wbPkgs;
        }
        return null;
    }

    /**
     * Only queues a clear on the shared editor; it is written by the next commit from a write
     * method.
     */
    void cleanAll() {
        if (null != mEditor) {
            mEditor.clear();
        }
    }

    /**
     * A missing key, or a file that was never opened, reads as false.
     */
    boolean readConfig(String config) {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getBoolean(config, false);
        }
        return false;
    }

    boolean writeConfig(String key, boolean value) {
        if (null != mEditor) {
            mEditor.putBoolean(key, value);
            mEditor.commit();
            return true;
        } else {
            return false;
        }
    }
}
