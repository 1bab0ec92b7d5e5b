package location.callback;

import android.os.IInterface;

/**
 * The binder interface of a device orientation listener
 * (com.google.android.gms.location.IDeviceOrientationListener).
 */
public interface IDeviceOrientationListener extends IInterface {
}
