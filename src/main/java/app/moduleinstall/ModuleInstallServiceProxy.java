/*
 * A Binder proxy for the module install service that passes its binder, descriptor and int
 * argument to its base class.
 */
package app.moduleinstall;

import android.os.IBinder;

import binder.ModuleInstallStubProxy;

public final class ModuleInstallServiceProxy extends ModuleInstallStubProxy {
    public ModuleInstallServiceProxy(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}
