/*
 * Stub subclass whose callback ignores every zak it receives.
 */
package signin2;

import com.google.android.gms.signin.internal.zak;

public class SignInCallbacksDefault extends SignInCallbacksStub {

    @Override
    public void onResolveAccount(zak resolve)  {

    }

}
