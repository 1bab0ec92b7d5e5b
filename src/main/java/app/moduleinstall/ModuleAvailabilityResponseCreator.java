/*
 * Rebuilds a ModuleAvailabilityResponse from a parcel by walking tagged fields up to the end
 * position given by the object header. Field 1 is the availability flag and field 2 the status
 * int. Unknown fields are skipped, missing ones keep false or 0, and a repeated field keeps its
 * last value.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;

import parcel.ParcelReader;

public final class ModuleAvailabilityResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        boolean modulesAvailable = false;
        int availabilityStatus = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    ParcelReader.skipUnknownField(parcel, header);
                    continue;
                }
                availabilityStatus = ParcelReader.readInt(parcel, header);
                continue;
            }
            modulesAvailable = ParcelReader.readBoolean(parcel, header);
        }
        // Checks that reading stopped exactly at the object end.
        ParcelReader.ensureAtEnd(parcel, end);
        return new ModuleAvailabilityResponse(modulesAvailable, availabilityStatus);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleAvailabilityResponse[size];
    }
}
