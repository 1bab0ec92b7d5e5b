package com.google.android.gms.common.server;

/**
 * Stand-in for Google Play services' FavaDiagnosticsEntity (play-services-base, AAR only): the
 * values its parcel creator reads.
 */
public final class FavaDiagnosticsEntity {

    private final int feature;
    private final String feature2;
    private final int parcelableVersion;

    public FavaDiagnosticsEntity(int feature, String feature2, int parcelableVersion) {
        this.feature = feature;
        this.feature2 = feature2;
        this.parcelableVersion = parcelableVersion;
    }
}
