package com.google.android.gms.common.internal;

import android.os.IInterface;

/**
 * Stand-in for Google Play services' base service client, BaseGmsClient (play-services-basement,
 * AAR only). No Play services process runs here, so the client is never connected and asking for
 * its service fails.
 */
public abstract class BaseGmsClient {

    private IInterface service;

    /** The connected service. */
    public IInterface getService() {
        if (service == null)
            throw new IllegalStateException("not connected to the service");
        return service;
    }
}
