package com.google.android.gms.signin.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import api.ApiClient;
import api.ApiDescriptor;

import common.ClientSettings;

/**
 * Stand-in for Google Play services' sign-in client, SignInClientImpl (play-services-base, AAR
 * only). Sign-in is not rebuilt: the client only keeps what it is built from and never connects.
 */
public class SignInClientImpl implements ApiDescriptor.Client {

    public static int M;

    private final Context context;
    private final Looper looper;
    private final boolean requireSignIn;
    private final ClientSettings settings;
    private final Bundle connectionArgs;

    public SignInClientImpl(Context context, Looper looper, boolean requireSignIn, ClientSettings settings, Bundle connectionArgs,
            ApiClient.ConnectionCallbacks callbacks, ApiClient.ConnectionFailedListener failedListener) {
        this.context = context;
        this.looper = looper;
        this.requireSignIn = requireSignIn;
        this.settings = settings;
        this.connectionArgs = connectionArgs;
    }

    /** The connection arguments for these settings; the settings carry none here. */
    public static Bundle createBundleFromClientSettings(ClientSettings settings) {
        return new Bundle();
    }
}
