// Stand-in for Play services' binder Stub base (client framework, not served): checks the caller's interface token and hands call transactions to dispatchTransaction.
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ModuleInstallStub extends Binder {
    private final String descriptor;

    protected ModuleInstallStub(String descriptor, int unused) {
        this.descriptor = descriptor;
    }

    public IBinder asBinder() {
        return this;
    }

    /** Returns false for a code it does not handle. */
    public abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply) throws RemoteException;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(descriptor);
        return dispatchTransaction(code, data, reply);
    }
}
