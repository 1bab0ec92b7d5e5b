package app.feature;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

import x.a_2;

public final class FeatureRequestCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.H(parcel);
        boolean flag = false;
        ArrayList list = null;
        String firstText = null;
        String secondText = null;
        // Reads field headers until the end offset. Ids 1 to 4 fill the list, the flag and the two
        // strings, and any other id goes to a_2.G. Fields that never appear keep false or null.
        while (parcel.dataPosition() < end) {
            int header = a_2.z(parcel);
            int fieldId = a_2.u(header);
            if (fieldId == 1) {
                list = a_2.s(parcel, header, Feature.CREATOR);
            } else if (fieldId == 2) {
                flag = a_2.v(parcel, header);
            } else if (fieldId == 3) {
                firstText = a_2.o(parcel, header);
            } else if (fieldId != 4) {
                a_2.G(parcel, header);
            } else {
                secondText = a_2.o(parcel, header);
            }
        }
        a_2.t(parcel, end);
        // Arguments follow field ids 1, 2, 3 and 4 in that order.
        return new ApiFeatureRequest(list, flag, firstText, secondText);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new ApiFeatureRequest[size];
    }
}
