// Stand-in for Play services' Api.AbstractClientBuilder (client framework, not served): builds the client of the kind it was made for; kind 3 is the module install client, the only kind this app uses.
package clients;

import android.content.Context;
import android.os.Looper;

import api.ConnectionCallbacksHelper;
import api.ConnectionFailedListener;
import app.moduleinstall.ModuleInstallServiceConnector;
import internal.ServiceClient;
import settings.ClientConfig;

public final class ApiResolver {
    private final int kind;

    public ApiResolver(int kind) {
        this.kind = kind;
    }

    public ServiceClient buildClient(Context context, Looper looper, ClientConfig config, ConnectionCallbacksHelper callbacks, ConnectionFailedListener failedListener) {
        switch (kind) {
            case 3:
                return new ModuleInstallServiceConnector(context, looper, 0, config, failedListener, callbacks);
            default:
                throw new UnsupportedOperationException("no client of kind " + kind);
        }
    }
}
