/*
 * Binder service interface with one call, registerCallback. Its stub attaches itself under
 * DESCRIPTOR, so same-process lookups find it. onTransact checks the interface token on user call
 * codes, answers interface queries with the descriptor, and turns code 1 into registerCallback.
 * That call takes the binder read from the parcel, wrapped through the callback stub.
 */
package app.obtator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ObtaTorService extends IInterface {
    static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');

    public void registerCallback(ObtaTorCallback cb);

    static abstract class ServiceStub extends Binder implements ObtaTorService {
        public ServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Codes in the user call range must carry the matching interface token, or
                // enforceInterface rejects the call.
                data.enforceInterface(descriptor);
            }

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case 1: {
                    // A null binder in the parcel reaches registerCallback as null, since
                    // asInterface returns null for it.
                    registerCallback(ObtaTorCallback.CallbackStub.asInterface(data.readStrongBinder()));
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
