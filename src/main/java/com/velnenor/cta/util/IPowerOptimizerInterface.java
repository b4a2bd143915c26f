/*
 * Lets a caller query and change app state through a power optimizer service over Binder:
 * installed packages, background restriction levels, running processes and their memory, battery
 * usage, runtime permissions and auto-start settings. A caller gets an implementation from
 * Stub.asInterface, which returns the in-process object directly or wraps a remote binder in a
 * Proxy. For each call the Proxy writes an interface token and the arguments into a Parcel and
 * sends them under a numbered transaction code, then reads the reply. On the service side
 * Stub.onTransact reads the same fields in the same order, calls the concrete method and writes a
 * no-exception marker followed by the result. A process-wide default implementation, settable
 * once, takes over in the Proxy when the remote side does not handle a code, and Default is a
 * no-op implementation that returns null, zero or false.
 */
package com.velnenor.cta.util;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * AIDL interface to the power optimizer.
 */
public interface IPowerOptimizerInterface extends IInterface {
    /**
     * When called through a Proxy, flags is sent as one int and the returned list is rebuilt on
     * the caller's side from PackageInfo.CREATOR, so the caller holds new objects rather than the
     * service's own; an in-process caller gets whatever the implementation returned.
     */
    List<PackageInfo> getInstalledPackages(int flags) throws RemoteException;

    int getBackgroundActivityStatus(String packageName,
            int uid) throws RemoteException;

    /**
     * The boolean travels as an int, 1 for true and 0 for false, after packageName, uid and
     * restrictLevel; the meaning of the returned int is left entirely to the implementation.
     */
    int setBackgroundActivityStatus(String packageName,
            int uid, int restrictLevel, boolean ignoreSystemApp) throws RemoteException;

    List<ActivityManager.RunningAppProcessInfo> getRuntimeAppProcesses() throws RemoteException;

    /**
     * The array goes out whole as a string array; the only thing that comes back is the int
     * result, so the caller learns nothing per entry from the reply.
     */
    int killSelectedRuntimeApps(String[] killList) throws RemoteException;

    List<BatteryParcelable> getUsageList() throws RemoteException;

    double getTotalPower() throws RemoteException;

    /**
     * Through a Proxy the list is only sent, never read back, so entries the implementation drops
     * from its rebuilt copy stay in the caller's list; only the returned double reflects the
     * service's work.
     */
    double removeHiddenBatterySippers(List<BatteryParcelable> usageList) throws RemoteException;

    List<AppPermissionGroupPO> getPermissionList(String packageName)
            throws RemoteException;

    int setPermission(String perm, String packageName, boolean grant) throws RemoteException;

    int getDischargeAmount() throws RemoteException;

    /**
     * Through a Proxy the pids go out as an int array and a new long array comes back; nothing in
     * this code ties the length of the result to the length of pids.
     */
    long[] getProcessPss(int[] pids) throws RemoteException;

    int getAgentVersion() throws RemoteException;

    boolean isApp64Bit(String packageName) throws RemoteException;

    int getPOPackageListPermission() throws RemoteException;

    boolean isAutoStartSupported() throws RemoteException;

    List<AutoStartParcelable> getAutoStartApps() throws RemoteException;

    /**
     * The one void method: its Proxy reads nothing from the reply except the exception marker.
     */
    void setAutoStartStatus(String packageName, int mode) throws RemoteException;

    int getAutoStartStatus(String packageName) throws RemoteException;

    /**
     * Base class for the service side: a concrete subclass implements the interface methods and
     * the Binder framework hands each incoming call to onTransact, which decodes it. It also holds
     * the static entry point asInterface and the slot for the default implementation.
     */
    abstract class Stub extends Binder implements IPowerOptimizerInterface {
        /**
         * Token written first into every request by the Proxy and checked by enforceInterface in
         * each case of onTransact; both sides must use the same string or each call is rejected
         * before any argument is read.
         */
        private static final String DESCRIPTOR =
                "com.velnenor.cta.util.IPowerOptimizerInterface";

        /**
         * Codes 1 to 19, one per method. The Proxy sends a code and onTransact picks its case by
         * the same constant, so changing a number on one side only would route calls to a
         * different method with misread arguments.
         */
        static final int TRANSACTION_getInstalledPackages = 1;

