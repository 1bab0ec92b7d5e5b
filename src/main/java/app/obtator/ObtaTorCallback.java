/*
 * Binder callback interface with a stub-side lookup. asInterface returns null for a null binder.
 * It returns the in-process object when the binder carries a local interface of this type under
 * DESCRIPTOR. Otherwise it wraps the binder in a proxy whose asBinder hands back that remote
 * binder.
 */
package app.obtator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ObtaTorCallback extends IInterface {
    /**
     * Built at class load by turning each '$' into '.'; it must equal the descriptor the binder
     * was attached with for the local lookup to succeed.
     */
    static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');

    static abstract class CallbackStub extends Binder implements ObtaTorCallback {

        public static ObtaTorCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ObtaTorCallback))) {
                return (ObtaTorCallback) iin;
            } else {
                return new CallbackProxy(obj);
            }
        }

        private static class CallbackProxy implements ObtaTorCallback {
            private IBinder remote;

            CallbackProxy(IBinder remote) { this.remote = remote; }

            @Override
            public IBinder asBinder() {
                return remote;
            }

        }
    }
}
