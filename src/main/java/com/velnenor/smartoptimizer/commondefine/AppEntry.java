/*
 * Holds one app's package, label, icon, install origin, bitness and background-activity level, and
 * reads or writes that level through an IPowerOptimizerInterface. The constructor taking a
 * PackageManager loads the label and icon at once. The lighter constructor sets only the package
 * and origin, leaving loadAppEntryInfoExt to fill in the label, icon, level and bitness. A
 * RemoteException from the interface is printed, and loadAppEntryInfoExt turns any exception into
 * a false result. The non-Ext enable and disable methods only log.
 */
package com.velnenor.smartoptimizer.commondefine;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.cta.util.IPowerOptimizerInterface;

public class AppEntry  {

    private static final String TAG = "SmartOpt-AppEntry";
    public enum POLevel {
        PO_LEVEL_NO_OPTIMIZER, PO_LEVEL_INTELLIGENT, PO_LEVEL_ENHANCE, PO_LEVEL_UNKNOWN;
        private static POLevel[] values = null;
        /**
         * Maps an ordinal to its constant through a cached values() array, so 0 gives
         * PO_LEVEL_NO_OPTIMIZER and 3 gives PO_LEVEL_UNKNOWN; any value outside 0 to 3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static POLevel fromInt(int i) {
          if (values == null) {
              values = POLevel.values();
          }
          return values[i];
        }
      }
    public static final int APK_POST_INSTALLED = 0;
    public static final int APK_PRE_INSTALLED = 1;

    /**
     * These are the status codes sent to the interface: disableAutoStartExt sends 1 and
     * enableAutoStartExt sends 0.
     */
    private static final int DISABLE_BACKGROUND_ACTION = 1;
    private static final int ENABLE_BACKGROUND_ACTION = 0;

    private ApplicationInfo mAppInfo;
    public String mPkgName;
    public String mLabel;
    public Drawable mIcon;
    public POLevel mPOLevel;
    public String mBitType;
    public boolean mbAutoBootStarted = false;
    public boolean mbAutoBackgroundStarted = false;
    public boolean mbDefaultSMSReceiver = false;
    /**
     * Both constructors overwrite the -1, so after construction this is always one of the APK_
     * constants.
     */
    public int mApkInstalledFlag = -1;
    public boolean mChecked = false;
    public AppEntry(ApplicationInfo appInfo, PackageManager pm) {
        mAppInfo = appInfo;
        mPkgName = appInfo.packageName;
        // Updated system apps count as preinstalled along with system apps; every other app is
        // post-installed.
        if (((mAppInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                || ((mAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
            mApkInstalledFlag = APK_PRE_INSTALLED;
        } else {
            mApkInstalledFlag = APK_POST_INSTALLED;
        }
        CharSequence label = mAppInfo.loadLabel(pm);
        // A null label falls back to the package name.
        mLabel = label != null ? label.toString() : mAppInfo.packageName;
        mIcon = pm.getApplicationIcon(mAppInfo);
    }

    public AppEntry(ApplicationInfo appInfo) {
        mAppInfo = appInfo;
        mPkgName = appInfo.packageName;
        if (((mAppInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
            || ((mAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
            mApkInstalledFlag = APK_PRE_INSTALLED;
        } else {
            mApkInstalledFlag = APK_POST_INSTALLED;
        }
   }

    @Override
    public String toString() {
      return "pacakgeName=" + mPkgName
      + " ApplicationInfo =" + mAppInfo.toString()
      + " PackageInfo=" + mAppInfo.toString();
    }
    public void disableAutoStartExt(
            PackageManager pm, IPowerOptimizerInterface poi) {
        // Without an interface nothing happens, and a RemoteException is printed and swallowed, so
        // the caller cannot tell whether the change took effect.
        if (poi != null) {
            try {
                poi.setBackgroundActivityStatus(
                        mPkgName,
                        mAppInfo.uid,
                        DISABLE_BACKGROUND_ACTION,
                        false);
             } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

    }

    public void enableAutoStartExt(
            PackageManager pm, IPowerOptimizerInterface poi) {
        if (poi != null) {
            try {
                poi.setBackgroundActivityStatus(
                        mPkgName,
                        mAppInfo.uid,
                        ENABLE_BACKGROUND_ACTION,
                        false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

    }

    /**
     * type is sent unchanged as the status, so the caller chooses the code that the other two
     * methods fix at 1 or 0.
     */
    public void setAutoStartExt(IPowerOptimizerInterface poi, int type) {
        if (poi != null) {
            try {
                poi.setBackgroundActivityStatus(
                        mPkgName,
                        mAppInfo.uid, type,
                        false);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

    }

    public void disableAutoStart(PackageManager pm) {
        Log.e(TAG, "diable " + mPkgName);
    }

    public void enableAutoStart(PackageManager pm) {
        Log.e(TAG, "enable " + mPkgName);
    }

    private boolean componentEnabled(int state) {
        // DEFAULT counts as enabled along with ENABLED; any other state returns false.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    public boolean loadAppEntryInfoExt(PackageManager pm,
            IPowerOptimizerInterface poi,
            int prePoLevel) {
        try {
            CharSequence label = mAppInfo.loadLabel(pm);
            mLabel = label != null ? label.toString() : mAppInfo.packageName;
            mIcon = pm.getApplicationIcon(mAppInfo);
            // Without an interface the level stays 0, and the app is treated as not optimized.
            int poLevel = 0;
            if (poi != null) {
                poLevel = poi.getBackgroundActivityStatus(
                        mPkgName,
                        prePoLevel);
                Log.d(TAG, "getBackgroundActivityStatus: " + mPkgName + ":" + poLevel);
            }
            // Any nonzero status maps to PO_LEVEL_INTELLIGENT; PO_LEVEL_ENHANCE and
            // PO_LEVEL_UNKNOWN are not produced here.
            if (poLevel == 0) {
                mPOLevel = POLevel.PO_LEVEL_NO_OPTIMIZER;
            } else {
                mPOLevel = POLevel.PO_LEVEL_INTELLIGENT;
            }
            mBitType = "32"; //default set 32
            // Failures of the 64-bit query are caught here, so they keep "32" and do not make the
            // whole load return false.
            try {
                if (poi != null) {
                    if (poi.isApp64Bit(mPkgName)) {
                        mBitType =  "64";
                     }
                }
            } catch ( Exception e) {
             }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
