/*
 * Wraps a BatterySipper power-usage entry so it can be passed through a Parcel. An existing sipper
 * is copied in with CopyFrom, which carries over the drain type, uid object, total and ten
 * per-component power values one field at a time. writeToParcel flattens these into a fixed
 * sequence, and CREATOR.createFromParcel reads the same sequence back. On the reading side the uid
 * is rebuilt as a minimal BatteryStats.Uid whose only meaningful answer is getUid. The writer and
 * reader share nothing but that field order, so both sides must always change together.
 */
package com.velnenor.cta.util;

import android.os.BatteryStats;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.android.internal.os.BatterySipper;

/**
 * Extending BatterySipper lets a rebuilt entry be handed to any code that expects a plain sipper,
 * while Parcelable lets it travel in intents, bundles and binder calls.
 */
public class BatterySipperParcelable extends BatterySipper implements
        Parcelable {

    protected BatterySipperParcelable(Parcel in) {
        super(null, null, 0);
    }

    /**
     * Copies the entry one field at a time. The drain type, uid object and total go through the
     * three-argument constructor, and the package list and ten component values are then assigned.
     * The mPackages array and uidObj are shared by reference, not cloned, so later changes to the
     * source's array show up in the copy too. Source fields not named here are not carried over.
     */
    protected BatterySipperParcelable(BatterySipper batterySipper) {
        this(batterySipper.drainType, batterySipper.uidObj, batterySipper.totalPowerMah);
        mPackages = batterySipper.mPackages;
        // These ten component assignments match the ten doubles that writeToParcel sends. A
        // component added here also needs its own write and read, or it will be lost when the
        // entry is parceled.
        wifiPowerMah = batterySipper.wifiPowerMah;
        cpuPowerMah = batterySipper.cpuPowerMah;
        wakeLockPowerMah = batterySipper.wakeLockPowerMah;
        mobileRadioPowerMah = batterySipper.mobileRadioPowerMah;
        gpsPowerMah = batterySipper.gpsPowerMah;
        sensorPowerMah = batterySipper.sensorPowerMah;
        cameraPowerMah = batterySipper.cameraPowerMah;
        flashlightPowerMah = batterySipper.flashlightPowerMah;
        bluetoothPowerMah = batterySipper.bluetoothPowerMah;
        usagePowerMah = batterySipper.usagePowerMah;
    }

    /**
     * createFromParcel uses this constructor. It passes only the three core values to
     * BatterySipper, and the caller sets the packages and component values afterwards, as
     * createFromParcel does below.
     */
    public BatterySipperParcelable(DrainType drainType, BatteryStats.Uid uidObj,
            double sippedPower) {
        super(drainType, uidObj, sippedPower);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format: total, drain type name, uid, packages, then ten
        // per-component doubles. createFromParcel reads in exactly this order, so adding, removing
        // or reordering a field needs the same change there. A null drainType throws
        // NullPointerException here.
        dest.writeDouble(totalPowerMah);
        dest.writeString(drainType.name());
        // Only the uid number is kept; none of the statistics behind the Uid object are written.
        // An entry without a uid object, such as a hardware drain type, writes 0.
        dest.writeInt(uidObj != null ? uidObj.getUid() : 0);
        // A null package array is accepted here. Parcel encodes it as a negative length, and
        // createStringArray on the reading side turns it back into null.
        dest.writeStringArray(mPackages);

        dest.writeDouble(wifiPowerMah);
        dest.writeDouble(cpuPowerMah);
        dest.writeDouble(wakeLockPowerMah);
        dest.writeDouble(mobileRadioPowerMah);
        dest.writeDouble(gpsPowerMah);
        dest.writeDouble(sensorPowerMah);
        dest.writeDouble(cameraPowerMah);
        dest.writeDouble(flashlightPowerMah);
        dest.writeDouble(bluetoothPowerMah);
        dest.writeDouble(usagePowerMah);
    }

    @Override
    public int describeContents() {
        // Nothing in the written data is a file descriptor, so there are no special content flags
        // to report.
        return 0;
    }

    /**
     * Android finds the unparceling logic through a public static field with exactly this name.
     * Renaming it breaks reading this type from a Parcel.
     */
    public static final Parcelable.Creator<BatterySipperParcelable> CREATOR = new Creator<BatterySipperParcelable>() {

        @Override
        public BatterySipperParcelable[] newArray(int size) {
            // Parcel calls this to size typed arrays. The slots start out null and are filled one
            // by one through createFromParcel.
            return new BatterySipperParcelable[size];
        }

        @Override
        public BatterySipperParcelable createFromParcel(Parcel source) {
            // These four reads mirror the first four writes in writeToParcel. Reading them into
            // locals first lets the anonymous Uid below capture the uid before the sipper is
            // built.
            double totalPowerMah = source.readDouble();
            final String drainType = source.readString();
            // A 0 here can mean either uid 0 or a sender that had no uid object. Both are rebuilt
            // the same way, so after a round trip uidObj is never null. For example, a sender
            // whose uidObj was null writes 0, and the receiver's getUid() then returns 0.
            final int uid = source.readInt();
            final String[] packages = source.createStringArray();

            // Minimal Uid stand-in that only carries the uid read from the parcel
            BatteryStats.Uid uidOjb = new BatteryStats.Uid() {
                // Holds the uid read from the parcel. Nothing else in this object carries data
                // from the sender.
                private int mUid;
                {
                    // An anonymous class cannot declare a constructor, so this instance
                    // initializer copies the captured, effectively final local uid into the field.
                    mUid = uid;
                }

                // Every statistics accessor from here on returns null, zero, false or an empty
                // array, and every note method does nothing. Code that asks this object for
                // wakelocks, timers, network or CPU history therefore gets no real data, only the
                // uid.
                @Override
                public ArrayMap<String, ? extends Wakelock> getWakelockStats() {
                    return null;
                }

                @Override
                public ArrayMap<String, ? extends BatteryStats.Timer> getSyncStats() { return null; }

                @Override
                public ArrayMap<String, ? extends BatteryStats.Timer> getJobStats() { return null; }

                @Override
                public BatteryStats.Timer getAggregatedPartialWakelockTimer() {
                    return null;
                }

                @Override
                public SparseArray<? extends Sensor> getSensorStats() {
                    return null;
                }

                @Override
                public SparseArray<? extends Pid> getPidStats() {
                    return null;
                }

                @Override
                public ArrayMap<String, ? extends Proc> getProcessStats() {
                    return null;
                }

                @Override
                public ArrayMap<String, ? extends Pkg> getPackageStats() {
                    return null;
                }

                @Override
                public BatteryStats.ControllerActivityCounter getWifiControllerActivity() {
                    return null;
                }

                @Override
                public BatteryStats.ControllerActivityCounter getBluetoothControllerActivity() {
                    return null;
                }

                @Override
                public BatteryStats.ControllerActivityCounter getModemControllerActivity() {
                    return null;
                }

                @Override
                public int getUid() {
                    // This is the uid the sender wrote, or 0 when the sender had no uid object.
                    return mUid;
                }

                public void setUid(int uid) {
                    mUid = uid;
                }

                @Override
                public void noteWifiRunningLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteWifiStoppedLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteFullWifiLockAcquiredLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteFullWifiLockReleasedLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteWifiScanStartedLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteWifiScanStoppedLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteWifiBatchedScanStartedLocked(int csph, long elapsedRealtimeUs) {
                }

                @Override
                public void noteWifiBatchedScanStoppedLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteWifiMulticastEnabledLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteWifiMulticastDisabledLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteActivityResumedLocked(long elapsedRealtimeUs) {
                }

                @Override
                public void noteActivityPausedLocked(long elapsedRealtimeUs) {
                }

                @Override
                public long getWifiRunningTime(long elapsedRealtimeUs, int which) {
                    return 0;
                }

                @Override
                public long getFullWifiLockTime(long elapsedRealtimeUs, int which) {
                    return 0;
                }

                @Override
                public long getWifiScanTime(long elapsedRealtimeUs, int which) {
                    return 0;
                }

                @Override
                public int getWifiScanCount(int which) {
                    return 0;
                }

                @Override
                public int getWifiScanBackgroundCount(int which) {
                    return 0;
                }

                @Override
                public long getWifiScanActualTime(long elapsedRealtimeUs) {
                    return 0;
                }

                @Override
                public long getWifiScanBackgroundTime(long elapsedRealtimeUs) {
                    return 0;
                }

                @Override
                public long getWifiBatchedScanTime(int csphBin, long elapsedRealtimeUs, int which) {
                    return 0;
                }

                @Override
                public int getWifiBatchedScanCount(int csphBin, int which) {
                    return 0;
                }

                @Override
                public long getWifiMulticastTime(long elapsedRealtimeUs, int which) {
                    return 0;
                }

                @Override
                public BatteryStats.Timer getAudioTurnedOnTimer() {
                    return null;
                }

                @Override
                public BatteryStats.Timer getVideoTurnedOnTimer() {
                    return null;
                }

                @Override
                public BatteryStats.Timer getFlashlightTurnedOnTimer() {
                    return null;
                }

                @Override
                public BatteryStats.Timer getCameraTurnedOnTimer() {
                    return null;
                }

                @Override
                public BatteryStats.Timer getForegroundActivityTimer() {
                    return null;
                }

                @Override
                public BatteryStats.Timer getBluetoothScanTimer() {
                    return null;
                }

                @Override
                public BatteryStats.Timer getBluetoothScanBackgroundTimer() {
                    return null;
                }

                @Override
                public BatteryStats.Timer getBluetoothUnoptimizedScanTimer() {
                    return null;
                }

                @Override
                public BatteryStats.Timer getBluetoothUnoptimizedScanBackgroundTimer() {
                    return null;
                }

                @Override
                public BatteryStats.Counter getBluetoothScanResultCounter() { return null; }

                @Override
                public BatteryStats.Counter getBluetoothScanResultBgCounter() { return null; }

                // Returns an empty array rather than null, so a caller that loops over the result
                // runs zero times instead of hitting a null.
                @Override
                public long[] getCpuFreqTimes(int which) {
                    return new long[0];
                }

                @Override
                public long[] getScreenOffCpuFreqTimes(int which) {
                    return new long[0];
                }

                @Override
                public long getProcessStateTime(int state, long elapsedRealtimeUs, int which) {
                    return 0;
                }

                @Override
                public BatteryStats.Timer getProcessStateTimer(int state) {
                    return null;
                }

                @Override
                public BatteryStats.Timer getVibratorOnTimer() {
                    return null;
                }

                @Override
                public void noteUserActivityLocked(int type) {
                }

                @Override
                public boolean hasUserActivity() {
                    return false;
                }

                @Override
                public int getUserActivityCount(int type, int which) {
                    return 0;
                }

                @Override
                public boolean hasNetworkActivity() {
                    return false;
                }

                @Override
                public long getNetworkActivityBytes(int type, int which) {
                    return 0;
                }

                @Override
                public long getNetworkActivityPackets(int type, int which) {
                    return 0;
                }

                @Override
                public long getMobileRadioActiveTime(int which) {
                    return 0;
                }

                @Override
                public int getMobileRadioActiveCount(int which) {
                    return 0;
                }

                @Override
                public long getUserCpuTimeUs(int which) {
                    return 0;
                }

                @Override
                public long getSystemCpuTimeUs(int which) {
                    return 0;
                }

                @Override
                public long getTimeAtCpuSpeed(int step, int numSpeedSteps, int which) {
                    return 0;
                }

                @Override
                public long getMobileRadioApWakeupCount(int which) {
                    return 0;
                }

                @Override
                public long getWifiRadioApWakeupCount(int which) {
                    return 0;
                }
            };

            // DrainType.valueOf throws IllegalArgumentException if the written name has no
            // matching constant in the receiver's DrainType. The total read first goes into the
            // constructor here rather than being assigned later.
            final BatterySipperParcelable sipper = new BatterySipperParcelable(
                    DrainType.valueOf(drainType), uidOjb, totalPowerMah);

            // Assigned directly, so a null array written by the sender stays null in the rebuilt
            // entry.
            sipper.mPackages = packages;

            // These ten reads follow the same order as the ten component writes in writeToParcel.
            // Reading out of order would not fail, it would quietly move values between fields: a
            // wifi value of 1.5 read one step late would land in cpuPowerMah.
            sipper.wifiPowerMah = source.readDouble();
            sipper.cpuPowerMah = source.readDouble();
            sipper.wakeLockPowerMah = source.readDouble();
            sipper.mobileRadioPowerMah = source.readDouble();
            sipper.gpsPowerMah = source.readDouble();
            sipper.sensorPowerMah = source.readDouble();
            sipper.cameraPowerMah = source.readDouble();
            sipper.flashlightPowerMah = source.readDouble();
            sipper.bluetoothPowerMah = source.readDouble();
            sipper.usagePowerMah = source.readDouble();

            // The returned sipper holds the parceled total, drain type, uid number, packages and
            // ten components. Any other BatterySipper state is whatever the three-argument
            // constructor leaves.
            return sipper;
        }
    };

    /**
     * Gives code outside the package a way to wrap a plain BatterySipper, because the copy
     * constructor is protected. Each call returns a new wrapper, but that wrapper shares the
     * argument's package array and uid object.
     */
    public static BatterySipperParcelable CopyFrom(BatterySipper batterySipper) {
        return new BatterySipperParcelable(batterySipper);
    }
}
