// Stand-in for Play services' RemoteCall (client framework, not served): the work a task does on the connected client; it completes the task.
package requests;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import internal.ServiceClient;

public interface RemoteCall {
    void accept(ServiceClient client, TaskCompletionSource completion) throws RemoteException;
}
