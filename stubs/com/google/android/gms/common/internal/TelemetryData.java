package com.google.android.gms.common.internal;

import android.os.Parcel;

/**
 * Stand-in for Google Play services' TelemetryData (play-services-base, AAR only): the data that a
 * telemetry call sends; the code only passes it on, so it holds nothing to write.
 */
public final class TelemetryData {

    public void writeToParcel(Parcel dest, int flags) {
    }
}
