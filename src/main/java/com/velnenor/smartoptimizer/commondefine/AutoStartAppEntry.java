/*
 * Pairs a package name with its auto-start flag; mAppEntry starts null so callers can attach the
 * full AppEntry later.
 */
package com.velnenor.smartoptimizer.commondefine;

public class AutoStartAppEntry {
    public String mPackageName;
    public boolean mIsAutoStart;
    public AppEntry mAppEntry;

    public AutoStartAppEntry(String entry, boolean autoStart) {
        mPackageName = entry;
        mIsAutoStart = autoStart;
        mAppEntry = null;
    }
}
