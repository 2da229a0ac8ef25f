// Stand-in for CameraX's camera repository (CameraX not served): cameras by id, the cameras being
// released and the deinit future and completer, all guarded by its lock.
package z;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.HashSet;

public final class CameraStore {
    public final Object lock = new Object();
    public final HashMap<String, CameraHolder> cameras = new HashMap<>();
    public final HashSet<CameraHolder> pendingCameras = new HashSet<>();
    public ListenableFuture deinitFuture;
    public q0.Completer deinitCompleter;
}
