/*
 * Carries one package name and its auto-start status across a Binder call. The fields are written
 * and read in the same order, package name first.
 */
package com.velnenor.cta.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app's auto-start state as the agent reports it; a non-zero mStatus allows auto-start.
 */
public class AutoStartParcelable implements Parcelable {
    public String mPackageName;
    public int mStatus;

    public AutoStartParcelable(String packageName, int status) {
        mPackageName = packageName;
        mStatus = status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeInt(mStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AutoStartParcelable> CREATOR =
            new Creator<AutoStartParcelable>() {
        @Override
        public AutoStartParcelable createFromParcel(Parcel source) {
            // The package name must be read before the status, matching writeToParcel, because a
            // Parcel is read by position.
            return new AutoStartParcelable(source.readString(), source.readInt());
        }

        @Override
        public AutoStartParcelable[] newArray(int size) {
            return new AutoStartParcelable[size];
        }
    };
}
