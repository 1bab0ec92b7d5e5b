/*
 * Declares the operations a concrete parcel form implements, addressed by field id: a writer calls
 * setOutputField before each field's values, and a reader calls readField to seek an id and then
 * the matching read method. The three caches come in through the constructor and are kept as
 * given, so a sub-parcel built with the same maps shares their entries.
 */
package androidx.versionedparcelable;

import android.os.Parcelable;

import android.util.ArrayMap;

import java.lang.reflect.Method;

/**
 * Base of the versioned-parcel readers and writers: the caches of read methods, write methods and
 * classes that nested readers share, and the field operations that each form implements.
 */
abstract class VersionedParcel {
    protected final ArrayMap<String, Method> mReadCache;
    protected final ArrayMap<String, Method> mWriteCache;
    protected final ArrayMap<String, Class> mParcelizerCache;

    VersionedParcel(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> classCache) {
        this.mReadCache = readCache;
        this.mWriteCache = writeCache;
        this.mParcelizerCache = classCache;
    }

    public abstract boolean readBoolean();

    public abstract byte[] readByteArray();

    protected abstract CharSequence readCharSequence();

    protected abstract VersionedParcel createSubParcel();

    /**
     * Returns whether the id was found; only then does the next read return that field's value.
     */
    public abstract boolean readField(int fieldId);

    public abstract int readInt();

    public abstract <T extends Parcelable> T readParcelable();

    public abstract String readString();

    public abstract void writeBoolean(boolean val);

    public abstract void writeByteArray(byte[] bytes);

    protected abstract void writeCharSequence(CharSequence val);

    public abstract void writeInt(int val);

    public abstract void writeParcelable(Parcelable p);

    public abstract void writeString(String val);

    public abstract void closeField();

    public abstract void setOutputField(int fieldId);
}
