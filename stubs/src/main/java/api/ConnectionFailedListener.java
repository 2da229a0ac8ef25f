// Stand-in for Play services' OnConnectionFailedListener (client framework, not served): told when the service cannot be bound.
package api;

import com.google.android.gms.common.api.Status;

public interface ConnectionFailedListener {
    void onConnectionFailed(Status status);
}
