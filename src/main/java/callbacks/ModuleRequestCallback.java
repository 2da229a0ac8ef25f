package callbacks;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import app.moduleinstall.ModuleInstallCallbackStub;
import app.moduleinstall.ModuleInstallClient;
import app.moduleinstall.ModuleInstallRequest;
import app.moduleinstall.ModuleInstallServiceProxy;

import internal.ServiceClient;

import requests.RemoteCall;

/**
 * The call behind ModuleInstallClient.checkModuleAvailability: asks the connected module install
 * service whether the request's modules are available. The service answers through a callback
 * stub of type 0, which completes the task with the status and the availability.
 */
public final class ModuleRequestCallback implements RemoteCall {
    private final ModuleInstallRequest request;

    public ModuleRequestCallback(ModuleInstallClient client, ModuleInstallRequest request) {
        this.request = request;
    }

    @Override
    public void accept(ServiceClient serviceClient, TaskCompletionSource completion) throws RemoteException {
        ModuleInstallServiceProxy service = (ModuleInstallServiceProxy) serviceClient.getService();
        service.areModulesAvailable(new ModuleInstallCallbackStub(completion, 0), request);
    }
}
