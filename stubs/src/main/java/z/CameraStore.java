// Stand-in for CameraX's camera repository (CameraX not served): cameras by id, the cameras being
// released and the deinit future and completer, all guarded by its lock.
package z;

import java.util.HashMap;
import java.util.HashSet;

public final class CameraStore {
    public final Object lock = new Object();
    public final HashMap<String, CameraHolder> cameras = new HashMap<>();
    public final HashSet<CameraHolder> pendingCameras = new HashSet<>();
    public h4.Future deinitFuture;
    public q0.Completer deinitCompleter;
}
