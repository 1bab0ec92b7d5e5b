package com.google.android.gms.common.moduleinstall;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play services' ModuleInstallIntentResponse (play-services-base, AAR only):
 * the value its parcel creator reads.
 */
public final class ModuleInstallIntentResponse {

    private final PendingIntent pendingIntent;

    public ModuleInstallIntentResponse(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
}
