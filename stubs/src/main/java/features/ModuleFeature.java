// Stand-in for Play services' Feature (client framework, not served): a named, versioned feature of a module; equal when name and version are.
package features;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class ModuleFeature implements Parcelable {
    public static final Parcelable.Creator<ModuleFeature> CREATOR = new Parcelable.Creator<ModuleFeature>() {
        @Override
        public ModuleFeature createFromParcel(Parcel parcel) {
            return new ModuleFeature(parcel.readString(), parcel.readLong());
        }

        @Override
        public ModuleFeature[] newArray(int size) {
            return new ModuleFeature[size];
        }
    };

    public final String name;
    public final long version;

    public ModuleFeature(String name, long version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeLong(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModuleFeature && name.equals(((ModuleFeature) obj).name) && version == ((ModuleFeature) obj).version;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }
}
