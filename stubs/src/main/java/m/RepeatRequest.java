// Stand-in for CameraX's repeating-request check (CameraX not served): run on the queue's executor,
// it resolves the completer with whether the queue holds a repeating request.
package m;

public final class RepeatRequest implements Runnable {
    private final CameraRequestQueue queue;
    private final q0.Completer completer;

    public RepeatRequest(CameraRequestQueue queue, q0.Completer completer, int kind) {
        this.queue = queue;
        this.completer = completer;
    }

    @Override
    public void run() {
        completer.set(queue.repeatingRequest != null);
    }
}
