package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a Google Play services sign-in result (play-services-base, AAR only). No caller
 * reads anything from it, so it carries nothing and its creator reads nothing.
 */
public final class zaa {

    public static final Parcelable.Creator<zaa> CREATOR = new Parcelable.Creator<zaa>() {
        public zaa createFromParcel(Parcel parcel) {
            return new zaa();
        }

        public zaa[] newArray(int size) {
            return new zaa[size];
        }
    };
}
