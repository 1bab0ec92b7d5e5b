package com.google.android.gms.common.moduleinstall;

/**
 * Stand-in for Google Play services' ModuleInstallResponse (play-services-base, AAR only): the
 * values its parcel creator reads.
 */
public final class ModuleInstallResponse {

    private final int sessionId;
    private final boolean shouldUnregisterListener;

    public ModuleInstallResponse(int sessionId, boolean shouldUnregisterListener) {
        this.sessionId = sessionId;
        this.shouldUnregisterListener = shouldUnregisterListener;
    }
}
