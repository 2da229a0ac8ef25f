/*
 * A parcelable request that holds a sorted, deduplicated list of module features, a refresh flag
 * and two optional strings. fromApis builds the list from several APIs. equals and hashCode use
 * all four fields. writeToParcel writes them as fields 1 to 4 inside an object header, in the
 * format ModuleInstallRequestCreator reads back.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import api.ModuleApi;

import internal.Checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import support.ParcelWriter;

import parcel.SafeParcelableBase;

public final class ModuleInstallRequest extends SafeParcelableBase {
    public static final Parcelable.Creator<ModuleInstallRequest> CREATOR = new ModuleInstallRequestCreator();
    public final List apis;
    public final boolean refreshRequired;
    public final String tag;
    public final String label;

    /**
     * The list must be non-null; tag and label may be null.
     */
    public ModuleInstallRequest(ArrayList apis, boolean refreshRequired, String tag, String label) {
        Checks.requireNonNull(apis);
        this.apis = apis;
        this.refreshRequired = refreshRequired;
        this.tag = tag;
        this.label = label;
    }

    public static ModuleInstallRequest fromApis(List apis, boolean refreshRequired) {
        // The TreeSet sorts the features and drops any that ApiComparator ranks as equal, so a
        // feature shared by two APIs appears only once.
        TreeSet treeSet = new TreeSet(ApiComparator.COMPARATOR);
        for (ModuleApi moduleApi : (List<ModuleApi>) apis) {
            Collections.addAll(treeSet, moduleApi.getFeatures());
        }
        // Requests built this way always have null tag and label.
        return new ModuleInstallRequest(new ArrayList(treeSet), refreshRequired, null, null);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ModuleInstallRequest)) {
            return false;
        }
        ModuleInstallRequest moduleInstallRequest = (ModuleInstallRequest) obj;
        // The list comparison depends on order, and because fromApis sorts, the same APIs given in
        // any order produce equal requests.
        return this.refreshRequired == moduleInstallRequest.refreshRequired && Checks.equal(this.apis, moduleInstallRequest.apis) && Checks.equal(this.tag, moduleInstallRequest.tag) && Checks.equal(this.label, moduleInstallRequest.label);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Uses the same four fields as equals, so equal requests hash the same.
        return Arrays.hashCode(new Object[]{Boolean.valueOf(this.refreshRequired), this.apis, this.tag, this.label});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Records where the header starts so that finishObjectHeader can fill in the total length
        // afterwards.
        int headerStart = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeTypedList(parcel, 1, this.apis);
        // field 2 is a 4-byte int holding the boolean
        ParcelWriter.writeHeader(parcel, 2, 4);
        // The boolean is written as 1 or 0.
        parcel.writeInt(this.refreshRequired ? 1 : 0);
        ParcelWriter.writeString(parcel, 3, this.tag);
        ParcelWriter.writeString(parcel, 4, this.label);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
