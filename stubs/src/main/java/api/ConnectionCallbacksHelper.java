// Stand-in for Play services' GoogleApiClient.ConnectionCallbacks (client framework, not served): told when the service is connected.
package api;

public interface ConnectionCallbacksHelper {
    void onConnected();
}
