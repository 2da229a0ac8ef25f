/*
 * Receives module-install callbacks over Binder and completes a TaskCompletionSource.
 * dispatchTransaction picks a branch by transaction code, reads a Status and an optional payload
 * from the parcel in a fixed order, and confirms the parcel was fully read. Then callbackType
 * decides whether that code is accepted. Type 0 accepts code 1, an availability result, and type 1
 * accepts code 2, a progress update. Any other pairing of codes 1 to 4 throws
 * UnsupportedOperationException, and codes outside 1 to 4 return false.
 */
package app.moduleinstall;

import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.tasks.TaskCompletionSource;

import modules.ModuleAvailabilityRequest;
import modules.ModuleInstallProgress;
import modules.ModuleInstallRequestResponse;

import binder.ModuleInstallStub;
import binder.ParcelHelper;

import support.ModuleInstallCallbacks;

public final class ModuleInstallCallbackStub extends ModuleInstallStub implements IInterface {
    /**
     * Decides which transaction code this stub accepts: 0 for code 1, 1 for code 2.
     */
    public final int callbackType;
    public final TaskCompletionSource callback;

    public ModuleInstallCallbackStub(TaskCompletionSource taskCompletionSource, int callbackType) {
        super("com.google.android.gms.common.moduleinstall.internal.IModuleInstallCallbacks", 0);
        this.callbackType = callbackType;
        this.callback = taskCompletionSource;
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply) {
        if (code != 1) {
            if (code == 2) {
                // The read order, Status first and then the payload, must match the order the
                // sender wrote them in.
                Status status = (Status) ParcelHelper.readTyped(parcel, Status.CREATOR);
                ModuleInstallProgress moduleInstallProgress = (ModuleInstallProgress) ParcelHelper.readTyped(parcel, ModuleInstallProgress.CREATOR);
                // Confirms no unread data remains before any result is delivered.
                ParcelHelper.checkFullyRead(parcel);
                switch (this.callbackType) {
                    case 1:
                        ModuleInstallCallbacks.setResult(status, moduleInstallProgress, this.callback);
                        return true;
                    default:
                        throw new UnsupportedOperationException();
                }
            } else if (code == 3) {
                // Code 3 is parsed and checked in full, but both switch branches throw, so it is
                // rejected for every callbackType.
                Status status2 = (Status) ParcelHelper.readTyped(parcel, Status.CREATOR);
                ModuleInstallRequestResponse moduleInstallRequestResponse = (ModuleInstallRequestResponse) ParcelHelper.readTyped(parcel, ModuleInstallRequestResponse.CREATOR);
                ParcelHelper.checkFullyRead(parcel);
                switch (this.callbackType) {
                    case 0:
                        throw new UnsupportedOperationException();
                    default:
                        throw new UnsupportedOperationException();
                }
            } else if (code != 4) {
                return false;
            } else {
                // Code 4 carries only a Status, and every callbackType rejects it after reading.
                Status status3 = (Status) ParcelHelper.readTyped(parcel, Status.CREATOR);
                ParcelHelper.checkFullyRead(parcel);
                switch (this.callbackType) {
                    case 0:
                        throw new UnsupportedOperationException();
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        } else {
            // Code 1 carries an availability result, which is delivered only when callbackType is
            // 0.
            Status status4 = (Status) ParcelHelper.readTyped(parcel, Status.CREATOR);
            ModuleAvailabilityRequest moduleAvailabilityRequest = (ModuleAvailabilityRequest) ParcelHelper.readTyped(parcel, ModuleAvailabilityRequest.CREATOR);
            ParcelHelper.checkFullyRead(parcel);
            switch (this.callbackType) {
                case 0:
                    ModuleInstallCallbacks.setResult(status4, moduleAvailabilityRequest, this.callback);
                    return true;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }
}
