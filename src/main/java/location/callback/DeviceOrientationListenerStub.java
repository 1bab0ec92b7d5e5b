package location.callback;

import android.os.IBinder;
import android.os.IInterface;

import ipc.compat.InterfaceBinder;

public abstract class DeviceOrientationListenerStub extends InterfaceBinder implements Limits {
  /**
   * Returns the local object when the binder already holds a Limits; otherwise calls go through a
   * proxy on the binder.
   */
  public static Limits asInterface(IBinder binder) {
    IInterface queryLocalInterface =
        binder.queryLocalInterface("com.google.android.gms.location.IDeviceOrientationListener");
    if (queryLocalInterface instanceof Limits) {
      return (Limits) queryLocalInterface;
    } else {
      return new DeviceOrientationListenerProxy(binder);
    }
  }

  protected DeviceOrientationListenerStub() {
    super("com.google.android.gms.location.IDeviceOrientationListener");
  }
}
