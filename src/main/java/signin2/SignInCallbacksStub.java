/*
 * Receives binder transactions for a fixed interface descriptor and decodes each one by its code.
 * Codes 3, 4, 6, 7, 8 and 9 read their typed parcelable arguments and then call
 * enforceNoDataAvail. Only code 8 passes what it read on, to onResolveAccount; the other codes
 * drop their values. Any other code returns false without writing a reply.
 */
package signin2;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

import ipc.compat.InterfaceBinder;
import ipc.compat.ParcelUtils;

public abstract class SignInCallbacksStub extends InterfaceBinder implements SignInCallbacks {

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean handleTransaction(int code , android.os.Parcel data , android.os.Parcel reply, int flags) {

        {
        switch (code) {

        case 9: {

            zag result = (zag) ParcelUtils.readTypedObject(data, zag.CREATOR);

            ParcelUtils.enforceNoDataAvail(data);
        }
            break;


        case 4: {

            Status result = (Status) ParcelUtils.readTypedObject(data, Status.CREATOR);

            ParcelUtils.enforceNoDataAvail(data);
        }
            break;
        case 8: {
            zak data1 = (zak) ParcelUtils.readTypedObject(data, zak.CREATOR);

            ParcelUtils.enforceNoDataAvail(data);

            onResolveAccount(data1);
        }
        break;


        // Codes 3 and 7 read two objects one after the other, so their order must match the order
        // the sender wrote them in.
        case 3: {
            ConnectionResult connectionResult = (ConnectionResult) ParcelUtils.readTypedObject(data, ConnectionResult.CREATOR);
            zaa signInResult = (zaa) ParcelUtils.readTypedObject(data, zaa.CREATOR);

            ParcelUtils.enforceNoDataAvail(data);
        }
            break;

        case 6: {
            Status result = (Status) ParcelUtils.readTypedObject(data, Status.CREATOR);

            ParcelUtils.enforceNoDataAvail(data);
        }
            break;
        case 7: {
            Status status = (Status) ParcelUtils.readTypedObject(data, Status.CREATOR);
            GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) ParcelUtils.readTypedObject(data, GoogleSignInAccount.CREATOR);

            ParcelUtils.enforceNoDataAvail(data);
        }
            break;

        default:
            return false;
    }
        // Each handled code writes a no-exception reply and returns true, even when its decoded
        // values are dropped.
        reply.writeNoException();
    return true;
    }

}
}
