package app.feature;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class FeatureRequestCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        boolean flag = false;
        ArrayList list = null;
        String firstText = null;
        String secondText = null;
        // Reads field headers until the end offset. Ids 1 to 4 fill the list, the flag and the two
        // strings, and any other id is skipped. Fields that never appear keep false or null.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                list = ParcelReader.createTypedList(parcel, header, Feature.CREATOR);
            } else if (fieldId == 2) {
                flag = ParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 3) {
                firstText = ParcelReader.createString(parcel, header);
            } else if (fieldId != 4) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                secondText = ParcelReader.createString(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field ids 1, 2, 3 and 4 in that order.
        return new ApiFeatureRequest(list, flag, firstText, secondText);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new ApiFeatureRequest[size];
    }
}
