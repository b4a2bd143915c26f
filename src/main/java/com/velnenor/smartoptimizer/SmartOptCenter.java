/*
 * Coordinates per-app power optimization for a single process-wide instance. It asks a remote
 * IPowerOptimizerInterface service for auto-start apps, running processes and their memory use,
 * and keeps each package's optimization level in SmartOptSettingDB, with on/off switches held in
 * SmartOptSetting files and a content provider. Slow work is posted as messages to AppHandler,
 * which runs on a private HandlerThread created by start(). After each handled command, every
 * registered notify Handler gets MSG_NOTIFY with that command in arg1. mSmartOptService is
 * assigned from outside, and until it is set the service-backed methods return empty lists, -1 or
 * false.
 */
package com.velnenor.smartoptimizer;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.cta.util.AutoStartParcelable;
import com.velnenor.cta.util.IPowerOptimizerInterface;
import com.velnenor.smartoptimizer.commondefine.AppEntry;
import com.velnenor.smartoptimizer.commondefine.AutoStartAppEntry;
import com.velnenor.smartoptimizer.commondefine.RuntimeAppEntry;
import com.velnenor.smartoptimizer.db.Profile;
import com.velnenor.smartoptimizer.db.SwitchStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Instances are only created through getSmartOptCenter(Context), which stores one shared object in
 * gSmartOptCenter.
 */
class SmartOptCenter {
    private static final String TAG = "SmartOptService";
    /**
     * Command codes handled by AppHandler; the same code is echoed back to clients in arg1 of a
     * MSG_NOTIFY message.
     */
    static final int MSG_INIT = 0;
    static final int MSG_NOTIFY = 1;
    static final int MSG_DISABLE_AUTOSTART = 2;
    static final int MSG_ENABLE_AUTOSTART = 3;
    static final int MSG_INIT_APP = 6;
    static final int MSG_RELOAD_APPENTRIES = 10;
    final static int MSG_BOOT_AUTOSTART = 11;
    static final int MSG_INIT_EMPTY = 9;
    private PackageManager mPackageManager = null;
    private Context mContext;
    private ActivityManager mActivityManager = null;
    /**
     * The post- and pre-installed maps are keyed by package name and selected by getAppEntries;
     * reloadAppEntriesInner is the only code here that touches them, and it only clears them.
     */
    private HashMap<String, AppEntry> mCurrentPostInstalledAppEntry = new HashMap<String, AppEntry>();
    private HashMap<String, AppEntry> mCurrentPreInstalledAppEntry = new HashMap<String, AppEntry>();
    /**
     * Keyed by package name and rebuilt on each reLoadAppEntriesNew call; its size is the upper
     * bound for mBlacklistNum.
     */
    private HashMap<String, AppEntry> mCurrentInstalledAppEntry = new HashMap<String, AppEntry>();
    /**
     * Keyed by uid, so processes that share a uid end up in one RuntimeAppEntry.
     */
    private HashMap<Integer, RuntimeAppEntry> mCurrentRuntimeAppEntry = new HashMap<Integer, RuntimeAppEntry>();

    /**
     * Running count of packages moved to an optimizing level, changed one step per entry and
     * clamped to the range from 0 to the installed entry count.
     */
    private int mBlacklistNum = 0;
    private SmartOptSetting mPreInstalledWBFile;
    private SmartOptSetting mPostInstalledWBFile;
    private SmartOptSetting mAllInstalledWBFile;
    private SmartOptSetting mSmartOptConfig;
    private SmartOptSettingDB mAllWhiteBlackDB; //这个是唯一对外使用路径（所有对WBListItem表的读写）

    private boolean dataInited = false;
    private boolean mPolicyAgree = false;
    private boolean mIsNeedReload = true;
    private boolean mAutoOptimized = false;

    /**
     * Compared with AppEntry.mApkInstalledFlag at boot and used by getAppEntries to pick a map.
     */
    private static final int APP_POST_INSTALLED = 0;
    private static final int APP_PRE_INSTALLED = 1;
    private static final int APP_ALL_INSTALLED = 2;
    /**
     * Sent in Message.arg1 so AppHandler knows whether msg.obj holds one AppEntry or an AppEntry
     * array.
     */
    private static final int SINGLE_OPT = 1;
    private static final int BATCH_OPT = 2;


