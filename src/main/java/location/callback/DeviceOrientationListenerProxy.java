package location.callback;

import android.os.IBinder;

import collect.InterfaceProxy;

public final class DeviceOrientationListenerProxy extends InterfaceProxy implements Limits {
  DeviceOrientationListenerProxy(IBinder iBinder) {
    // The remote object is reached through the binder under this interface descriptor.
    super(iBinder, "com.google.android.gms.location.IDeviceOrientationListener");
  }
}
