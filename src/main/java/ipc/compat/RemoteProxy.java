/*
 * Client-side base for binder proxies. newParcel starts a request with the interface token; a
 * subclass fills it and passes it to one of the transact helpers. Each helper recycles the request
 * parcel in a finally block, so callers must not reuse it.
 */
package ipc.compat;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final String descriptor;
    private final IBinder remote;
    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    protected final Parcel newParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Returns the reply for the caller to read and recycle; readException rethrows an exception
     * reported by the remote side, and on a RuntimeException the reply is recycled before
     * rethrowing.
     */
    protected final Parcel transactWithResult(int id, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(id, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
    /**
     * Used when no reply data is needed; both parcels are recycled even when the call throws.
     */
    protected final void transact(int id, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(id, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Fire-and-forget call with no reply parcel; a RemoteException is rethrown without this method
     * declaring it.
     */
    protected final void transactOneway(int id, Parcel data) {
        try {
            remote.transact(id, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        } finally {
            data.recycle();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged; the
        // RuntimeException return type lets callers write "throw" in front of the call.
        throw (T) thrown;
    }
}
