// Stand-in for Play services' GmsClient (client framework; the real one refuses to connect without the Play services app): binds to the Play services service named by the subclass's start action and keeps the interface the subclass makes from its binder.
package internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import api.ConnectionCallbacksHelper;
import api.ConnectionFailedListener;
import features.ModuleFeature;
import settings.ClientConfig;

public abstract class ServiceClient implements ServiceConnection {
    private final Context context;
    private final ConnectionFailedListener failedListener;
    private final ConnectionCallbacksHelper callbacks;
    private IInterface service;
    private boolean binding;

    protected ServiceClient(Context context, Looper looper, int serviceId, ClientConfig config, ConnectionFailedListener failedListener, ConnectionCallbacksHelper callbacks) {
        this.context = context;
        this.failedListener = failedListener;
        this.callbacks = callbacks;
    }

    public abstract ModuleFeature[] getApiFeatures();

    public abstract int getMinApkVersion();

    public abstract IInterface createServiceInterface(IBinder binder);

    public abstract String getServiceDescriptor();

    public abstract String getStartServiceAction();

    public abstract boolean isRemoteServiceOnly();

    public final boolean isConnected() {
        return service != null;
    }

    public final IInterface getService() {
        return service;
    }

    /** Binds to the service in the Play services package; the callbacks hear when it is connected. */
    public final void connect() {
        if (binding) {
            return;
        }
        Intent intent = new Intent(getStartServiceAction()).setPackage("com.google.android.gms");
        binding = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!binding) {
            failedListener.onConnectionFailed(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Play services did not bind " + getStartServiceAction()));
        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        binding = false;
        service = createServiceInterface(binder);
        callbacks.onConnected();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
