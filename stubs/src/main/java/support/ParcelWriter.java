// Stand-in for Play services' SafeParcelWriter (client framework, not served): writes fields as a header int (field id in the low 16 bits, size in the high 16 bits, or 0xFFFF there and the size in the next int) followed by the value.
package support;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ParcelWriter {
    static final int LONG_SIZE = 0xFFFF;

    private ParcelWriter() {
    }

    public static void writeHeader(Parcel parcel, int id, int size) {
        if (size >= LONG_SIZE) {
            parcel.writeInt((LONG_SIZE << 16) | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | id);
        }
    }

    /** Starts a field whose size is known once written; returns where its value starts. */
    private static int beginField(Parcel parcel, int id) {
        parcel.writeInt((LONG_SIZE << 16) | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void finishField(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static int beginObjectHeader(Parcel parcel, int id) {
        return beginField(parcel, id);
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        finishField(parcel, start);
    }

    /** A null string writes no field, so the reader keeps its default. */
    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeString(value);
        finishField(parcel, start);
    }

    /** The count, then for each element 1 and the element, or 0 for null. */
    public static void writeTypedList(Parcel parcel, int id, List<? extends Parcelable> list) {
        int start = beginField(parcel, id);
        parcel.writeInt(list.size());
        for (Parcelable element : list) {
            if (element == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                element.writeToParcel(parcel, 0);
            }
        }
        finishField(parcel, start);
    }
}
