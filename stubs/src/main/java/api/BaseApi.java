// Stand-in for Play services' GoogleApi (client framework; the real one refuses to connect without the Play services app): builds the API's ServiceClient and runs each task's call on it once it is connected.
package api;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

import definitions.ApiSpec;
import internal.ServiceClient;
import requests.TaskRequest;
import settings.ClientConfig;

public abstract class BaseApi implements ConnectionCallbacksHelper, ConnectionFailedListener {
    private final ServiceClient client;
    private final List<TaskRequest> pendingRequests = new ArrayList<>();
    private final List<TaskCompletionSource> pendingCompletions = new ArrayList<>();

    protected BaseApi(Context context, ApiSpec api, GoogleApiClientBuilder options, GoogleApiOptions settings) {
        client = api.resolver.buildClient(context, context.getMainLooper(), new ClientConfig(), this, this);
    }

    /** Runs the request's call once the service is connected; the call completes the returned task. */
    protected final Task runTask(int kind, TaskRequest request) {
        TaskCompletionSource completion = new TaskCompletionSource();
        pendingRequests.add(request);
        pendingCompletions.add(completion);
        if (client.isConnected()) {
            onConnected();
        } else {
            client.connect();
        }
        return completion.getTask();
    }

    @Override
    public void onConnected() {
        while (!pendingRequests.isEmpty()) {
            TaskRequest request = pendingRequests.remove(0);
            TaskCompletionSource completion = pendingCompletions.remove(0);
            try {
                request.call.accept(client, completion);
            } catch (RemoteException e) {
                completion.trySetException(e);
            }
        }
    }

    @Override
    public void onConnectionFailed(Status status) {
        pendingRequests.clear();
        for (TaskCompletionSource completion : pendingCompletions) {
            completion.trySetException(new ApiException(status));
        }
        pendingCompletions.clear();
    }
}
