package ipc.compat;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the arguments of binder transactions.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    /**
     * Reads an object written behind a presence flag: a zero flag stands for null.
     */
    public static Object readTypedObject(Parcel parcel, Parcelable.Creator creator) {
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    /**
     * Fails when the sender wrote more than was read.
     */
    public static void enforceNoDataAvail(Parcel parcel) {
        int available = parcel.dataAvail();
        if (available > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + available);
        }
    }
}
