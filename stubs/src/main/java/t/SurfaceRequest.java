// Stand-in for CameraX's SurfaceRequest (CameraX not served): the size wanted and the surface,
// executor and result callback it is provided with.
package t;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;

public final class SurfaceRequest {
    public final Size size;
    public Surface surface;
    public Executor resultExecutor;
    public e2.SurfaceCallback resultCallback;

    public SurfaceRequest(Size size) {
        this.size = size;
    }

    public void provideSurface(Surface surface, Executor executor, e2.SurfaceCallback callback) {
        this.surface = surface;
        this.resultExecutor = executor;
        this.resultCallback = callback;
    }
}
