package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ApiException (play-services-basement, AAR only): a failed
 * call with its status code.
 */
public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
