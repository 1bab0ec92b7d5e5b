package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import android.util.ArrayMap;

import java.lang.reflect.Method;

/**
 * Reads and writes fields in a Parcel. Each field is an int size, an int field id, then the value;
 * the size counts from the start of the header.
 */
class b_2 extends a_2 {
    private int k = -1;
    private int i = -1;
    private final Parcel e;
    private final int g;
    private final String h;
    private int j;
    private final SparseIntArray d;
    private final int f;

    /**
     * Covers the parcel from its current position up to its data size.
     */
    b_2(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<>(), new ArrayMap<>(), new ArrayMap<>());
    }

    @Override
    public boolean g() {
        // Booleans travel as an int, and any nonzero value reads as true.
        return e.readInt() != 0;
    }

    @Override
    public byte[] i() {
        int length = e.readInt();
        // A negative length is the marker A() writes for a null array.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        e.readByteArray(bytes);
        return bytes;
    }

    @Override
    protected CharSequence k() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(e);
    }

    @Override
    protected a_2 b() {
        // The child reader ends at the next field header once a field has been located (j moved
        // off the start), otherwise at this reader's own end.
        int targetPosition = j != f ?j :g;
        return new b_2(e, e.dataPosition(), targetPosition, h + "  ", a, b, c);
    }

    @Override
    public boolean m(int fieldId) {
        // Walks headers forward, skipping each field by its size. Ids are compared as decimal
        // strings, so "10" sorts before "9".
        while (j < g) {
            if (k == fieldId) {
                return true;
            }
            String currentKey = String.valueOf(k);
            if (currentKey.compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // After the size and id are read, the position sits at the field's value and j points
            // at the next header.
            e.setDataPosition(j);
            int size = e.readInt();
            k = e.readInt();
            j += size;
        }
        return k == fieldId;
    }

    @Override
    public int o() {
        return e.readInt();
    }

    @Override
    public <T extends Parcelable> T q() {
        return e.readParcelable(getClass().getClassLoader());
    }

    @Override
    public String s() {
        return e.readString();
    }

    @Override
    public void y(boolean val) {
        e.writeInt(val ?1 :0);
    }

    @Override
    public void A(byte[] bytes) {
        if (bytes != null) {
            e.writeInt(bytes.length);
            e.writeByteArray(bytes);
            return;
        }
        // -1 stands for null so that i() gives back null.
        e.writeInt(-1);
    }

    @Override
    protected void C(CharSequence val) {
        TextUtils.writeToParcel(val, e, 0);
    }

    @Override
    public void E(int val) {
        e.writeInt(val);
    }

    @Override
    public void G(Parcelable p) {
        e.writeParcelable(p, 0);
    }

    @Override
    public void I(String val) {
        e.writeString(val);
    }

    @Override
    public void a() {
        // i stays -1 until the first w(), so calling this before any field writes nothing.
        int index = i;
        if (index >= 0) {
            int position = d.get(index);
            int currentPosition = e.dataPosition();
            e.setDataPosition(position);
            // Back-patches the size. Example: a header at 100 followed by one int value ends at
            // 112, so 12 is stored.
            e.writeInt(currentPosition - position);
            e.setDataPosition(currentPosition);
        }
    }

    @Override
    public void w(int fieldId) {
        a();
        i = fieldId;
        d.put(fieldId, e.dataPosition());
        // Placeholder size, overwritten by a() when the next field starts.
        E(0);
        E(fieldId);
    }

    private b_2(Parcel parcel, int startPosition, int endPosition, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> classCache) {
        super(readCache, writeCache, classCache);
        d = new SparseIntArray();
        this.e = parcel;
        this.f = startPosition;
        this.g = endPosition;
        j = startPosition;
        this.h = prefix;
    }
}
