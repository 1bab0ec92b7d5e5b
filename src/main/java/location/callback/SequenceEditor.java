package location.callback;

import android.os.IInterface;

/**
 * The binder interface of a location callback (com.google.android.gms.location.ILocationCallback).
 */
public interface SequenceEditor extends IInterface {
}
