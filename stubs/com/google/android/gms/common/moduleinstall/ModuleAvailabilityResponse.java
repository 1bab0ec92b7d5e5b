package com.google.android.gms.common.moduleinstall;

/**
 * Stand-in for Google Play services' ModuleAvailabilityResponse (play-services-base, AAR only):
 * the values its parcel creator reads.
 */
public final class ModuleAvailabilityResponse {

    private final boolean modulesAvailable;
    private final int availabilityStatus;

    public ModuleAvailabilityResponse(boolean modulesAvailable, int availabilityStatus) {
        this.modulesAvailable = modulesAvailable;
        this.availabilityStatus = availabilityStatus;
    }
}
