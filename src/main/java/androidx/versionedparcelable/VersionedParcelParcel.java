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
class VersionedParcelParcel extends VersionedParcel {
    private int mFieldId = -1;
    private int mCurrentField = -1;
    private final Parcel mParcel;
    private final int mEnd;
    private final String mPrefix;
    private int mNextRead;
    private final SparseIntArray mPositionLookup;
    private final int mOffset;

    /**
     * Covers the parcel from its current position up to its data size.
     */
    VersionedParcelParcel(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<>(), new ArrayMap<>(), new ArrayMap<>());
    }

    @Override
    public boolean readBoolean() {
        // Booleans travel as an int, and any nonzero value reads as true.
        return mParcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int length = mParcel.readInt();
        // A negative length is the marker writeByteArray() writes for a null array.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        mParcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    protected CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(mParcel);
    }

    @Override
    protected VersionedParcel createSubParcel() {
        // The child reader ends at the next field header once a field has been located (mNextRead
        // moved off the start), otherwise at this reader's own end.
        int targetPosition = mNextRead != mOffset ?mNextRead :mEnd;
        return new VersionedParcelParcel(mParcel, mParcel.dataPosition(), targetPosition, mPrefix + "  ", mReadCache, mWriteCache, mParcelizerCache);
    }

    @Override
    public boolean readField(int fieldId) {
        // Walks headers forward, skipping each field by its size. Ids are compared as decimal
        // strings, so "10" sorts before "9".
        while (mNextRead < mEnd) {
            if (mFieldId == fieldId) {
                return true;
            }
            String currentKey = String.valueOf(mFieldId);
            if (currentKey.compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // After the size and id are read, the position sits at the field's value and mNextRead
            // points at the next header.
            mParcel.setDataPosition(mNextRead);
            int size = mParcel.readInt();
            mFieldId = mParcel.readInt();
            mNextRead += size;
        }
        return mFieldId == fieldId;
    }

    @Override
    public int readInt() {
        return mParcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return mParcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public String readString() {
        return mParcel.readString();
    }

    @Override
    public void writeBoolean(boolean val) {
        mParcel.writeInt(val ?1 :0);
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        if (bytes != null) {
            mParcel.writeInt(bytes.length);
            mParcel.writeByteArray(bytes);
            return;
        }
        // -1 stands for null so that readByteArray() gives back null.
        mParcel.writeInt(-1);
    }

    @Override
    protected void writeCharSequence(CharSequence val) {
        TextUtils.writeToParcel(val, mParcel, 0);
    }

    @Override
    public void writeInt(int val) {
        mParcel.writeInt(val);
    }

    @Override
    public void writeParcelable(Parcelable p) {
        mParcel.writeParcelable(p, 0);
    }

    @Override
    public void writeString(String val) {
        mParcel.writeString(val);
    }

    @Override
    public void closeField() {
        // mCurrentField stays -1 until the first setOutputField(), so calling this before any
        // field writes nothing.
        int index = mCurrentField;
        if (index >= 0) {
            int position = mPositionLookup.get(index);
            int currentPosition = mParcel.dataPosition();
            mParcel.setDataPosition(position);
            // Back-patches the size. Example: a header at 100 followed by one int value ends at
            // 112, so 12 is stored.
            mParcel.writeInt(currentPosition - position);
            mParcel.setDataPosition(currentPosition);
        }
    }

    @Override
    public void setOutputField(int fieldId) {
        closeField();
        mCurrentField = fieldId;
        mPositionLookup.put(fieldId, mParcel.dataPosition());
        // Placeholder size, overwritten by closeField() when the next field starts.
        writeInt(0);
        writeInt(fieldId);
    }

    private VersionedParcelParcel(Parcel parcel, int startPosition, int endPosition, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> classCache) {
        super(readCache, writeCache, classCache);
        mPositionLookup = new SparseIntArray();
        this.mParcel = parcel;
        this.mOffset = startPosition;
        this.mEnd = endPosition;
        mNextRead = startPosition;
        this.mPrefix = prefix;
    }
}
