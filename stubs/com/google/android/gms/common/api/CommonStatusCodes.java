package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' CommonStatusCodes (play-services-basement, AAR only).
 */
public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