    private static final int MSG_KILL_APPS = 7;


    private HandlerThread mAppHandlerThread = null;
    private AppHandler mAppHandler = null;
    private ArrayList<Handler> mNotifyHandlerArrays = null;
    /**
     * Both values name the file behind mAllInstalledWBFile and mPostInstalledWBFile.
     */
    private static final String ALL_INSTALL_APP_SETTING_FILE = "postAppSetting";
    private static final String POST_INSTALL_APP_SETTING_FILE = "postAppSetting";
    private static final String PRE_INSTALL_APP_SETTING_FILE = "preAppSetting";
    private static final String SMARTOPT_SETTING_CONFIG_FILE = "powerOptConfig";
    /**
     * Keys inside the SMARTOPT_SETTING_CONFIG_FILE settings store.
     */
    private static final String NEVER_SHOW_CONFIG = "neverShow_status";

    private static final String OPT_ALL_CONFIG = "optall_status";

    private boolean mPoProviderEnable;

    private boolean mPoProviderExist;

    private int mAgentVersion;

    public void setAgentVersion(int agentVersion) {
        mAgentVersion = agentVersion;
    }

    public int getAgentVersion() {
        return mAgentVersion;
    }

    /**
     * Asks PackageManager for the provider package's info, where a NameNotFoundException means it
     * is not installed. The answer is cached in mPoProviderExist, which isPoProviderEnable also
     * reads.
     */
    public boolean isPoProviderExist() {
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo("jp.co.sony.mc.poprovider",
                    0);
            if (packageInfo != null) {
                mPoProviderExist = true;
            } else
                mPoProviderExist = false;
            Log.d(TAG, "checkPoProviderExist exist: ");
        } catch (PackageManager.NameNotFoundException e) {
            mPoProviderExist = false;
            Log.d(TAG, "checkPoProviderExist not exist: ");
        }

