// Stand-in for Play services' TaskApiCall (client framework, not served): the call a task runs on the connected client.
package requests;

public final class TaskRequest {
    public final RemoteCall call;

    TaskRequest(RemoteCall call) {
        this.call = call;
    }
}
