// Stand-in for Play services' task helpers (client framework, not served): a task already completed with a result.
package support;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class TaskUtils {
    private TaskUtils() {
    }

    public static <T> Task<T> completedTask(T result) {
        return Tasks.forResult(result);
    }
}
