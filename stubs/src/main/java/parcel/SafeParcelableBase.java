// Stand-in for Play services' AbstractSafeParcelable (client framework, not served): a Parcelable whose subclass writes its fields with ParcelWriter.
package parcel;

import android.os.Parcelable;

public abstract class SafeParcelableBase implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
