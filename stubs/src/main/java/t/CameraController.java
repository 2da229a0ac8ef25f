// Stand-in for CameraX's CameraX instance (CameraX not served): its camera executor, camera
// repository and the executor shutdown completes on.
package t;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class CameraController {
    public final ExecutorService lifecycle;
    public final z.CameraStore repository;
    public final Executor executor;

    public CameraController(ExecutorService lifecycle, z.CameraStore repository, Executor executor) {
        this.lifecycle = lifecycle;
        this.repository = repository;
        this.executor = executor;
    }
}
