/*
 * Binder proxy for IDeviceOrientationListener that hands the remote binder and the interface
 * descriptor to RemoteProxy.
 */
package location.callback;

import android.os.IBinder;

import ipc.compat.RemoteProxy;

public final class DeviceOrientationListenerProxy extends RemoteProxy implements IDeviceOrientationListener {
  DeviceOrientationListenerProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.location.IDeviceOrientationListener");
  }
}
