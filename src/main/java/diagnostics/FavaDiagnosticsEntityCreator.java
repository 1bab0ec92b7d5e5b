/*
 * Parcelable creator that rebuilds a FavaDiagnosticsEntity from a Parcel written in the
 * field-header format that ParcelReader reads. It reads the object header to get the end position,
 * then loops over field headers: id 1 is an int, id 2 a string, id 3 the parcelable version, and
 * any other id is skipped. It checks that reading stopped exactly at the end before building the
 * entity.
 */
package diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import parcel.ParcelReader;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields missing from the parcel keep these defaults: 0, null and 0.
        int feature = 0;
        String feature2 = null;
        int parcelableVersion = 0;
        int validateObjectHeader = ParcelReader.validateObjectHeader(parcel);
        // Fields may arrive in any order, and a repeated id overwrites the value read earlier.
        while (parcel.dataPosition() < validateObjectHeader) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        parcelableVersion = ParcelReader.readInt(parcel, header);
                    }
                } else {
                    feature2 = ParcelReader.createString(parcel, header);
                }
            } else {
                feature = ParcelReader.readInt(parcel, header);
            }
        }
        // Fails if reading did not end exactly at the object's end position.
        ParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        return new FavaDiagnosticsEntity(feature, feature2, parcelableVersion);
    }
}
