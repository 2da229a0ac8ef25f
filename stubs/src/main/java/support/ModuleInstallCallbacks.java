// Stand-in for Play services' TaskUtil (client framework, not served): completes a task from a service's answer.
package support;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ModuleInstallCallbacks {
    private ModuleInstallCallbacks() {
    }

    /** A successful status completes the task with the result; any other fails it with an ApiException. */
    public static void setResult(Status status, Object result, TaskCompletionSource completion) {
        if (status.isSuccess()) {
            completion.setResult(result);
        } else {
            completion.setException(new ApiException(status));
        }
    }
}
