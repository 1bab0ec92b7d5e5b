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
 * Stand-in for Google Play services' service client with a service id, GmsClient
 * (play-services-basement, AAR only). Subclasses name the service: its descriptor
 * getServiceDescriptor(), start action getStartServiceAction(), binder wrapper
 * createServiceInterface(), features getApiFeatures() and connection arguments
 * getGetServiceRequestExtraArgs().
 */
public abstract class GmsClient extends BaseGmsClient implements Api.Client {

    private final Context context;
    private final Looper looper;
    private final int serviceId;

    protected GmsClient(Context context, Looper looper, int serviceId, ConnectionCallbacks connectionCallbacks,
            ConnectionListener connectionListener, ConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
    }

    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    protected abstract boolean getUseDynamicLookup();

    public abstract int getMinApkVersion();

    protected abstract IInterface createServiceInterface(IBinder binder);

    public abstract Feature[] getApiFeatures();

    protected abstract Bundle getGetServiceRequestExtraArgs();
}
