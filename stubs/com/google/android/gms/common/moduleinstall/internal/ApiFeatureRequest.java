package com.google.android.gms.common.moduleinstall.internal;

import com.google.android.gms.common.Feature;

import java.util.List;

/**
 * Stand-in for Google Play services' ApiFeatureRequest (play-services-base, AAR only): the values
 * its parcel creator reads.
 */
public final class ApiFeatureRequest {

    private final List<Feature> features;
    private final boolean flag;
    private final String firstText;
    private final String secondText;

    public ApiFeatureRequest(List<Feature> features, boolean flag, String firstText, String secondText) {
        this.features = features;
        this.flag = flag;
        this.firstText = firstText;
        this.secondText = secondText;
    }
}
