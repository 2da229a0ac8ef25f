// Stand-in for a CameraX camera (CameraX not served): releasing it gives a future.
package z;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraHolder {
    ListenableFuture release();
}
