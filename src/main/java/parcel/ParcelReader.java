package parcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads objects written as tagged fields. Each field, and the object itself, starts with a header
 * int whose low 16 bits are the field id, followed by an int size: the number of bytes of the
 * value that comes next. A field of size 0 holds null.
 */
public final class ParcelReader {

    private ParcelReader() {
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    /** Reads the size of the field whose header was just read. */
    private static int readSize(Parcel parcel) {
        return parcel.readInt();
    }

    /**
     * Reads the object's header and size, and returns the position where the object ends.
     */
    public static int validateObjectHeader(Parcel parcel) {
        readHeader(parcel);
        int size = readSize(parcel);
        return parcel.dataPosition() + size;
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Read to " + parcel.dataPosition() + " instead of the object's end " + end);
        }
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        int size = readSize(parcel);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int readInt(Parcel parcel, int header) {
        int end = readSize(parcel) + parcel.dataPosition();
        int value = parcel.readInt();
        parcel.setDataPosition(end);
        return value;
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        return readInt(parcel, header) != 0;
    }

    /** Null when the field holds nothing. */
    public static Long readLongObject(Parcel parcel, int header) {
        int size = readSize(parcel);
        if (size == 0) {
            return null;
        }
        int end = size + parcel.dataPosition();
        long value = parcel.readLong();
        parcel.setDataPosition(end);
        return value;
    }

    public static String createString(Parcel parcel, int header) {
        int size = readSize(parcel);
        if (size == 0) {
            return null;
        }
        int end = size + parcel.dataPosition();
        String value = parcel.readString();
        parcel.setDataPosition(end);
        return value;
    }

    public static ArrayList<String> createStringList(Parcel parcel, int header) {
        int size = readSize(parcel);
        if (size == 0) {
            return null;
        }
        int end = size + parcel.dataPosition();
        ArrayList<String> value = parcel.createStringArrayList();
        parcel.setDataPosition(end);
        return value;
    }

    public static <T> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = readSize(parcel);
        if (size == 0) {
            return null;
        }
        int end = size + parcel.dataPosition();
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(end);
        return value;
    }

    public static <T> ArrayList<T> createTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = readSize(parcel);
        if (size == 0) {
            return null;
        }
        int end = size + parcel.dataPosition();
        ArrayList<T> value = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(end);
        return value;
    }
}
