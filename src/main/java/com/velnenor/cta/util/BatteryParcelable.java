/*
 * Carries one battery-usage record across a Binder call as public fields. writeToParcel writes
 * fourteen values in a fixed order, and CREATOR reads them back field by field in that same order.
 * Adding, removing or reordering a field means changing both methods together, or every later
 * value is read from the wrong offset.
 */
package com.velnenor.cta.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One battery-usage entry: the values BatterySipperParcelable carries, in its write order, as
 * plain fields.
 */
public class BatteryParcelable implements Parcelable {
    public double totalPowerMah;
    public String drainType;
    public int uid;
    public String[] mPackages;
    public double wifiPowerMah;
    public double cpuPowerMah;
    public double wakeLockPowerMah;
    public double mobileRadioPowerMah;
    public double gpsPowerMah;
    public double sensorPowerMah;
    public double cameraPowerMah;
    public double flashlightPowerMah;
    public double bluetoothPowerMah;
    public double usagePowerMah;

    /**
     * Used by CREATOR, which fills the fields one at a time after construction.
     */
    public BatteryParcelable() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(totalPowerMah);
        dest.writeString(drainType);
        dest.writeInt(uid);
        // Parcel stores a null array as a length of -1, and createStringArray turns that back into
        // null, so mPackages may be null on either side.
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
        return 0;
    }

    public static final Parcelable.Creator<BatteryParcelable> CREATOR =
            new Creator<BatteryParcelable>() {
        @Override
        public BatteryParcelable createFromParcel(Parcel source) {
            // Each read mirrors one write in writeToParcel. For example, uid is the third value
            // written, so it must be the third value read here.
            BatteryParcelable entry = new BatteryParcelable();
            entry.totalPowerMah = source.readDouble();
            entry.drainType = source.readString();
            entry.uid = source.readInt();
            entry.mPackages = source.createStringArray();
            entry.wifiPowerMah = source.readDouble();
            entry.cpuPowerMah = source.readDouble();
            entry.wakeLockPowerMah = source.readDouble();
            entry.mobileRadioPowerMah = source.readDouble();
            entry.gpsPowerMah = source.readDouble();
            entry.sensorPowerMah = source.readDouble();
            entry.cameraPowerMah = source.readDouble();
            entry.flashlightPowerMah = source.readDouble();
            entry.bluetoothPowerMah = source.readDouble();
            entry.usagePowerMah = source.readDouble();
            return entry;
        }

        @Override
        public BatteryParcelable[] newArray(int size) {
            return new BatteryParcelable[size];
        }
    };
}
