/*
 * Binder proxy typed as SequenceEditor that hands the remote binder and the location callback
 * descriptor to RemoteProxy.
 */
package location.callback;

import android.os.IBinder;

import ipc.compat.RemoteProxy;

public final class LocationCallbackProxy extends RemoteProxy implements SequenceEditor {
  LocationCallbackProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.location.ILocationCallback");
  }
}
