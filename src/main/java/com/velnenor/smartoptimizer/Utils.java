/*
 * Reconciles the whitelist database with the packages actually installed, and is called by the
 * boot recovery path once a service is bound. It gives up early when any argument is null, when
 * the service does not report package-list permission, or when no applications can be listed.
 * Otherwise, each database name that is not a non-system installed app is released from the
 * service and deleted from the database.
 */
package com.velnenor.smartoptimizer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.cta.util.IPowerOptimizerInterface;
import com.velnenor.smartoptimizer.commondefine.AppEntry;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
    * repair applist to avoid incoherence between Invisive Optimizer and
    * PowerOptimizer
    * 1.if there is any packages are system app or deleted app in DB, insure
    * PO do not control them
    * 2.scan pacakge there, disable PO optimize background activity, remove
    * those items from DB.
    */
    public static void repairAppList(final PackageManager packageManager,
            SmartOptSettingDB db, IPowerOptimizerInterface remote) {
        if (db == null || remote == null || packageManager == null) {
            Log.e("repairAppList", "packageManager or db or remote is null, return");
            return;
        }
        try {
            int priv = remote.getPOPackageListPermission();
            // Only the value 1 counts as granted; any other result, or a RemoteException, ends the
            // repair with nothing changed.
            if (priv != 1) {
                Log.e("repairAppList", "PO do not have package list permission");
                return;
            }
        } catch (RemoteException ex) {
            Log.e("repairAppList", "catch e: " + ex.toString());
            return;
        }

        List<ApplicationInfo> pkgLists = packageManager
                .getInstalledApplications(PackageManager.GET_META_DATA);
        // remove system and unavaliable in DB.
        if (pkgLists == null || pkgLists.isEmpty()) {
            Log.e("repairAppList", "pkgLists is null or empty");
            return;
        }
        ArrayList<String> installApp = new ArrayList<String>();
        for (ApplicationInfo pkg : pkgLists) {
            // Both system apps and updated system apps are left out, so any of their names found
            // in the database are handled as stale.
            if ((pkg.flags & (ApplicationInfo.FLAG_SYSTEM)) == 0
                    && (pkg.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                installApp.add(pkg.packageName);
            }
        }

        List<String> wbItems = db.getAllWBItems();
        for (String item : wbItems) {
            if (!installApp.contains(item)) {
                Log.e("repairAppList",
                        item + " is in DB, but it is not installed app, maybe it is sytemapp or deleted");
                try {
                    // Sends action 0 with the no-optimizer level and false as the last flag, where
                    // the receiver's calls pass true.
                    Log.e("repairAppList", "setBackgroundActivityStatus in " + item + " return: "
                            + remote.setBackgroundActivityStatus(
                                    item, 0,
                                    AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER.ordinal(),
                                    false));
                } catch (RemoteException ex) {
                    Log.e("repairAppList", "catch e: " + ex.toString());
                }
                // Deletion does not depend on the remote call succeeding; a RemoteException above
                // is only logged.
                db.deleteWBItem(item);
                Log.e("repairAppList", "remove " + item + " from PO List");
            } else {
                Log.d("repairAppList", item + " is in DB and it is installed app");
            }
        }
    }
}
