/*
 * Base for local binder objects that attaches itself under the given descriptor. onTransact hands
 * codes above the user call range to Binder's default handling first and falls through to
 * handleTransaction only if that handling declines. User-range codes must carry the interface
 * token. The base handleTransaction throws a NullPointerException unless a subclass overrides it.
 */
package ipc.compat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceBinder extends Binder implements IInterface {

    protected InterfaceBinder(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int id, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (id > LAST_CALL_TRANSACTION) {
            if (super.onTransact(id, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }
        return handleTransaction(id, data, reply, flags);
    }

    protected boolean handleTransaction(int id, Parcel data, Parcel reply, int flags) {
        throw null;
    }
}
