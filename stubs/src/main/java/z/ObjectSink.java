// Stand-in for CameraX's preview surface provider interface (CameraX not served).
package z;

import t.SurfaceRequest;

public interface ObjectSink {
    void onSurfaceRequested(SurfaceRequest request);
}
