package location.callback;

import android.os.IInterface;

/**
 * The binder interface of a device orientation listener
 * (com.google.android.gms.location.IDeviceOrientationListener). Not the sequencer's Limits.
 */
public interface Limits extends IInterface {
}
