/*
 * Rebuilds a ModuleInstallResponse from a parcel by reading tagged fields until the end position
 * from the object header. Field 1 is the session id int and field 2 is the listener-unregister
 * flag. Unknown ids are skipped, absent fields default to 0 and false, and the last copy of a
 * repeated id wins.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

import parcel.ParcelReader;

public final class ModuleInstallResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int sessionId = 0;
        boolean shouldUnregisterListener = false;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    ParcelReader.skipUnknownField(parcel, header);
                    continue;
                }
                shouldUnregisterListener = ParcelReader.readBoolean(parcel, header);
                continue;
            }
            sessionId = ParcelReader.readInt(parcel, header);
        }
        // Checks that parsing consumed the object exactly to its end.
        ParcelReader.ensureAtEnd(parcel, end);
        return new ModuleInstallResponse(sessionId, shouldUnregisterListener);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInstallResponse[size];
    }
}
