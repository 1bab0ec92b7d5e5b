package com.google.android.gms.location;

import android.app.Activity;

/**
 * Stand-in for Google Play services' LocationServices (play-services-location, AAR only).
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
