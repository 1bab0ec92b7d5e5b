package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' Status (play-services-basement, AAR only): a status code read
 * from a parcel.
 */
public final class Status {

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        public Status createFromParcel(Parcel parcel) {
            return new Status(parcel.readInt());
        }

        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    private final int statusCode;

    Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
