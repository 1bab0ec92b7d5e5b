/*
 * Rebuilds a ModuleInstallStatusUpdate from a parcel by reading tagged fields until the end given
 * by the object header. Fields 1, 2 and 5 are ints: the session id, the install state and the
 * error code. Fields 3 and 4 are the downloaded and total byte counts. Unknown ids are skipped.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

import parcel.ParcelReader;

public final class ModuleInstallStatusUpdateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Boxed Longs so that an absent byte count stays null instead of reading as 0.
        Long bytesDownloaded = null;
        Long totalBytesToDownload = null;
        int sessionId = 0;
        int installState = 0;
        int errorCode = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                ParcelReader.skipUnknownField(parcel, header);
                                continue;
                            }
                            errorCode = ParcelReader.readInt(parcel, header);
                            continue;
                        }
                        totalBytesToDownload = ParcelReader.readLongObject(parcel, header);
                        continue;
                    }
                    bytesDownloaded = ParcelReader.readLongObject(parcel, header);
                    continue;
                }
                installState = ParcelReader.readInt(parcel, header);
                continue;
            }
            sessionId = ParcelReader.readInt(parcel, header);
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes the byte counts in third and fourth place, matching field ids 3
        // and 4, with errorCode last.
        return new ModuleInstallStatusUpdate(sessionId, installState, bytesDownloaded, totalBytesToDownload, errorCode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInstallStatusUpdate[size];
    }
}
