/*
 * Checks every IPowerOptimizerInterface call by wrapping the agent in a separate Binder, so that
 * each call goes through Stub.asInterface's proxy and is marshalled. The agent's fields are set
 * and read between calls to show that values pass in both directions, including
 * AppPermissionGroupPO, AutoStartParcelable and BatteryParcelable, plus a null list.
 */
package com.velnenor.cta.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPowerOptimizerInterfaceTest {
    /**
     * List the agent received in removeHiddenBatterySippers, which lets the test inspect what
     * arrived after marshalling.
     */
    private List<BatteryParcelable> received;

    @Test
    public void everyCallRoundTripsThroughTheProxyAndStub() throws RemoteException {
        BatteryParcelable usage = new BatteryParcelable();
        usage.totalPowerMah = 12.5;
        usage.drainType = "APP";
        usage.uid = 10001;
        usage.mPackages = new String[] {"com.example.app"};
        usage.cpuPowerMah = 7;
        usage.usagePowerMah = 0.25;
        // getUsageList and removeHiddenBatterySippers are overridden so the test chooses what goes
        // out and captures what comes in.
        PowerOptimizerService.Agent agent = new PowerOptimizerService.Agent() {
            @Override
            public List<BatteryParcelable> getUsageList() {
                return Arrays.asList(usage);
            }

            @Override
            public double removeHiddenBatterySippers(List<BatteryParcelable> usageList) {
                received = usageList;
                return 3.5;
            }
        };
        // A binder of its own with no local interface, so every call is marshalled.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return agent.transact(code, data, reply, flags);
            }
        };
        IPowerOptimizerInterface proxy = IPowerOptimizerInterface.Stub.asInterface(remote);
        // The proxy is a different object from the agent, so each call below passes through
        // Parcels.
        assertNotSame(agent, proxy);

        // The fields are set after the proxy exists, which shows that each call reads the agent's
        // current state.
        agent.version = 7;
        agent.packageListPermission = 1;
        agent.autoStartSupported = true;
        assertEquals(7, proxy.getAgentVersion());
        assertEquals(1, proxy.getPOPackageListPermission());
        assertTrue(proxy.isAutoStartSupported());

        // Each call gives pid, uid and process name, followed by that process's packages.
        agent.addProcess(101, 10001, "com.example.app:remote", "com.example.app", "com.example.lib");
        agent.addProcess(102, 10002, "com.example.other", "com.example.other");
        agent.pssByPid.put(101, 2048L);
        ActivityManager.RunningAppProcessInfo process = proxy.getRuntimeAppProcesses().get(0);
        assertEquals(101, process.pid);
        assertEquals(10001, process.uid);
        assertEquals("com.example.app:remote", process.processName);
        assertArrayEquals(new String[] {"com.example.app", "com.example.lib"}, process.pkgList);
        // pid 102 has no PSS entry, and the test expects 0 in its place.
        assertArrayEquals(new long[] {2048, 0}, proxy.getProcessPss(new int[] {101, 102}));
        // One process holds the named package, so the call returns 1 and one process is left.
        assertEquals(1, proxy.killSelectedRuntimeApps(new String[] {"com.example.other"}));
        assertEquals(1, agent.processes.size());

        proxy.setBackgroundActivityStatus("com.example.app", 10001, 2, true);
        assertEquals(2, proxy.getBackgroundActivityStatus("com.example.app", 10001));

        agent.permissions.put("com.example.app", Arrays.asList(
                new AppPermissionGroupPO("android.permission-group.CAMERA", "Camera", 42, false)));
        // An unknown package is expected to give a null list.
        assertNull(proxy.getPermissionList("com.example.none"));
        assertEquals(0, proxy.setPermission("android.permission-group.CAMERA", "com.example.app",
                true));
        // The group was stored with granted false, so true here shows that setPermission changed
        // it.
        AppPermissionGroupPO group = proxy.getPermissionList("com.example.app").get(0);
        assertEquals("android.permission-group.CAMERA", group.mName);
        assertEquals("Camera", group.mLabel.toString());
        assertEquals(42, group.mIconResId);
        assertTrue(group.mGranted);

        agent.packages64Bit.add("com.example.app");
        assertTrue(proxy.isApp64Bit("com.example.app"));
        assertFalse(proxy.isApp64Bit("com.example.other"));

        proxy.setAutoStartStatus("com.example.app", 1);
        assertEquals(1, proxy.getAutoStartStatus("com.example.app"));
        AutoStartParcelable autoStart = proxy.getAutoStartApps().get(0);
        assertEquals("com.example.app", autoStart.mPackageName);
        assertEquals(1, autoStart.mStatus);

        BatteryParcelable back = proxy.getUsageList().get(0);
        // The entry makes two trips, out through getUsageList and back in through
        // removeHiddenBatterySippers, and the loop checks both copies.
        assertEquals(3.5, proxy.removeHiddenBatterySippers(Arrays.asList(back)), 0);
        for (BatteryParcelable entry : Arrays.asList(back, received.get(0))) {
            assertEquals(12.5, entry.totalPowerMah, 0);
            assertEquals("APP", entry.drainType);
            assertEquals(10001, entry.uid);
            assertArrayEquals(usage.mPackages, entry.mPackages);
            assertEquals(7, entry.cpuPowerMah, 0);
            assertEquals(0.25, entry.usagePowerMah, 0);
        }
        // A null list is expected to reach the agent as null, which replaces the earlier received
        // list.
        proxy.removeHiddenBatterySippers(null);
        assertNull(received);
    }
}
