package location.callback;

import android.os.IBinder;
import android.os.IInterface;

import ipc.compat.InterfaceBinder;

public abstract class DeviceOrientationListenerStub extends InterfaceBinder implements IDeviceOrientationListener {
  /**
   * Returns the local object when the binder already holds an IDeviceOrientationListener; otherwise
   * calls go through a proxy on the binder.
   */
  public static IDeviceOrientationListener asInterface(IBinder binder) {
    IInterface queryLocalInterface =
        binder.queryLocalInterface("com.google.android.gms.location.IDeviceOrientationListener");
    if (queryLocalInterface instanceof IDeviceOrientationListener) {
      return (IDeviceOrientationListener) queryLocalInterface;
    } else {
      return new DeviceOrientationListenerProxy(binder);
    }
  }

  protected DeviceOrientationListenerStub() {
    super("com.google.android.gms.location.IDeviceOrientationListener");
  }
}
