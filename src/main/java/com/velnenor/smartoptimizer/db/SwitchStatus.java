package com.velnenor.smartoptimizer.db;

import android.net.Uri;

/**
 * Contract constants for the poprovider switch status.
 */
public class SwitchStatus {

    /** Constants to be used for database access for poprovider */
    public static final Uri POPROVIDER_URI = Uri.parse("content://"
            + Profile.PO_PROVIDER_PACKAGE_NAME + ".OptimizerProvider"
            + "/SwitchStatus");

    /**
     * Name of the poprovider SwitchStatus row that holds the auto optimize switch.
     */
    public static final String KEY_AUTO_OPTIMIZE = "auto_optimizer";
    public static final int AUTO_OPTIMIZE_STATUS_OFF = 0;
    public static final int AUTO_OPTIMIZE_STATUS_ON = 1;

    /**
     * constants for DB columns.
     */
    public static final String COLUMN_NAME = "name";
    /**
     * Holds AUTO_OPTIMIZE_STATUS_OFF or AUTO_OPTIMIZE_STATUS_ON.
     */
    public static final String COLUMN_STATUS = "status";
}
