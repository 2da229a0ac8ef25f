// Stand-in for Play services' ModuleAvailabilityResponse (not served): the availability status (0 = already available, 1 = ready to download) and whether all modules are available.
package modules;

import android.os.Parcel;
import android.os.Parcelable;

public final class ModuleAvailabilityRequest implements Parcelable {
    public static final Parcelable.Creator<ModuleAvailabilityRequest> CREATOR = new Parcelable.Creator<ModuleAvailabilityRequest>() {
        @Override
        public ModuleAvailabilityRequest createFromParcel(Parcel parcel) {
            return new ModuleAvailabilityRequest(parcel.readInt(), parcel.readInt() != 0);
        }

        @Override
        public ModuleAvailabilityRequest[] newArray(int size) {
            return new ModuleAvailabilityRequest[size];
        }
    };

    public final int availabilityStatus;
    public final boolean modulesAvailable;

    public ModuleAvailabilityRequest(int availabilityStatus, boolean modulesAvailable) {
        this.availabilityStatus = availabilityStatus;
        this.modulesAvailable = modulesAvailable;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Plain ints with no field headers, whereas Play services writes this response with
        // SafeParcelWriter.
        parcel.writeInt(availabilityStatus);
        parcel.writeInt(modulesAvailable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
