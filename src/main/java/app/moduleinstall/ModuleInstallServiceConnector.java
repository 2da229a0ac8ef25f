package app.moduleinstall;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ConnectionCallbacksHelper;
import api.ConnectionFailedListener;

import internal.ServiceClient;

import settings.ClientConfig;

import features.ModuleFeature;

import binder.ModuleInstallFeatures;

/**
 * Sets up the base ServiceClient for the module install service. It supplies the feature list, a
 * minimum APK version, the service descriptor and start action, and turns a raw binder into a
 * service proxy. isRemoteServiceOnly returns true.
 */
public final class ModuleInstallServiceConnector extends ServiceClient {
    public ModuleInstallServiceConnector(Context context, Looper looper, int i, ClientConfig clientSettings, ConnectionFailedListener connectionFailedListener, ConnectionCallbacksHelper connectionCallbacksHelper) {
        super(context, looper, i, clientSettings, connectionFailedListener, connectionCallbacksHelper);
    }

    @Override
    public final ModuleFeature[] getApiFeatures() {
        return ModuleInstallFeatures.allFeatures;
    }

    @Override
    public final int getMinApkVersion() {
        return 17895000;
    }

    @Override
    public final IInterface createServiceInterface(IBinder iBinder) {
        // Without a binder there is no interface to build.
        if (iBinder == null) {
            return null;
        }
        // A binder in the same process returns its local object, which is reused if it is already
        // a proxy of this type; otherwise a new proxy wraps the remote binder.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.moduleinstall.internal.IModuleInstallService");
        if (queryLocalInterface instanceof ModuleInstallServiceProxy) {
            return (ModuleInstallServiceProxy) queryLocalInterface;
        }
        // The descriptor given here matches getServiceDescriptor.
        return new ModuleInstallServiceProxy(iBinder, "com.google.android.gms.common.moduleinstall.internal.IModuleInstallService", 0);
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.common.moduleinstall.internal.IModuleInstallService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.chimera.container.moduleinstall.ModuleInstallService.START";
    }

    @Override
    public final boolean isRemoteServiceOnly() {
        return true;
    }
}
