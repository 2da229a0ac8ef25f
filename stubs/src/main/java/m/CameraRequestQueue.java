// Stand-in for CameraX's camera request queue (CameraX not served): its camera executor and the
// repeating request currently set, if any.
package m;

import java.util.concurrent.Executor;

public final class CameraRequestQueue {
    public final Executor executor;
    public volatile Object repeatingRequest;

    public CameraRequestQueue(Executor executor) {
        this.executor = executor;
    }
}
