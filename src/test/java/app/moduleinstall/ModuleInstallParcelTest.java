/*
 * Tests how ModuleInstallRequest is built from API feature lists and how it is written to and read
 * from a Parcel, and how ModuleInstallCallbackStub dispatches binder transactions. A request sorts
 * and deduplicates features, and it reads fields by ID, skipping any it does not know. Each
 * callback stub completes its task only for the transaction code matching its type; mismatched
 * known codes throw, while an unknown code returns false.
 */
package app.moduleinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ModuleApi;
import binder.ParcelHelper;
import features.ModuleFeature;
import modules.ModuleAvailabilityRequest;
import modules.ModuleInstallProgress;
import support.ParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class ModuleInstallParcelTest {
    private static final ModuleFeature A1 = new ModuleFeature("a", 1);
    private static final ModuleFeature A2 = new ModuleFeature("a", 2);
    private static final ModuleFeature B1 = new ModuleFeature("b", 1);

    private static ModuleApi api(ModuleFeature... features) {
        return () -> features;
    }

    /**
     * Writing leaves the position at the end, so it is reset to 0 before the creator reads.
     */
    private static ModuleInstallRequest read(Parcel parcel) {
        parcel.setDataPosition(0);
        return ModuleInstallRequest.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void requestSortsDropsDuplicatesAndRoundTrips() {
        ModuleInstallRequest request = ModuleInstallRequest.fromApis(List.of(api(B1, A2), api(A1, B1)), false);
        // Features are ordered by name and then version, and the duplicate B1 is kept once.
        assertEquals(List.of(A1, A2, B1), request.apis);
        // The result depends only on the set of features, not on how they were grouped into APIs.
        assertEquals(request, ModuleInstallRequest.fromApis(List.of(api(A1, B1), api(A2)), false));

        Parcel parcel = Parcel.obtain();
        new ModuleInstallRequest(new ArrayList<>(request.apis), true, "tag", null).writeToParcel(parcel, 0);
        ModuleInstallRequest back = read(parcel);
        assertEquals(List.of(A1, A2, B1), back.apis);
        assertTrue(back.refreshRequired);
        assertEquals("tag", back.tag);
        // A null label survives the round trip as null.
        assertNull(back.label);
        parcel.recycle();
    }

    @Test
    public void creatorSkipsUnknownFieldsAndNeedsTheList() {
        Parcel parcel = Parcel.obtain();
        // Writes fields by hand out of order, including an unknown ID 9, to show the creator reads
        // by field ID and skips what it does not know.
        int start = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeString(parcel, 9, "from a newer writer");
        ParcelWriter.writeString(parcel, 4, "label");
        ParcelWriter.writeTypedList(parcel, 1, List.of(B1));
        ParcelWriter.finishObjectHeader(parcel, start);
        ModuleInstallRequest back = read(parcel);
        assertEquals(List.of(B1), back.apis);
        assertEquals("label", back.label);
        // The boolean was never written, so it defaults to false.
        assertFalse(back.refreshRequired);

        Parcel noList = Parcel.obtain();
        ParcelWriter.finishObjectHeader(noList, ParcelWriter.beginObjectHeader(noList, 20293));
        // A header with no feature list cannot be read; the creator throws NullPointerException.
        assertThrows(NullPointerException.class, () -> read(noList));
        parcel.recycle();
        noList.recycle();
    }

    /**
     * Writes each value as a typed parcelable in order, then rewinds so the stub reads from the
     * start.
     */
    private static Parcel answer(Parcelable... values) {
        Parcel parcel = Parcel.obtain();
        for (Parcelable value : values) {
            ParcelHelper.writeTyped(parcel, value);
        }
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void callbackCodesCompleteOnlyTheirType() throws Exception {
        TaskCompletionSource availability = new TaskCompletionSource();
        // A stub of type 0 accepts code 1 with a status followed by an availability answer and
        // completes its task with that answer.
        assertTrue(new ModuleInstallCallbackStub(availability, 0)
                .dispatchTransaction(1, answer(Status.RESULT_SUCCESS, new ModuleAvailabilityRequest(1, false)), null));
        assertEquals(1, ((ModuleAvailabilityRequest) availability.getTask().getResult()).availabilityStatus);

        TaskCompletionSource progress = new TaskCompletionSource();
        ModuleInstallCallbackStub progressStub = new ModuleInstallCallbackStub(progress, 1);
        // A stub of type 1 accepts code 2 with a progress answer; the second constructor argument
        // is read back as installState.
        assertTrue(progressStub.dispatchTransaction(2, answer(Status.RESULT_SUCCESS, new ModuleInstallProgress(7, 3)), null));
        assertEquals(3, ((ModuleInstallProgress) progress.getTask().getResult()).installState);

        ModuleInstallCallbackStub availabilityStub = new ModuleInstallCallbackStub(new TaskCompletionSource(), 0);
        // A known code sent to the stub of the other type throws rather than completing the wrong
        // task.
        assertThrows(UnsupportedOperationException.class,
                () -> progressStub.dispatchTransaction(1, answer(Status.RESULT_SUCCESS, new ModuleAvailabilityRequest(0, true)), null));
        assertThrows(UnsupportedOperationException.class,
                () -> availabilityStub.dispatchTransaction(2, answer(Status.RESULT_SUCCESS, new ModuleInstallProgress(7, 3)), null));
        // Codes 3 and 4 throw for either stub type.
        assertThrows(UnsupportedOperationException.class, () -> availabilityStub.dispatchTransaction(3, answer(Status.RESULT_SUCCESS, null), null));
        assertThrows(UnsupportedOperationException.class, () -> progressStub.dispatchTransaction(4, answer(Status.RESULT_SUCCESS), null));
        // Code 5 is not handled, so dispatchTransaction returns false.
        assertFalse(availabilityStub.dispatchTransaction(5, answer(), null));
    }
}
