// Stand-in for CameraX's executor helpers (not served): an executor that runs tasks at once.
package y3;

import java.util.concurrent.Executor;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static Executor directExecutor() {
        return Runnable::run;
    }
}
