package com.velnenor.smartoptimizer;

import com.velnenor.smartoptimizer.db.Profile;

/**
 * Packages the app leaves out of its lists: its own parts, which must not be optimized or killed
 * from here.
 */
class AppFilter {
    private static final String CTA_PACKAGE_NAME = "com.velnenor.cta";

    static boolean specialFilter(String packageName) {
        return BuildConfig.APPLICATION_ID.equals(packageName)
                || CTA_PACKAGE_NAME.equals(packageName)
                || Profile.PO_PROVIDER_PACKAGE_NAME.equals(packageName);
    }
}
