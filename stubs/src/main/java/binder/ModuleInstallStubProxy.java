// Stand-in for Play services' IModuleInstallService proxy base (client framework, not served): writes each call into a Parcel and sends it to the service binder.
package binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class ModuleInstallStubProxy implements IInterface {
    /** Transaction code of areModulesAvailable: callbacks binder, then the request. */
    public static final int ARE_MODULES_AVAILABLE = 1;

    private final IBinder remote;
    private final String descriptor;

    public ModuleInstallStubProxy(IBinder remote, String descriptor, int unused) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** One-way: the service answers through the callbacks. */
    public void areModulesAvailable(IInterface callbacks, Parcelable request) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            data.writeStrongBinder(callbacks.asBinder());
            ParcelHelper.writeTyped(data, request);
            remote.transact(ARE_MODULES_AVAILABLE, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
