package com.google.android.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' ConnectionResult (play-services-basement, AAR only): a
 * connection's error code read from a parcel.
 */
public final class ConnectionResult {

    public static final Parcelable.Creator<ConnectionResult> CREATOR = new Parcelable.Creator<ConnectionResult>() {
        public ConnectionResult createFromParcel(Parcel parcel) {
            return new ConnectionResult(parcel.readInt());
        }

        public ConnectionResult[] newArray(int size) {
            return new ConnectionResult[size];
        }
    };

    private final int errorCode;

    ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