        static final int TRANSACTION_getBackgroundActivityStatus = 2;

        static final int TRANSACTION_setBackgroundActivityStatus = 3;

        static final int TRANSACTION_getRuntimeAppProcesses = 4;

        static final int TRANSACTION_killSelectedRuntimeApps = 5;

        static final int TRANSACTION_getUsageList = 6;

        static final int TRANSACTION_getTotalPower = 7;

        static final int TRANSACTION_removeHiddenBatterySippers = 8;

        static final int TRANSACTION_getPermissionList = 9;

        static final int TRANSACTION_setPermission = 10;

        static final int TRANSACTION_getDischargeAmount = 11;

        static final int TRANSACTION_getProcessPss = 12;

        static final int TRANSACTION_getAgentVersion = 13;

        static final int TRANSACTION_isApp64Bit = 14;

        static final int TRANSACTION_getPOPackageListPermission = 15;

        static final int TRANSACTION_isAutoStartSupported = 16;

        static final int TRANSACTION_getAutoStartApps = 17;

        static final int TRANSACTION_setAutoStartStatus = 18;

        static final int TRANSACTION_getAutoStartStatus = 19;

        /**
         * Registering this object under DESCRIPTOR makes queryLocalInterface on it return the
         * object itself, which is what lets asInterface skip Parcels for callers in the same
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. If the binder is a Stub living in this process, it is returned
         * as is and calls become plain Java calls with no Parcel and no copying; for any other
         * binder a new Proxy is built on every call to this method.
         */
        public static IPowerOptimizerInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IPowerOptimizerInterface) {
                return (IPowerOptimizerInterface) iface;
            } else {
                return new Proxy(binder);
            }
        }

        /**
         * The Stub is its own Binder, so handing this object to another process hands over this
         * service's identity.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token first, then reads the arguments in exactly the
         * order the matching Proxy method wrote them, calls the abstract method and writes
         * writeNoException before the result, so the Proxy's readException finds the marker before
         * it reads any value. Returning true tells Binder the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                // The framework's request for the interface name is answered with DESCRIPTOR and
                // needs no token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getInstalledPackages: {
                    data.enforceInterface(DESCRIPTOR);
                    int flags_0 = data.readInt();
                    List<PackageInfo> result = getInstalledPackages(flags_0);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }

                case TRANSACTION_getBackgroundActivityStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int uid = data.readInt();
                    int result = getBackgroundActivityStatus(packageName,
                            uid);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_setBackgroundActivityStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int uid = data.readInt();
                    int restrictLevel = data.readInt();
                    // Any nonzero int reads as true; the Proxy writes 1 or 0, so for example
                    // ignoreSystemApp true is sent as 1 and arrives here as true.
                    boolean ignoreSystemApp = data.readInt() != 0;
                    int result = setBackgroundActivityStatus(packageName,
                            uid, restrictLevel, ignoreSystemApp);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_getRuntimeAppProcesses: {
                    data.enforceInterface(DESCRIPTOR);
                    List<ActivityManager.RunningAppProcessInfo> result =
                            getRuntimeAppProcesses();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }

                case TRANSACTION_killSelectedRuntimeApps: {
                    data.enforceInterface(DESCRIPTOR);
                    // Rebuilds the caller's array from the Parcel; the implementation receives
                    // this new array, not the caller's object.
                    String[] killList = data.createStringArray();
                    int result = killSelectedRuntimeApps(killList);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_getUsageList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<BatteryParcelable> result = getUsageList();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }

                case TRANSACTION_getTotalPower: {
                    data.enforceInterface(DESCRIPTOR);
                    double result = getTotalPower();
                    reply.writeNoException();
                    reply.writeDouble(result);
                    return true;
                }

                case TRANSACTION_removeHiddenBatterySippers: {
                    data.enforceInterface(DESCRIPTOR);
                    // The implementation works on a list freshly built from the Parcel with
                    // BatteryParcelable.CREATOR; nothing it changes in that list is written into
                    // the reply.
                    List<BatteryParcelable> usageList = data.createTypedArrayList(
                            BatteryParcelable.CREATOR);
                    double result = removeHiddenBatterySippers(usageList);
                    reply.writeNoException();
                    reply.writeDouble(result);
                    return true;
                }

                case TRANSACTION_getPermissionList: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    List<AppPermissionGroupPO> result = getPermissionList(packageName);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }

                // The cases need not follow the numbering, because the switch matches by value:
                // code 15 lands here even though it sits between cases 9 and 10.
                case TRANSACTION_getPOPackageListPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPOPackageListPermission();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_setPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String perm = data.readString();
                    String packageName = data.readString();
                    boolean grant = data.readInt() != 0;
                    int result = setPermission(perm, packageName, grant);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_getDischargeAmount: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getDischargeAmount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_isApp64Bit: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    boolean result = isApp64Bit(packageName);
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0; Proxy.isApp64Bit sends code 14 with one
                    // string and turns the int it reads back into true when it is nonzero.
                    reply.writeInt(result? 1 : 0);
                    return true;
                }

                case TRANSACTION_isAutoStartSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isAutoStartSupported();
                    reply.writeNoException();
                    reply.writeInt(result? 1 : 0);
                    return true;
                }

                case TRANSACTION_getAutoStartApps: {
                    data.enforceInterface(DESCRIPTOR);
                    List<AutoStartParcelable> result = getAutoStartApps();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }

                case TRANSACTION_setAutoStartStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int mode = data.readInt();
                    // Only the no-exception marker follows the call, since there is no result; the
                    // Proxy reads exactly that marker and nothing more.
                    setAutoStartStatus(packageName, mode);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getAutoStartStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int result = getAutoStartStatus(packageName);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_getProcessPss: {
                    data.enforceInterface(DESCRIPTOR);
                    // The pids come in as a newly created int array in the order the caller wrote
                    // them.
                    int[] pids = data.createIntArray();
                    long[] result = getProcessPss(pids);
                    reply.writeNoException();
                    // The long array is written with its length, and the Proxy rebuilds it with
                    // createLongArray.
                    reply.writeLongArray(result);
                    return true;
                }

                case TRANSACTION_getAgentVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getAgentVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            // Codes not listed above, including the framework's other built-in ones, fall through
            // to Binder's own handling, which decides the return value.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation around a remote binder. Every method follows one pattern:
         * obtain two Parcels, write the token then the arguments, transact with flags 0 so the
         * call blocks until the reply arrives, read the exception marker and then the result, and
         * recycle both Parcels in finally so they go back to the pool even when an exception is
         * thrown.
         */
        private static class Proxy implements IPowerOptimizerInterface {
            /**
             * Shared by every Proxy in the process and written only through Stub.setDefaultImpl,
             * which refuses a second non-null assignment.
             */
            public static IPowerOptimizerInterface sDefaultImpl;
            /**
             * The remote binder every call goes through; it is set once by the constructor and
             * never changed.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token each request starts with.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public List<PackageInfo> getInstalledPackages(int flags)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flags);
                    // transact returns false when the remote side did not handle the code. Only in
                    // that case, and only if a default is set, is the call handed to the default
                    // implementation instead of reading the reply.
                    if (!mRemote.transact(Stub.TRANSACTION_getInstalledPackages,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getInstalledPackages(flags);
                    }
                    // If the service wrote an exception where writeNoException would be, it is
                    // rethrown here, before any result is read.
                    reply.readException();
                    // The list is read back with PackageInfo.CREATOR, matching writeTypedList on
                    // the Stub side; a null list written by the service comes back as null.
                    List<PackageInfo> result = reply.createTypedArrayList(
                            PackageInfo.CREATOR);
                    return result;
                } finally {
                    // Both Parcels are recycled on every path, whether the method returns
                    // normally, hands the call to the default or throws, so none leaks from the
                    // pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getBackgroundActivityStatus(String packageName, int uid)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(uid);
                    if (!mRemote.transact(Stub.TRANSACTION_getBackgroundActivityStatus,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getBackgroundActivityStatus(packageName, uid);
                    }
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int setBackgroundActivityStatus(String packageName, int uid, int restrictLevel,
                    boolean ignoreSystemApp)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(uid);
                    data.writeInt(restrictLevel);
                    // The boolean is written as 1 or 0 in the fourth position, after packageName,
                    // uid and restrictLevel, which is where onTransact reads it.
                    data.writeInt(ignoreSystemApp ? 1 : 0);
                    if (!mRemote.transact(Stub.TRANSACTION_setBackgroundActivityStatus,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setBackgroundActivityStatus(packageName, uid,
                                restrictLevel, ignoreSystemApp);
                    }
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public List<ActivityManager.RunningAppProcessInfo> getRuntimeAppProcesses()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getRuntimeAppProcesses,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getRuntimeAppProcesses();
                    }
                    reply.readException();
                    // The list is rebuilt with RunningAppProcessInfo.CREATOR, matching the
                    // writeTypedList that onTransact uses for this code.
                    List<ActivityManager.RunningAppProcessInfo> result = reply.createTypedArrayList(
                            ActivityManager.RunningAppProcessInfo.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int killSelectedRuntimeApps(String[] killList) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The array is written with its length, and the Stub rebuilds it with
                    // createStringArray.
                    data.writeStringArray(killList);
                    if (!mRemote.transact(Stub.TRANSACTION_killSelectedRuntimeApps,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().killSelectedRuntimeApps(killList);
                    }
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<BatteryParcelable> getUsageList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getUsageList,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getUsageList();
                    }
                    reply.readException();
                    List<BatteryParcelable> result = reply.createTypedArrayList(
                            BatteryParcelable.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public double getTotalPower() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getTotalPower,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getTotalPower();
                    }
                    reply.readException();
                    double result = reply.readDouble();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public double removeHiddenBatterySippers(List<BatteryParcelable> usageList)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the list goes out; nothing is read back into usageList, so the caller's
                    // list is unchanged whatever the service removes from its copy.
                    data.writeTypedList(usageList);
                    if (!mRemote.transact(Stub.TRANSACTION_removeHiddenBatterySippers,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().removeHiddenBatterySippers(usageList);
                    }
                    reply.readException();
                    double result = reply.readDouble();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<AppPermissionGroupPO> getPermissionList(String packageName)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (!mRemote.transact(Stub.TRANSACTION_getPermissionList, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPermissionList(packageName);
                    }
                    reply.readException();
                    List<AppPermissionGroupPO> result = reply.createTypedArrayList(
                            AppPermissionGroupPO.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setPermission(String perm, String packageName, boolean grant)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(perm);
                    data.writeString(packageName);
                    // grant is sent as 1 or 0 after the two strings, matching the order onTransact
                    // reads them in: perm, packageName, then grant.
                    data.writeInt(grant ? 1 : 0);
                    if (!mRemote.transact(Stub.TRANSACTION_setPermission, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setPermission(perm, packageName, grant);
                    }
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDischargeAmount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(Stub.TRANSACTION_getDischargeAmount,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDischargeAmount();
                    }
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long[] getProcessPss(int[] pids) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The array is written with its length, and the Stub rebuilds it with
                    // createIntArray in the same order.
                    data.writeIntArray(pids);
                    if (!mRemote.transact(Stub.TRANSACTION_getProcessPss,
                            data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getProcessPss(pids);
                    }
                    reply.readException();
                    long[] result = reply.createLongArray();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAgentVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The code and getDefaultImpl are written without the Stub prefix; inside this
                    // nested class they resolve to the same Stub members as the qualified forms
                    // used elsewhere.
                    if (!mRemote.transact(TRANSACTION_getAgentVersion,
                            data, reply, 0)
                            && getDefaultImpl() != null) {
                        return getDefaultImpl().getAgentVersion();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isApp64Bit(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);

                    if (!mRemote.transact(TRANSACTION_isApp64Bit, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isApp64Bit(packageName);
                    }
                    reply.readException();
                    // A nonzero int reads as true, matching the 1 or 0 the Stub writes for
                    // isApp64Bit.
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPOPackageListPermission() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if (!mRemote.transact(TRANSACTION_getPOPackageListPermission, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPOPackageListPermission();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAutoStartSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if (!mRemote.transact(TRANSACTION_isAutoStartSupported, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isAutoStartSupported();
                    }
                    reply.readException();
                    // Decoded the same way as isApp64Bit: a 1 from the Stub becomes true and a 0
                    // becomes false.
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<AutoStartParcelable> getAutoStartApps() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!mRemote.transact(TRANSACTION_getAutoStartApps, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAutoStartApps();
                    }
                    reply.readException();
                    // The list is read with AutoStartParcelable.CREATOR, matching the
                    // writeTypedList used in the Stub case for code 17.
                    return reply.createTypedArrayList(AutoStartParcelable.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAutoStartStatus(String packageName, int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(mode);
                    // There is no result to return, so an if/else is used: either the default
                    // handles the call or the reply's exception marker is checked, but never both.
                    if (!mRemote.transact(TRANSACTION_setAutoStartStatus, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setAutoStartStatus(packageName, mode);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAutoStartStatus(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (!mRemote.transact(TRANSACTION_getAutoStartStatus, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        // Reached only when the remote side left code 19 unhandled and a default
                        // exists; otherwise the int written by the Stub is returned.
                        return Stub.getDefaultImpl().getAutoStartStatus(packageName);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The slot can be filled only once: once it holds an implementation, any later call throws
         * IllegalStateException, even one passing null. Passing null while the slot is empty
         * returns false and leaves it empty, so a later non-null call still succeeds.
         */
        public static boolean setDefaultImpl(IPowerOptimizerInterface impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl has stored an implementation; each Proxy checks this
         * only after transact returns false.
         */
        public static IPowerOptimizerInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: every method returns null, 0, 0.0 or false, and asBinder returns null,
     * so it has no Binder to send to another process. It can be given to setDefaultImpl or
     * extended to override only some methods.
     */
    class Default implements IPowerOptimizerInterface {
        @Override
        public IBinder asBinder() {
            // With no Binder, this object cannot be sent across processes.
            return null;
        }

        @Override
        public List<PackageInfo> getInstalledPackages(int flags)
                throws RemoteException {
            // Code receiving this implementation, for example through the default fallback, has to
            // handle a null list rather than an empty one.
            return null;
        }

        @Override
        public int getBackgroundActivityStatus(String packageName,
                int uid) throws RemoteException {
            return 0;
        }

        @Override
        public int setBackgroundActivityStatus(String packageName,
                int uid, int restrictLevel, boolean ignoreSystemApp) throws RemoteException {
            return 0;
        }

        @Override
        public List<ActivityManager.RunningAppProcessInfo> getRuntimeAppProcesses()
                throws RemoteException {
            return null;
        }

        @Override
        public int killSelectedRuntimeApps(String[] killList) throws RemoteException {
            return 0;
        }

        @Override
        public List<BatteryParcelable> getUsageList() throws RemoteException {
            return null;
        }

        @Override
        public double getTotalPower() throws RemoteException {
            // Zero here cannot be told apart from a real total of zero returned by a service.
            return 0.0;
        }

        @Override
        public double removeHiddenBatterySippers(List<BatteryParcelable> usageList)
                throws RemoteException {
            // The argument is ignored and the list is not touched.
            return 0.0;
        }

        @Override
        public List<AppPermissionGroupPO> getPermissionList(String packageName)
                throws RemoteException {
            return null;
        }

        @Override
        public int setPermission(String perm, String packageName, boolean grant)
                throws RemoteException {
            return 0;
        }

        @Override
        public int getDischargeAmount() throws RemoteException {
            return 0;
        }

        @Override
        public long[] getProcessPss(int[] pids) throws RemoteException {
            // Null, not an empty array, whatever pids holds.
            return null;
        }

        @Override
        public int getAgentVersion() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isApp64Bit(String packageName) throws RemoteException {
            return false;
        }

        @Override
        public int getPOPackageListPermission() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isAutoStartSupported() throws RemoteException {
            return false;
        }

        @Override
        public List<AutoStartParcelable> getAutoStartApps() throws RemoteException {
            return null;
        }

        @Override
        public void setAutoStartStatus(String packageName, int mode) throws RemoteException {
            // Does nothing, so a call handed to this default does not change any auto-start
            // setting.
            return;
        }

        @Override
        public int getAutoStartStatus(String packageName) throws RemoteException {
            // Returns 0 for any package, including null.
            return 0;
        }
    }
}
