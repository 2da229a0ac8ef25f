// Stand-in for Play services' ModuleInstallResponse (not served): the id of the install session a request started.
package modules;

import android.os.Parcel;
import android.os.Parcelable;

public final class ModuleInstallRequestResponse implements Parcelable {
    public static final Parcelable.Creator<ModuleInstallRequestResponse> CREATOR = new Parcelable.Creator<ModuleInstallRequestResponse>() {
        @Override
        public ModuleInstallRequestResponse createFromParcel(Parcel parcel) {
            return new ModuleInstallRequestResponse(parcel.readInt());
        }

        @Override
        public ModuleInstallRequestResponse[] newArray(int size) {
            return new ModuleInstallRequestResponse[size];
        }
    };

    public final int sessionId;

    public ModuleInstallRequestResponse(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the bare session id, whereas Play services writes this response with
        // SafeParcelWriter headers.
        parcel.writeInt(sessionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
