/*
 * Binder interface with one callback, which receives a zak value.
 */
package signin2;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface{
     void onResolveAccount(zak resolve)  ;
}
