/*
 * Reacts to boot completion and to the REMOVE_ALL_STATE action by starting worker threads, which
 * do the blocking bind-and-wait work off the receiver's thread. On boot, recoverRunnable reads the
 * intelligent and enhance items from SmartOptSettingDB, binds to PowerOptimizerService, lets
 * Utils.repairAppList drop stale entries, then rereads the lists and reapplies each level
 * remotely. The remove action switches auto optimization off, then resets every optimized item to
 * the no-optimizer level both remotely and in the database. Both runnables share
 * mServiceConnection and mSmartOptService, which the connection callbacks set and clear. Each run
 * unbinds when it finishes or times out.
 */
package com.velnenor.smartoptimizer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.cta.util.IPowerOptimizerInterface;
import com.velnenor.smartoptimizer.commondefine.AppEntry;

import java.util.List;

public class SmartOptUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "SmartOptUpdate";
    private static final String CTA_SERVICE_NAME = "com.velnenor.cta.util.PowerOptimizerService";
    private static final String CTA_PACKAGE_NAME = "com.velnenor.cta";

    private static final int APP_STATUS_OPTIMIZED = 1;
    private static final int ENABLE_BACKGROUND_ACTION = 0;
    private static final int DISABLE_BACKGROUND_ACTION = 1;
    private static final String POST_INSTALL_APP_FILE = "postAppSetting";
    private static final String PRE_INSTALL_APP_FILE = "preAppSetting";
    public static final String ACTION_REMOVE_ALL_STATE = "com.velnenor.smartoptimizer.REMOVE_ALL_STATE";

    /**
     * Set by the connection callbacks on the main thread and polled by the worker threads, so
     * volatile is what makes the new binder visible to the polling loops.
     */
    public volatile IPowerOptimizerInterface mSmartOptService = null;
    Context mContext = null;

    /**
     * One connection object serves both runnables; bind and unbind both go through the application
     * context, as Android requires them to match.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mSmartOptService = IPowerOptimizerInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mSmartOptService = null;
        }
    };

    @Override
    public void onReceive(Context context, Intent onReceiveIntent) {
        // Stored in a field because the runnables read it on their own threads after onReceive has
        // returned.
        mContext = context;
        String action = onReceiveIntent.getAction();
        Log.d(TAG, "[SmartOptUpdateReceiver] onReceive: " + action);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(TAG, "receive boot completed message");
            new Thread(recoverRunnable).start();
        } else if (action.equals(ACTION_REMOVE_ALL_STATE)) {
            new Thread(removeAllRunnable).start();
        }
    }

    Runnable recoverRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "before recover");
            SmartOptSettingDB db = new SmartOptSettingDB(mContext);

            List<String> intelligentList = db
                    .readAllWBItemsWithStatus(AppEntry.POLevel.PO_LEVEL_INTELLIGENT.ordinal());
            List<String> enhanceList = db
                    .readAllWBItemsWithStatus(AppEntry.POLevel.PO_LEVEL_ENHANCE.ordinal());

            int index = 0;
            boolean ret = true;
            // Binding happens only if some item is at an optimized level; with both lists empty,
            // neither repair nor reapply runs.
            if (intelligentList.size() > 0 || enhanceList.size() > 0) {

                Intent intent = new Intent(mContext.getApplicationContext(),
                        IPowerOptimizerInterface.class);

                // setClassName replaces the component set by the constructor, so the bind targets
                // PowerOptimizerService in the com.velnenor.cta package.
                intent.setClassName(CTA_PACKAGE_NAME, CTA_SERVICE_NAME);

                mContext.getApplicationContext().bindService(intent,
                        mServiceConnection, Context.BIND_AUTO_CREATE);
                // wait up to a few seconds for the service to connect
                while (ret) {
                    // The limit is checked before each one-second sleep, so index runs from 1 to 6
                    // across six sleeps, giving the service about six seconds; on the seventh pass
                    // index is 6 and the run unbinds and stops.
                    if (index > 5) {
                        Log.d(TAG, "IPowerOptimizerInterface start timeout!");
                        mContext.getApplicationContext().unbindService(mServiceConnection);
                        return;
                    }
                    try {
                        Thread.sleep(1000L);
                        index += 1;
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    // Checked only after a sleep, so even an immediate connection costs at least
                    // one second.
                    if (mSmartOptService != null) {
                        ret = false;
                    }
                }

                // A disconnect nulls the field, so the binder is kept here; a dead one throws
                // RemoteException, which each call below catches.
                IPowerOptimizerInterface service = mSmartOptService;
                // Repair may delete rows and release packages from the service, which is why both
                // lists are read again below instead of reusing the first reads.
                Utils.repairAppList(mContext.getPackageManager(),
                        db, service);

                intelligentList = db
                    .readAllWBItemsWithStatus(AppEntry.POLevel.PO_LEVEL_INTELLIGENT.ordinal());
                enhanceList = db
                    .readAllWBItemsWithStatus(AppEntry.POLevel.PO_LEVEL_ENHANCE.ordinal());

                // Each item is sent action 0 with its own level; a RemoteException skips only that
                // item and the loop goes on.
                for (String item : intelligentList) {
                    try {
                        Log.d(TAG, "setBackgroundActivityStatus in " + item + " return: "
                                + service.setBackgroundActivityStatus(
                                item, ENABLE_BACKGROUND_ACTION,
                                AppEntry.POLevel.PO_LEVEL_INTELLIGENT.ordinal(),
                                true));
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
                for (String item : enhanceList) {
                    try {
                        Log.d(TAG, "setBackgroundActivityStatus in " + item + " return: "
                                + service.setBackgroundActivityStatus(
                                        item, ENABLE_BACKGROUND_ACTION,
                                        AppEntry.POLevel.PO_LEVEL_ENHANCE.ordinal(),
                                        true));
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
                mContext.getApplicationContext().unbindService(mServiceConnection);

                Log.d(TAG, "after recover");
            }
        }
    };

    Runnable removeAllRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "before remove");
            SmartOptSettingDB db = new SmartOptSettingDB(mContext);

            // Auto optimization is switched off first, even when no item is optimized and the rest
            // of the run does nothing.
            SmartOptCenter.getSmartOptCenter(mContext).setAutoOptimizeStatus(false);

            List<String> optimizedList = db
                    .readAllWBItemsWithOptimized();

            boolean ret = true;
            int index = 0;
            if (optimizedList.size() > 0) {

                Intent intent = new Intent(mContext.getApplicationContext(),
                        IPowerOptimizerInterface.class);

                intent.setClassName(CTA_PACKAGE_NAME, CTA_SERVICE_NAME);

                mContext.getApplicationContext().bindService(intent,
                        mServiceConnection, Context.BIND_AUTO_CREATE);
                // wait up to a few seconds for the service to connect
                while (ret) {
                    // Uses the same six-second limit as the boot path; on timeout no row is
                    // rewritten, so every item keeps its optimized status in the database.
                    if (index > 5) {
                        Log.d(TAG, "IPowerOptimizerInterface start timeout!");
                        mContext.getApplicationContext().unbindService(mServiceConnection);
                        return;
                    }
                    try {
                        Thread.sleep(1000L);
                        index += 1;
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    if (mSmartOptService != null) {
                        ret = false;
                    }
                }
                // A disconnect nulls the field, so the binder is kept here; a dead one throws
                // RemoteException, which each call below catches.
                IPowerOptimizerInterface service = mSmartOptService;
                for (String item : optimizedList) {
                    try {
                        // enable background activity and mark the item as
                        // not optimized
                        service.setBackgroundActivityStatus(
                                item, ENABLE_BACKGROUND_ACTION,
                                AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER.ordinal(), true);
                        // The row is rewritten only after the remote call returns, since both
                        // share one try; a RemoteException leaves that item optimized in the
                        // database.
                        db.writeWBItem(item, AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER.ordinal());
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
                mContext.getApplicationContext().unbindService(mServiceConnection);

                Log.d(TAG, "after remove");
            }
        }
    };
}
