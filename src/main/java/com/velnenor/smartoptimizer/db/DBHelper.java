package com.velnenor.smartoptimizer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database behind WBProvider. The profile columns keep the order SmartOptSettingDB
 * reads them by position: _id, name, status.
 */
class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "smartoptimizer.db";
    private static final int DATABASE_VERSION = 1;

    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Profile.TABLE_NAME + " ("
                + Profile.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Profile.COLUMN_NAME + " TEXT, "
                + Profile.COLUMN_STATUS + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
