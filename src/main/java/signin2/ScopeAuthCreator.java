/*
 * Rebuilds a zag from a parcel written as a tagged object. It reads field headers until the
 * object's end offset, taking field 1 as a string list and field 2 as a string, and skips any
 * other id. It then calls ensureAtEnd with that offset. A field that never appears leaves its
 * value null.
 */
package signin2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class ScopeAuthCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        ArrayList<String> scopeStrings = null;
        String authCode = null;
        while (parcel.dataPosition() < end) {
            int pos = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(pos)) {
                default: {
                    ParcelReader.skipUnknownField(parcel, pos);
                    break;
                }
                case 1: {
                    scopeStrings = ParcelReader.createStringList(parcel, pos);
                    break;
                }
                case 2: {
                    authCode = ParcelReader.createString(parcel, pos);
                    break;
                }
            }
        }
        ParcelReader.ensureAtEnd(parcel,end);
        return new zag(scopeStrings, authCode);
    }

    @Override
    public final Object[] newArray(int n) {
        // Only allocates the array; its slots start null.
        return new zag[n];
    }
}
