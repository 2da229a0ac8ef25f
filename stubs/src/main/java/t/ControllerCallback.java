// Stand-in for CameraX's shutdown listeners (CameraX not served). Kind 9 (repository, camera): the
// camera's release is done, and when no release is pending the deinit completer is resolved.
// Other kinds (controller, completer): the deinit is done, so the completer is resolved.
package t;

public final class ControllerCallback implements Runnable {
    private final int kind;
    private final Object owner;
    private final Object item;

    public ControllerCallback(int kind, Object owner, Object item) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        if (kind == 9) {
            z.CameraStore repository = (z.CameraStore) owner;
            synchronized (repository.lock) {
                repository.pendingCameras.remove(item);
                if (repository.pendingCameras.isEmpty()) {
                    repository.deinitCompleter.set(null);
                }
            }
        } else {
            ((q0.Completer) item).set(null);
        }
    }
}
