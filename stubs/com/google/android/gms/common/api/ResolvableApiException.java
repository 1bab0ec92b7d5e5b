package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ResolvableApiException (play-services-basement, AAR only): a
 * failure that the user can resolve on the screen that the resolution opens.
 */
public class ResolvableApiException extends ApiException {

    private final PendingIntent resolution;

    public ResolvableApiException(int statusCode, PendingIntent resolution) {
        super(statusCode);
        this.resolution = resolution;
    }

    /** Opens the resolution; its result reaches the activity's onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
