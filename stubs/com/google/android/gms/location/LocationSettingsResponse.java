package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationSettingsResponse (play-services-location, AAR only):
 * the result of a settings check that the device's settings satisfy.
 */
public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
