package androidx.versionedparcelable;

import android.os.Parcelable;

import android.util.ArrayMap;

import java.lang.reflect.Method;

/**
 * Base of the versioned-parcel readers and writers: the caches of read methods, write methods and
 * classes that nested readers share, and the field operations that each form implements.
 */
abstract class a_2 {
    protected final ArrayMap<String, Method> a;
    protected final ArrayMap<String, Method> b;
    protected final ArrayMap<String, Class> c;

    a_2(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> classCache) {
        this.a = readCache;
        this.b = writeCache;
        this.c = classCache;
    }

    public abstract boolean g();

    public abstract byte[] i();

    protected abstract CharSequence k();

    protected abstract a_2 b();

    public abstract boolean m(int fieldId);

    public abstract int o();

    public abstract <T extends Parcelable> T q();

    public abstract String s();

    public abstract void y(boolean val);

    public abstract void A(byte[] bytes);

    protected abstract void C(CharSequence val);

    public abstract void E(int val);

    public abstract void G(Parcelable p);

    public abstract void I(String val);

    public abstract void a();

    public abstract void w(int fieldId);
}
