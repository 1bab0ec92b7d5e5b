package com.google.android.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' Feature (play-services-basement, AAR only): a named API
 * feature at a version, written to and read from a parcel.
 */
public final class Feature implements Parcelable {

    public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {
        public Feature createFromParcel(Parcel parcel) {
            return new Feature(parcel.readString(), parcel.readLong());
        }

        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    private final String name;
    private final long version;

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeLong(version);
    }
}
