// Stand-in for the Play services app's module install service (the app can't be had here): a Binder that reads an availability request with the app's ModuleInstallRequest.CREATOR and answers, through the callbacks binder sent with it (code 1: Status, availability), whether it holds every requested module at that version or newer.
package modules;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import java.util.List;

import app.moduleinstall.ModuleInstallRequest;
import binder.ModuleInstallStubProxy;
import binder.ParcelHelper;
import features.ModuleFeature;

public final class ModuleInstallService extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.common.moduleinstall.internal.IModuleInstallService";
    private static final String CALLBACKS_DESCRIPTOR = "com.google.android.gms.common.moduleinstall.internal.IModuleInstallCallbacks";

    private final List<ModuleFeature> modules;
    /** The last request the service read, null until one arrives. */
    public ModuleInstallRequest lastRequest;

    public ModuleInstallService(ModuleFeature... modules) {
        this.modules = List.of(modules);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != ModuleInstallStubProxy.ARE_MODULES_AVAILABLE) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        IBinder callbacks = data.readStrongBinder();
        ModuleInstallRequest request = ParcelHelper.readTyped(data, ModuleInstallRequest.CREATOR);
        lastRequest = request;
        boolean available = true;
        for (Object wanted : request.apis) {
            available &= holds((ModuleFeature) wanted);
        }
        Parcel answer = Parcel.obtain();
        try {
            answer.writeInterfaceToken(CALLBACKS_DESCRIPTOR);
            ParcelHelper.writeTyped(answer, Status.RESULT_SUCCESS);
            ParcelHelper.writeTyped(answer, new ModuleAvailabilityRequest(available ? 0 : 1, available));
            callbacks.transact(1, answer, null, IBinder.FLAG_ONEWAY);
        } finally {
            answer.recycle();
        }
        return true;
    }

    private boolean holds(ModuleFeature wanted) {
        for (ModuleFeature module : modules) {
            if (module.name.equals(wanted.name) && module.version >= wanted.version) {
                return true;
            }
        }
        return false;
    }
}
