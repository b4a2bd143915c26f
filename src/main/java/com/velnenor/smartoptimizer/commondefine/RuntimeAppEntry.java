/*
 * Collects one uid's running processes together with its PSS and system memory info, and turns
 * them into display strings and a best-guess package name. Callers fill mRunningApps, pss and
 * mSysMemoryInfo directly, and the methods here only read them.
 */
package com.velnenor.smartoptimizer.commondefine;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RuntimeAppEntry {

    private static final String TAG = "SmartOpt-RuntimeEntry";

    public static final String ALL_SYSTEM = "all-system";

    public static int MEMTYPE_APP = 2;

    public String mPackageName;

    public boolean mChecked;

    public int uid;

    public ActivityManager.MemoryInfo mSysMemoryInfo;
    public HashMap<String, RunningAppProcessInfo> mRunningApps = new HashMap<String, RunningAppProcessInfo>();
    public  long pss;

    public AppEntry mAppEntry;

    public RuntimeAppEntry(int uidIn) {
        uid = uidIn;
        mPackageName = null;
        mAppEntry = null;
    }

    public RuntimeAppEntry(int uidIn, String packageName) {
        uid = uidIn;
        mPackageName = packageName;
        mAppEntry = null;
    }

    /**
     * Appends the process count to " :", giving " :3" for three processes.
     */
    public String getRelatedProcessesNumber() {
        return " :" + mRunningApps.size();
    }
    /**
     * Indexes 0 and 1 need mSysMemoryInfo set and give total and available memory in MiB, since >>
     * 20 divides bytes by 1048576. MEMTYPE_APP reads pss as KiB, so 153600 gives " : 150.00MB".
     * Any other index gives a single space.
     */
    public String getSystemMemoryStringValue(int indexItem) {
        String memInformation;
        if (indexItem == 0) {
            memInformation =
                    String.valueOf(mSysMemoryInfo.totalMem >> 20);
        } else if (indexItem == 1) {
            memInformation =
                    String.valueOf(mSysMemoryInfo.availMem >> 20);
        } else if (indexItem == MEMTYPE_APP) {
                memInformation =
                        " : "
                        +  new DecimalFormat("0.00").format(pss/1024.0f)
                        + "MB" ;
           } else {
            memInformation = " ";
        }
        return memInformation;
    }

    /**
     * Each process contributes the package of the component behind its importance or, when there
     * is none, every package in its pkgList. The shortest name wins, so com.a.b beats com.a.b.svc.
     * Ties keep the first name seen in the map's unspecified order, and an empty map returns null.
     */
    public String guessPackageName() {
        ArrayList<String> guessPkgNames = new  ArrayList<String>();
        for (RunningAppProcessInfo info : mRunningApps.values()) {
            if (info.importanceReasonComponent == null) {
                for (String pkgName : info.pkgList) {
                    guessPkgNames.add(pkgName);
                }
            } else {
                ComponentName cpn = info.importanceReasonComponent;
                String name = cpn.getPackageName();
                guessPkgNames.add(name);
            }
        }

        String guessName = null;
        // find shortest name
        for (String pkgName : guessPkgNames) {
            if (guessName == null) {
                guessName = pkgName;
            } else {
                if (guessName.length() > pkgName.length()) {
                    guessName = pkgName;
                }
            }
        }

        return guessName;

    }
}
