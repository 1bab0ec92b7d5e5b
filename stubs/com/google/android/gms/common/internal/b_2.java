package com.google.android.gms.common.internal;

import android.os.IInterface;

/**
 * Stand-in for Google Play services' base service client (play-services-basement, AAR only),
 * under the minified name the code calls. No Play services process runs here, so the client is
 * never connected and asking for its service fails.
 */
public abstract class b_2 {

    private IInterface service;

    /** The connected service. */
    public IInterface C() {
        if (service == null)
            throw new IllegalStateException("not connected to the service");
        return service;
    }
}