        return mPoProviderExist;
    }

    /**
     * Returns true only when the provider package is installed, the authority of
     * Profile.POPROVIDER_URI resolves to a ProviderInfo, and that provider's enabled flag is set.
     * Every other case stores and returns false.
     */
    public boolean isPoProviderEnable() {
        boolean poProviderInstalled = isPoProviderExist();
        if (!poProviderInstalled) {
            mPoProviderEnable = false;
            return false;
        }
        ProviderInfo info = mPackageManager.resolveContentProvider(Profile.POPROVIDER_URI.getAuthority(),
                PackageManager.MATCH_ALL);

        if (mPoProviderExist && info != null && info.enabled) {
            mPoProviderEnable = true;
            Log.d(TAG, "checkPoProviderExist enable :" + mPoProviderEnable);
        } else {
            Log.d(TAG, "checkPoProviderExist disable: ");
            mPoProviderEnable = false;
        }

        return mPoProviderEnable;
    }
    private static SmartOptCenter gSmartOptCenter;
    public static final int STATUS_ALLOW_AUTO_START = 1;
    public static final int STATUS_DISALLOW_AUTO_START = 0;
    public static final int APP_ENABLE_STARTAUTO = 0;
    public static final int APP_DISABLE_STARTAUTO = 1;
    /**
     * The value of the "status" column that means automatic optimization is on.
     */
    private static final int APP_STATUS_OPTIMIZED = 1;

    public void setmIsNeedReload(boolean reload) {
        mIsNeedReload = reload;
    }

    public boolean getIsNeedReload() {
        return mIsNeedReload;
    }

    /**
     * PackageManager, ActivityManager and all setting stores are created once here and reused for
     * the life of the singleton.
     */
    private SmartOptCenter(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mActivityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        mNotifyHandlerArrays = new ArrayList<Handler>();
        mPreInstalledWBFile = new SmartOptSetting(mContext,
                PRE_INSTALL_APP_SETTING_FILE);
        mPostInstalledWBFile = new SmartOptSetting(mContext,
                POST_INSTALL_APP_SETTING_FILE);
        mAllInstalledWBFile = new SmartOptSetting(mContext,
                ALL_INSTALL_APP_SETTING_FILE);
        mAllWhiteBlackDB = new SmartOptSettingDB(context);
        mSmartOptConfig = new SmartOptSetting(mContext, SMARTOPT_SETTING_CONFIG_FILE);

    }

    /**
     * Creates the instance lazily on first call; after that the context argument is not used. The
     * check-then-assign is not synchronized.
     */
    static SmartOptCenter getSmartOptCenter(Context context) {
        if (gSmartOptCenter == null) {
            gSmartOptCenter = new SmartOptCenter(context);
        }
        return gSmartOptCenter;
    }

    /**
     * Returns null until the Context overload has been called once.
     */
    static SmartOptCenter getSmartOptCenter() {
        return gSmartOptCenter;
    }

    /**
     * Returns -1 when the service is not set or the remote call fails. Elsewhere only the value 1
     * is treated as holding the package-list permission.
     */
    public int getPOPackageListPermission() {
        if(mSmartOptService == null) {
            Log.d(TAG, "mSmartOptService is null");
            return -1;
        }
        try {
            return mSmartOptService.getPOPackageListPermission();
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Reads the stored flag again on every call, so the result follows the settings file rather
     * than the cached field.
     */
    boolean isPolicyAgreed() {
        mPolicyAgree = mSmartOptConfig.readConfig(NEVER_SHOW_CONFIG);
        return mPolicyAgree;
    }
    void setPolicyAgree(boolean value) {
        mPolicyAgree = value;
        mSmartOptConfig.writeConfig(NEVER_SHOW_CONFIG, value);
    }
    /**
     * Updates the provider row named "auto_optimizer" with status 1 or 0. The cached field is set
     * whether or not a row was actually updated.
     */
    void setAutoOptimizeStatus(boolean value) {
        ContentValues cv = new ContentValues();
        cv.put("status", value?1:0);
        mContext
                .getContentResolver()
                .update(SwitchStatus.POPROVIDER_URI,
                        cv,
                        "name = ?",
                        new String[] {
                                "auto_optimizer"
                        });
        mAutoOptimized = value;
    }
    /**
     * Reads the "auto_optimizer" row from the provider. When the row is missing, it inserts one
     * with APP_STATUS_OPTIMIZED and reports true, so the switch defaults to on. When the query
     * returns no cursor, the last cached value is returned.
     */
    boolean getAutoOptimizeStatus() {
        Cursor cursor = mContext
                .getContentResolver()
                .query(SwitchStatus.POPROVIDER_URI,
                        new String[] {
                                "name", "status"
                        },
                        "name = ?", new String[] {
                                "auto_optimizer"
                        }, "");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor
                        .getColumnIndex("status"));
                mAutoOptimized = status == APP_STATUS_OPTIMIZED;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("status", APP_STATUS_OPTIMIZED);
                cv.put("name", "auto_optimizer");
                mContext
                        .getContentResolver()
                        .insert(SwitchStatus.POPROVIDER_URI,
                                cv);
                mAutoOptimized = true;
            }
            cursor.close();
        }
        return mAutoOptimized;
    }
    boolean getmOptAllStatus() {
        return mSmartOptConfig.readConfig(OPT_ALL_CONFIG);
    }
    void setmOptAllStatus(boolean value) {
        mSmartOptConfig.writeConfig(OPT_ALL_CONFIG, value);
    }

    boolean mIsBound = false;
    boolean mTransfered = false;
    /**
     * Copies packages listed at the INTELLIGENT and ENHANCE levels from the post-installed and
     * pre-installed setting files into the shared DB. mTransfered becomes true once any of the
     * four lists is non-null.
     */
    public void transferWBListToDB() {
        int[] level = {
                AppEntry.POLevel.PO_LEVEL_INTELLIGENT.ordinal(), AppEntry.POLevel.PO_LEVEL_ENHANCE.ordinal()
        };
        for(int po:level) {
            List<String> wbList = mPostInstalledWBFile.getAllPkgNames(po);
            if(wbList != null) {
                for (String pack:wbList) {
                    mAllWhiteBlackDB.writeWBItem(pack, po);
                }
                mTransfered = true;
            }
            wbList = mPreInstalledWBFile.getAllPkgNames(po);
            if(wbList != null) {
                for (String pack:wbList) {
                    mAllWhiteBlackDB.writeWBItem(pack, po);
                }
                mTransfered = true;
            }
        }
    }
    public IPowerOptimizerInterface mSmartOptService = null;

    /**
     * Registers the caller's handler and creates the worker thread and AppHandler the first time
     * only. disableAutoStart and enableAutoStart do nothing until this has run, because
     * mAppHandler is still null.
     */
    void start(Handler handler) {
        synchronized (this) {
            mNotifyHandlerArrays.add(handler);
            if (this.mAppHandlerThread == null) {
                this.mAppHandlerThread = new HandlerThread("app-handler-thread");
                this.mAppHandlerThread.start();
                this.mAppHandler = new AppHandler(this.mAppHandlerThread.getLooper());
            }
        }
    }

    /**
     * Handler list changes lock on this, the same monitor notifyClient holds while it iterates the
     * list.
     */
    void addNotifyHandler(Handler handler) {
        synchronized (this) {
            mNotifyHandlerArrays.add(handler);
        }
    }

    void removeNotifyHandler(Handler handler) {
        synchronized (this) {
            mNotifyHandlerArrays.remove(handler);
        }
    }
    /**
     * Builds the list from the service's auto-start records. Any record whose package no longer
     * resolves is skipped, and a nonzero mStatus means auto-start is allowed. An empty list is
     * returned when the service is unset, no apps are installed, the remote call throws, or the
     * service reports nothing.
     */
    public List<AutoStartAppEntry> getAutoStartAppList() {
        List<AutoStartAppEntry> listApp = new ArrayList<AutoStartAppEntry>(1);
        if(mSmartOptService == null) {
            Log.d(TAG, "mSmartOptService is null");
            return listApp;
        }
        List<ApplicationInfo> appList = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        if (appList == null || appList.isEmpty()) {
            Log.d(TAG, "getInstalledApplications is null");
            return listApp;
        }
        List<AutoStartParcelable> autoStartList = null;
        try {
            autoStartList = mSmartOptService.getAutoStartApps();
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "catch e: ", e);
            return listApp;
        }
        if (autoStartList == null || autoStartList.isEmpty()) {
            return listApp;
        }
        listApp = new ArrayList<AutoStartAppEntry>(autoStartList.size());
        ApplicationInfo applicationInfo = null;
        AutoStartAppEntry entry;
        for (AutoStartParcelable autoStartEntry : autoStartList) {
            try {
                applicationInfo = mPackageManager.getApplicationInfo(
                        autoStartEntry.mPackageName,
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "catch: ", e);
                continue;
            }
            entry = new AutoStartAppEntry(autoStartEntry.mPackageName, autoStartEntry.mStatus
                    !=0);
            entry.mAppEntry = new AppEntry(applicationInfo, mPackageManager);
            listApp.add(entry);
        }
        return listApp;
    }

    public void setAutoStartApp(String pkgName, boolean enabled) {
        if (mSmartOptService == null) {
            Log.d(TAG, "mSmartOptService is null");
            return;
        }
        // 1 and 0 match STATUS_ALLOW_AUTO_START and STATUS_DISALLOW_AUTO_START.
        int status = enabled ? 1 : 0;
        try {
            mSmartOptService.setAutoStartStatus(pkgName, status);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "catch e: ", e);
        }
    }

    public boolean isAutoStartSupported() {
        if (mSmartOptService == null) {
            Log.d(TAG, "mSmartOptService is null");
            return false;
        }
        boolean ret = false;
        try {
            ret = mSmartOptService.isAutoStartSupported();
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "catch e: ", e);
        }
        Log.d(TAG, "isAutoStartSupported ret = " + ret);

        return ret;
    }

    /**
     * Groups the service's process list by each process's first package, skipping uids below
     * FIRST_APPLICATION_UID. For example, processes "com.a" and "com.a:remote" whose pkgList
     * starts with com.a become one entry holding two running processes. The result is empty if
     * loadRuntimeAppInfos returns false.
     */
    public List<RuntimeAppEntry> getRuntimeAppEntriesNew() {
        HashMap<String, RuntimeAppEntry> runtimeAppEntries = new HashMap<String,RuntimeAppEntry>();
        ArrayList<RuntimeAppEntry> listRunning = new ArrayList<RuntimeAppEntry>(1);
        if(mSmartOptService == null) {
            Log.d(TAG, "mSmartOptService is null");
            return listRunning;
        }
        List<ActivityManager.RunningAppProcessInfo> list = null;
        try {
            list = mSmartOptService.getRuntimeAppProcesses();
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "getRuntimeAppEntriesNew: ", e);
            return listRunning;
        }

        RuntimeAppEntry appEntry;
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {
            if (appProcess.uid < android.os.Process.FIRST_APPLICATION_UID) {
                continue;
            }
            appEntry = runtimeAppEntries.get(appProcess.pkgList[0]);
            if (appEntry == null) {
                appEntry = new RuntimeAppEntry(appProcess.uid, appProcess.pkgList[0]);
                runtimeAppEntries.put(appProcess.pkgList[0], appEntry);
            }
            appEntry.mRunningApps.put(appProcess.processName, appProcess);
        }

        if (!loadRuntimeAppInfos(runtimeAppEntries.values())) {
            return listRunning;
        }
        listRunning = new ArrayList<RuntimeAppEntry> (runtimeAppEntries.size());
        listRunning.addAll(runtimeAppEntries.values());
        return listRunning;
    }

    /**
     * Same grouping as getRuntimeAppEntriesNew, but it uses the local ActivityManager, keys by uid
     * into mCurrentRuntimeAppEntry and ignores loadRuntimeAppInfos' result. AppHandler calls it
     * for MSG_INIT_APP.
     */
    private synchronized void getRuntimeAppEntries() {
        mCurrentRuntimeAppEntry.clear();

        List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
        RuntimeAppEntry appEntry;
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {
            // only application processes are listed
            if (appProcess.uid < android.os.Process.FIRST_APPLICATION_UID)
                continue;

            appEntry = mCurrentRuntimeAppEntry.get(appProcess.uid);
            if (appEntry == null) {
                appEntry = new RuntimeAppEntry(appProcess.uid);
                mCurrentRuntimeAppEntry.put(appProcess.uid, appEntry);
            }
            appEntry.mRunningApps.put(appProcess.processName, appProcess);

        }
        loadRuntimeAppInfos(mCurrentRuntimeAppEntry.values());
        return;
    }

    /**
     * Returns false when the service is set but reports no package-list permission, when the check
     * throws, or when PackageManager returns no app list. It matches each runtime entry to an
     * installed non-system app, totals memory for matched entries and then drops the unmatched
     * ones. Otherwise it returns true.
     */
    private boolean loadRuntimeAppInfos(Collection<RuntimeAppEntry> appEntries) {
        HashMap<String,RuntimeAppEntry> names = new HashMap<String ,RuntimeAppEntry>();
        HashMap<String, ApplicationInfo> installedApps = new HashMap<String, ApplicationInfo>();
        Log.d(TAG, "before loadRuntimeAppInfos");
        try {
            if ((mSmartOptService != null) && (mSmartOptService.getPOPackageListPermission() != 1)) {
                Log.e(TAG, "PO do not have package list permission");
                return false;
            }
        } catch (RemoteException e) {
                Log.e(TAG, "catch e: " + e.toString());
            return false;
        }
        List<ApplicationInfo> applications = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        if (applications == null) {
            return false;
        }
        // Only user-installed apps that AppFilter.specialFilter does not reject can be matched, so
        // system processes never get an AppEntry.
        for (ApplicationInfo app : applications) {
            // skip system and updated system apps
            if((app.flags&ApplicationInfo.FLAG_SYSTEM)!=0||(app.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0) {
                continue;
            }
            if(AppFilter.specialFilter(app.packageName)) {
                continue;
            }
            installedApps.put(app.packageName, app);
        }

        //start calculate pss for running app
        for (RuntimeAppEntry appEntry : appEntries) {
            String pkgName = appEntry.guessPackageName();
            if(pkgName != null) {
                appEntry.mAppEntry = findAppEntry(installedApps,pkgName);
            }
            // Unmatched entries are collected under their mPackageName and removed after the loop,
            // so the collection is not modified while it is being iterated.
            if (appEntry.mAppEntry == null) {
                names.put(appEntry.mPackageName, appEntry);
                continue;
            }
            Collection<ActivityManager.RunningAppProcessInfo> runningApps = appEntry.mRunningApps.values();
            // Gathers the pids of all processes in this entry so the service can report their PSS
            // in one call.
            int[] pids = new int[runningApps.size()];
            int i = 0;
            for (ActivityManager.RunningAppProcessInfo app: runningApps)
            {
                pids[i++] = app.pid;
            }

            try {
                // The entry's pss is the sum of the returned values. For example, {1200, 800}
                // gives 2000. On any exception the failure is logged and pss keeps its earlier
                // value.
                long[] pss = mSmartOptService.getProcessPss(pids);
                int num = pss.length;
                int total = 0;
                for(int j=0; j<num; j++)
                total+=	pss[j];
                appEntry.pss = total;
            } catch (Exception e) {
                Log.e(TAG, " "+e.getMessage());
            }
        }

        //drop the entries that have no matching installed app
        if (names.size() > 0) {
            // Callers pass a map's values() view, so removing from it here also drops those
            // entries from the underlying map.
            appEntries.removeAll(names.values());
        }
        Log.d(TAG, "after loadRuntimeAppInfos");
        return true;
    }
    /**
     * Returns a new AppEntry for an installed package, or null when the map is empty or lacks the
     * name.
     */
    private AppEntry findAppEntry(HashMap<String, ApplicationInfo> applications, String name) {
        if (applications.size() > 0) {
            ApplicationInfo info = applications.get(name);
            if(info != null) {
                return new AppEntry(info, mPackageManager);
            }
        }
        return null;
    }
    /**
     * Queues the whole array as one batch for AppHandler, which moves each entry to
     * PO_LEVEL_INTELLIGENT. A null or empty array, or a center that has not been started, results
     * in nothing being sent.
     */
    void disableAutoStart(AppEntry[] list) {
        if(mAppHandler == null ||list == null || list.length == 0) {return;}
        Message msg = mAppHandler.obtainMessage(SmartOptCenter.MSG_DISABLE_AUTOSTART);
        msg.obj = list;
        msg.arg1 = BATCH_OPT;
        mAppHandler.sendMessage(msg);
    }
    /**
     * Batch counterpart that AppHandler turns into PO_LEVEL_NO_OPTIMIZER, which allows auto-start.
     */
    void enableAutoStart(AppEntry[] list) {
        if(mAppHandler == null ||list == null || list.length == 0) {return;}
        Message msg = mAppHandler.obtainMessage(SmartOptCenter.MSG_ENABLE_AUTOSTART);
        msg.obj = list;
        msg.arg1 = BATCH_OPT;
        mAppHandler.sendMessage(msg);
    }

    /**
     * Calls the service synchronously on the caller's thread and skips the call when the service
     * or the package array is null or empty.
     */
    public void killSelectedRuntimeApps(String[] packages) {
        try {
            if ((mSmartOptService != null) && (packages != null) && (packages.length > 0)) {
                mSmartOptService.killSelectedRuntimeApps(packages);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on mAppHandlerThread, so database, file and remote calls stay off the caller's thread.
     * Each branch finishes its work before it notifies clients.
     */
    private class AppHandler extends Handler {

        AppHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // here we do I/O operation, so it is put in new thread.
            int cmd = msg.what;
            if (cmd == MSG_INIT){
                notifyClient(MSG_INIT);
            } else if (cmd == MSG_BOOT_AUTOSTART){
                // At boot, obj is always treated as an array, with no arg1 check.
                AppEntry[] entries = (AppEntry[]) msg.obj;
                enableOrDisableAutoStartInnerBoot(entries);
                notifyClient(cmd);
            } else if ((cmd == MSG_ENABLE_AUTOSTART) || (cmd == MSG_DISABLE_AUTOSTART)) {
                AppEntry[] entries = null;
                if (msg.arg1 == BATCH_OPT) {
                    entries = (AppEntry[]) msg.obj;
                } else if (msg.arg1 == SINGLE_OPT) {
                    entries = new AppEntry[] { (AppEntry) msg.obj };
                }
                // Enabling auto-start means no optimization, and disabling it means the
                // INTELLIGENT level.
                AppEntry.POLevel destStatus = (cmd == MSG_ENABLE_AUTOSTART) ? AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER
                        : AppEntry.POLevel.PO_LEVEL_INTELLIGENT;
                enableOrDisableAutoStartInner(entries, destStatus);
                notifyClient(cmd);
            } else if (cmd == MSG_KILL_APPS) {
                notifyClient(MSG_KILL_APPS);
            } else if (cmd ==  MSG_INIT_APP){
                getRuntimeAppEntries();
                notifyClient(MSG_INIT_APP);
            } else if (cmd == MSG_RELOAD_APPENTRIES) {
                reloadAppEntriesInner();
                notifyClient(MSG_RELOAD_APPENTRIES);
            }
        }
    }

    /**
     * Clears the pre- and post-installed maps only while mIsNeedReload is set, then resets the
     * flag. Repeated reload messages therefore leave the maps alone until setmIsNeedReload(true)
     * is called again.
     */
    private void reloadAppEntriesInner() {
        if (mIsNeedReload) {
            mCurrentPostInstalledAppEntry.clear();
            mCurrentPreInstalledAppEntry.clear();
            mIsNeedReload = false;
        }
    }

    /**
     * Rebuilds mCurrentInstalledAppEntry synchronously and returns a copy of its values. The map
     * is cleared first, so an early return for a missing permission or app list also leaves it
     * empty, and getAppEntriesNum becomes 0.
     */
    public List<AppEntry> reLoadAppEntriesNew() {
        mCurrentInstalledAppEntry.clear();
        List<ApplicationInfo> localApps = null;
        ArrayList<AppEntry> appList = new ArrayList<AppEntry>();
        try {
            if ((mSmartOptService != null) && (mSmartOptService.getPOPackageListPermission() != 1)) {
                Log.e(TAG, "PO do not have package list permission");
                return appList;
            }
        } catch (RemoteException e2) {
                Log.e(TAG, "catch e: " + e2.toString());
            return appList;
        }
        localApps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        if (localApps == null) {
            return appList;
        }
        int level;
        // Utils.repairAppList runs before the loop reads levels from the DB, so the reads come
        // after the repair.
        Utils.repairAppList(mPackageManager, mAllWhiteBlackDB, mSmartOptService);
        for (ApplicationInfo info : localApps) {
            if((info.flags&ApplicationInfo.FLAG_SYSTEM)!=0||(info.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0) {
                continue;
            }
            if(AppFilter.specialFilter(info.packageName)) {
                continue;
            }
            AppEntry appEntry = new AppEntry(info);
            appEntry.loadAppEntryInfoExt(mPackageManager, mSmartOptService, info.uid);
            level = mAllWhiteBlackDB.readWBItem(appEntry.mPkgName);
            // Packages stored with the default level are left out of the list completely.
            if ( level == SmartOptSettingDB.DEFAULT_VALUE) {
                continue;
            }
            // Any stored value that is negative, or at or above the ordinal of PO_LEVEL_UNKNOWN,
            // falls back to PO_LEVEL_NO_OPTIMIZER instead of going through fromInt.
            if (level < 0 || level >= AppEntry.POLevel.PO_LEVEL_UNKNOWN.ordinal()) {
                appEntry.mPOLevel = AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER;
            } else {
                appEntry.mPOLevel = AppEntry.POLevel.fromInt(level);
            }
            mCurrentInstalledAppEntry.put(appEntry.mPkgName, appEntry);
        }
         ArrayList<AppEntry> listAppEntry = new ArrayList<AppEntry>(mCurrentInstalledAppEntry.size());
        listAppEntry.addAll(mCurrentInstalledAppEntry.values());
        return listAppEntry;

    }

    /**
     * Entries already at destStatus are skipped entirely, including the mChecked reset. Each other
     * entry is pushed to the service, written to the DB and counted. The count goes up for
     * INTELLIGENT or ENHANCE and down otherwise. It is then clamped: with 3 installed entries and
     * a count of 3, disabling one more gives 4, which is cut back to 3.
     */
    public void enableOrDisableAutoStartInner(AppEntry[] list,
                                              AppEntry.POLevel destStatus) {
        synchronized (this) {
            for (AppEntry appEntry : list) {
                if(appEntry.mPOLevel == destStatus) {
                    Log.d(TAG, "enableOrDisableAutoStartInner: no need to optimize" + appEntry.mPkgName);
                    continue;
                }

                // The service receives the level as an ordinal, the same integer that is stored in
                // the DB.
                appEntry.setAutoStartExt(mSmartOptService, destStatus.ordinal());
                    //写数据库
                    mAllWhiteBlackDB.writeWBItem(appEntry.mPkgName, destStatus.ordinal());
                if(destStatus == AppEntry.POLevel.PO_LEVEL_INTELLIGENT || destStatus == AppEntry.POLevel.PO_LEVEL_ENHANCE) {
                    mBlacklistNum++;

                } else {
                    mBlacklistNum--;
                }
                appEntry.mPOLevel = destStatus;
                appEntry.mChecked = false;

            }
            if (mBlacklistNum < 0) {
                mBlacklistNum = 0;
            }
            else if (mBlacklistNum > getAppEntriesNum()) {
                mBlacklistNum = getAppEntriesNum();
            }
            return ;
        }
    }

    /**
     * Applies the level stored for each app at boot, reading the pre-installed or post-installed
     * file according to its install flag. For NO_OPTIMIZER it enables the app's auto-start. For
     * INTELLIGENT or ENHANCE it disables auto-start and counts the app. For any other stored value
     * it writes NO_OPTIMIZER back without changing the app.
     */
    private void enableOrDisableAutoStartInnerBoot(AppEntry[] objs)
    {
        for (AppEntry appEntry : objs) {
            if (appEntry.mApkInstalledFlag == APP_PRE_INSTALLED) {
                int level = mPreInstalledWBFile.readWBItem(appEntry.mPkgName);// 读取自启动配置文件
                if(level == AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER.ordinal())
                {
                    appEntry.enableAutoStart(mPackageManager);
                }else if (level == AppEntry.POLevel.PO_LEVEL_INTELLIGENT.ordinal()
                        || level == AppEntry.POLevel.PO_LEVEL_ENHANCE.ordinal()) {
                    appEntry.disableAutoStart(mPackageManager);
                    mBlacklistNum++;
                }else {
                    mPreInstalledWBFile.writeWBItem(appEntry.mPkgName,
                            AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER.ordinal());
                }

            } else {
                int level = mPostInstalledWBFile.readWBItem(appEntry.mPkgName);// 读取自启动配置文件
                if(level == AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER.ordinal())
                {
                        appEntry.enableAutoStart(mPackageManager);
                }else if (level == AppEntry.POLevel.PO_LEVEL_INTELLIGENT.ordinal()
                        || level == AppEntry.POLevel.PO_LEVEL_ENHANCE.ordinal()) {
                        appEntry.disableAutoStart(mPackageManager);
                    mBlacklistNum++;
                }else{
                    mPostInstalledWBFile.writeWBItem(appEntry.mPkgName,
                            AppEntry.POLevel.PO_LEVEL_NO_OPTIMIZER.ordinal());
                }

            }
            appEntry.mChecked = false;
        }
        // Only the upper bound is applied here, because this path never decreases the count.
        if (mBlacklistNum > getAppEntriesNum()) {
            mBlacklistNum = getAppEntriesNum();
        }
    }

    /**
     * Uses the same monitor as the synchronized callers, so it can be called while they hold the
     * lock.
     */
    private synchronized int getAppEntriesNum() {
        return mCurrentInstalledAppEntry.size();
    }

    /**
     * Returns a snapshot array, so callers never hold the live maps. The all-installed case copies
     * the map before converting it, and an unknown type returns null.
     */
    synchronized AppEntry[] getAppEntries(int appType) {
        HashMap<String, AppEntry> currentAppEntry = null;
        if (appType == APP_POST_INSTALLED)
            currentAppEntry = mCurrentPostInstalledAppEntry;
        else if (appType == APP_PRE_INSTALLED)
            currentAppEntry = mCurrentPreInstalledAppEntry;
        else if (appType == APP_ALL_INSTALLED) {
            currentAppEntry = new HashMap<String, AppEntry>();
            currentAppEntry.putAll(mCurrentInstalledAppEntry);
        }

        if (currentAppEntry == null) {
            return null;
        }

        AppEntry[] entries = new AppEntry[currentAppEntry.size()];
        currentAppEntry.values().toArray(entries);
        return entries;
    }

    /**
     * Wraps the finished command in MSG_NOTIFY's arg1 and sends one message to each registered
     * handler while holding the same lock used by add and remove.
     */
    private void notifyClient(int msg) {
        synchronized (this) {
            for (Handler handler : mNotifyHandlerArrays) {
                Message message = handler.obtainMessage(MSG_NOTIFY);
                message.arg1 = msg;
                handler.sendMessage(message);
            }
        }

    }
}
