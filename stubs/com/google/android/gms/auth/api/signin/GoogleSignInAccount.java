package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play services' GoogleSignInAccount (play-services-base, AAR only): a stored
 * account kept as its JSON form. Sign-in itself is not rebuilt here.
 */
public final class GoogleSignInAccount {

    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new Parcelable.Creator<GoogleSignInAccount>() {
        public GoogleSignInAccount createFromParcel(Parcel parcel) {
            return new GoogleSignInAccount(parcel.readString());
        }

        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };

    private final String json;

    private GoogleSignInAccount(String json) {
        this.json = json;
    }

    /** Reads an account from its stored JSON (the minified name the code calls). */
    public static GoogleSignInAccount o(String json) throws JSONException {
        new JSONObject(json);
        return new GoogleSignInAccount(json);
    }
}
