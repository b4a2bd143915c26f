/*
 * Stand-in for the power optimizer agent (package com.velnenor.cta), a privileged system service
 * that is not rebuilt here. It keeps its state in memory, set by whoever starts the app, and
 * answers the app's calls from that state. Calls the app never makes answer empty.
 */
package com.velnenor.cta.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PowerOptimizerService extends Service {
    public final Agent agent = new Agent();

    @Override
    public IBinder onBind(Intent intent) {
        return agent;
    }

    /** The agent's binder; its public fields are its state. */
    public static class Agent extends IPowerOptimizerInterface.Stub {
        public volatile int version = 5;
        public volatile int packageListPermission = 1;
        public volatile boolean autoStartSupported = false;
        public final List<ActivityManager.RunningAppProcessInfo> processes =
                Collections.synchronizedList(new ArrayList<>());
        public final Map<Integer, Long> pssByPid = new ConcurrentHashMap<>();
        /** Level per package, as last set by setBackgroundActivityStatus. */
        public final Map<String, Integer> levels = new ConcurrentHashMap<>();
        public final Map<String, List<AppPermissionGroupPO>> permissions = new ConcurrentHashMap<>();
        public final Set<String> packages64Bit = ConcurrentHashMap.newKeySet();
        public final Map<String, Integer> autoStart = Collections.synchronizedMap(new LinkedHashMap<>());

        public void addProcess(int pid, int uid, String processName, String... pkgList) {
            ActivityManager.RunningAppProcessInfo info =
                    new ActivityManager.RunningAppProcessInfo(processName, pid, pkgList);
            info.uid = uid;
            processes.add(info);
        }

        @Override
        public int getAgentVersion() {
            return version;
        }

        @Override
        public int getPOPackageListPermission() {
            return packageListPermission;
        }

        @Override
        public boolean isAutoStartSupported() {
            return autoStartSupported;
        }

        @Override
        public List<ActivityManager.RunningAppProcessInfo> getRuntimeAppProcesses() {
            synchronized (processes) {
                return new ArrayList<>(processes);
            }
        }

        @Override
        public long[] getProcessPss(int[] pids) {
            long[] pss = new long[pids.length];
            for (int i = 0; i < pids.length; i++) {
                pss[i] = pssByPid.getOrDefault(pids[i], 0L);
            }
            return pss;
        }

        @Override
        public int killSelectedRuntimeApps(String[] killList) {
            List<String> kill = Arrays.asList(killList);
            synchronized (processes) {
                int before = processes.size();
                processes.removeIf(p -> kill.contains(p.pkgList[0]));
                return before - processes.size();
            }
        }

        @Override
        public int setBackgroundActivityStatus(String packageName, int uid, int restrictLevel,
                boolean ignoreSystemApp) {
            levels.put(packageName, restrictLevel);
            return 0;
        }

        @Override
        public int getBackgroundActivityStatus(String packageName, int uid) {
            return levels.getOrDefault(packageName, 0);
        }

        @Override
        public List<AppPermissionGroupPO> getPermissionList(String packageName) {
            return permissions.get(packageName);
        }

        @Override
        public int setPermission(String perm, String packageName, boolean grant) {
            for (AppPermissionGroupPO group : permissions.getOrDefault(packageName,
                    Collections.emptyList())) {
                if (group.mName.equals(perm)) {
                    group.mGranted = grant;
                    return 0;
                }
            }
            return -1;
        }

        @Override
        public boolean isApp64Bit(String packageName) {
            return packages64Bit.contains(packageName);
        }

        @Override
        public List<AutoStartParcelable> getAutoStartApps() {
            List<AutoStartParcelable> list = new ArrayList<>();
            synchronized (autoStart) {
                for (Map.Entry<String, Integer> e : autoStart.entrySet()) {
                    list.add(new AutoStartParcelable(e.getKey(), e.getValue()));
                }
            }
            return list;
        }

        @Override
        public void setAutoStartStatus(String packageName, int mode) {
            autoStart.put(packageName, mode);
        }

        @Override
        public int getAutoStartStatus(String packageName) {
            return autoStart.getOrDefault(packageName, 0);
        }

        @Override
        public List<PackageInfo> getInstalledPackages(int flags) {
            return new ArrayList<>();
        }

        @Override
        public List<BatteryParcelable> getUsageList() {
            return new ArrayList<>();
        }

        @Override
        public double getTotalPower() {
            return 0;
        }

        @Override
        public double removeHiddenBatterySippers(List<BatteryParcelable> usageList) {
            return 0;
        }

        @Override
        public int getDischargeAmount() {
            return 0;
        }
    }
}
