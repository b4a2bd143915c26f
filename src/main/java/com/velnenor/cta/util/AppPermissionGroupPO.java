/*
 * Carries one permission group of an app across a Binder call: a name, a label, an icon resource
 * id and a granted flag. writeToParcel and CREATOR must touch the fields in the same order,
 * because a Parcel is read back purely by position.
 */
package com.velnenor.cta.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One permission group of an app: its name, label, icon (a drawable of that app) and whether it
 * is granted.
 */
public class AppPermissionGroupPO implements Parcelable {
    public String mName;
    public CharSequence mLabel;
    public int mIconResId;
    public boolean mGranted;

    public AppPermissionGroupPO(String name, CharSequence label, int iconResId, boolean granted) {
        mName = name;
        mLabel = label;
        mIconResId = iconResId;
        mGranted = granted;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        // TextUtils keeps the label as a CharSequence, so any spans survive, and
        // CHAR_SEQUENCE_CREATOR is its matching reader.
        TextUtils.writeToParcel(mLabel, dest, flags);
        dest.writeInt(mIconResId);
        // Parcel has no boolean writer here, so the flag goes as 1 or 0 and is read back with "!=
        // 0".
        dest.writeInt(mGranted ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AppPermissionGroupPO> CREATOR =
            new Creator<AppPermissionGroupPO>() {
        @Override
        public AppPermissionGroupPO createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so these reads run in the same order as the
            // writes: name, label, icon, granted.
            return new AppPermissionGroupPO(source.readString(),
                    TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source),
                    source.readInt(), source.readInt() != 0);
        }

        @Override
        public AppPermissionGroupPO[] newArray(int size) {
            return new AppPermissionGroupPO[size];
        }
    };
}
