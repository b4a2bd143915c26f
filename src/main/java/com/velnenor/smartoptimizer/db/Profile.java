package com.velnenor.smartoptimizer.db;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Contract constants for the profile table and the poprovider app lists.
 */
public class Profile {
    /**
     * The authority for the DB provider.
     */
    public static final String AUTHORITY = "com.velnenor.smartoptimizer.provider";

    /**
     * A content:// style uri to the authority for the profile table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/profile");

    /** Constants to be used for database access for poprovider */
    public static final Uri POPROVIDER_URI = Uri.parse("content://"
            + Profile.PO_PROVIDER_PACKAGE_NAME + ".OptimizerProvider" + "/AppLists");
    /**
     * A String constant, so POPROVIDER_URI above can use it even though it is declared later.
     */
    public static final String PO_PROVIDER_PACKAGE_NAME
            = "jp.co.sony.mc.poprovider";

    /**
     * The MIME type of a directory of items.
     */
    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE
                    + "/vnd.smartOptimizer.profile";

    /**
     * The MIME type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE
                    + "/vnd.smartOptimizer.profile";

    /**
     * Must match the "profile" path registered in the provider's UriMatcher and in CONTENT_URI.
     */
    public static final String TABLE_NAME = "profile";

    /*
     * constants for DB columns.
     */
    /** The unique ID for a row. */
    public static final String COLUMN_ID = "_id";
    /** Name of the Item. */
    public static final String COLUMN_NAME = "name";
    /** The status of the Profile */
    public static final String COLUMN_STATUS = "status";


    /*
     * UriMatcher codes for the profile table and a single profile row.
     */
    public static final int ITEM_INDEX = 0;
    /**
     * These codes must differ from each other and from UriMatcher.NO_MATCH (-1), or URIs would be
     * routed to the wrong case.
     */
    public static final int ITEM_ID_INDEX = 1;

}
