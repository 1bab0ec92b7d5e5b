package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a Google Play services account resolution result (play-services-base, AAR only). No caller
 * reads anything from it, so it carries nothing and its creator reads nothing.
 */
public final class zak {

    public static final Parcelable.Creator<zak> CREATOR = new Parcelable.Creator<zak>() {
        public zak createFromParcel(Parcel parcel) {
            return new zak();
        }

        public zak[] newArray(int size) {
            return new zak[size];
        }
    };
}
