package com.google.android.gms.signin.internal;

import android.os.Parcelable;

import java.util.List;

import signin2.ScopeAuthCreator;

/**
 * Stand-in for a Google Play services sign-in result holder (play-services-base, AAR only): the
 * granted scopes and the auth code that ScopeAuthCreator reads.
 */
public final class zag {

    public static final Parcelable.Creator<zag> CREATOR = new ScopeAuthCreator();

    private final List<String> scopes;
    private final String authCode;

    public zag(List<String> scopes, String authCode) {
        this.scopes = scopes;
        this.authCode = authCode;
    }
}
