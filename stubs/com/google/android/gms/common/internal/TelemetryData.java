package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' TelemetryData (play-services-base, AAR only): the data that a
 * telemetry call sends; the code only passes it on.
 */
public final class TelemetryData {
}
