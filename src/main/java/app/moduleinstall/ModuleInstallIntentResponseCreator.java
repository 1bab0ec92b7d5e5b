/*
 * Rebuilds a ModuleInstallIntentResponse from a parcel by reading tagged fields up to the end
 * given by the object header. Field 1 is a PendingIntent built with its own CREATOR. Other fields
 * are skipped, and the intent stays null if field 1 is absent.
 */
package app.moduleinstall;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;

import parcel.ParcelReader;

public final class ModuleInstallIntentResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipUnknownField(parcel, header);
                continue;
            }
            pendingIntent = ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
        }
        // Checks that the read position matches the end taken from the header.
        ParcelReader.ensureAtEnd(parcel, end);
        return new ModuleInstallIntentResponse(pendingIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInstallIntentResponse[size];
    }
}
