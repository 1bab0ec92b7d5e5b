package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import api.Api;

import client.ConnectionCallbacks;

import remote.ConnectionFailedListener;
import remote.ConnectionListener;

/**
 * Stand-in for Google Play services' service client with a service id (play-services-basement,
 * AAR only), under the minified name the code calls. Subclasses name the service: its descriptor
 * D(), start action E(), binder wrapper r(), features u() and connection arguments z().
 */
public abstract class c_2 extends BaseGmsClient implements Api.Client {

    private final Context context;
    private final Looper looper;
    private final int serviceId;

    protected c_2(Context context, Looper looper, int serviceId, ConnectionCallbacks connectionCallbacks,
            ConnectionListener connectionListener, ConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
    }

    protected abstract String D();

    protected abstract String E();

    protected abstract boolean H();

    public abstract int o();

    protected abstract IInterface r(IBinder binder);

    public abstract Feature[] u();

    protected abstract Bundle z();
}
