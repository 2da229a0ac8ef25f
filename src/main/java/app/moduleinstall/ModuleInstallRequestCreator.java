package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import support.ParcelReader;

import features.ModuleFeature;

public final class ModuleInstallRequestCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // Returns the position where this object ends. Fields are read until then.
        int end = ParcelReader.validateObjectHeader(parcel);
        ArrayList list = null;
        String str = null;
        String str2 = null;
        boolean z = false;
        // Fields may come in any order. A field that is absent keeps its default, so a parcel
        // without field 1 passes a null list to the constructor.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // the low 16 bits of the header hold the field id
            char c = (char) readInt;
            if (c == 1) {
                list = ParcelReader.createTypedList(parcel, readInt, ModuleFeature.CREATOR);
            } else if (c == 2) {
                z = ParcelReader.readBoolean(parcel, readInt);
            } else if (c == 3) {
                str = ParcelReader.createString(parcel, readInt);
            } else if (c != 4) {
                // Skipping unknown ids keeps the reader in step with its input.
                ParcelReader.skipUnknownField(parcel, readInt);
            } else {
                str2 = ParcelReader.createString(parcel, readInt);
            }
        }
        // Checks that reading stopped exactly at the object's end.
        ParcelReader.ensureAtEnd(parcel, end);
        return new ModuleInstallRequest(list, z, str, str2);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ModuleInstallRequest[i];
    }
}
