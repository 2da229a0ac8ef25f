package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import support.ParcelReader;

import features.ModuleFeature;

/**
 * Rebuilds a ModuleInstallRequest from a parcel. It reads the object header to find the end
 * position, then reads field headers until it gets there, taking field ids 1 to 4 and skipping
 * unknown ids. Fields that are missing keep their defaults. A missing field 1 leaves the list
 * null, which the constructor's requireNonNull check then meets.
 */
public final class ModuleInstallRequestCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        ArrayList list = null;
        String tag = null;
        String label = null;
        boolean refreshRequired = false;
        while (parcel.dataPosition() < end) {
            // Each field begins with one int that combines the field id and its size.
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            char fieldId = (char) header;
            if (fieldId == 1) {
                list = ParcelReader.createTypedList(parcel, header, ModuleFeature.CREATOR);
            } else if (fieldId == 2) {
                refreshRequired = ParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 3) {
                tag = ParcelReader.createString(parcel, header);
            } else if (fieldId != 4) {
                // An unknown field is skipped using the size in its header, so the loop stays in
                // step.
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                label = ParcelReader.createString(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the end recorded in the object header.
        ParcelReader.ensureAtEnd(parcel, end);
        return new ModuleInstallRequest(list, refreshRequired, tag, label);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ModuleInstallRequest[i];
    }
}
