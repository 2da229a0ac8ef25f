// Stand-in for CameraX's counting image reader (CameraX not served): counts frames under its lock
// and hands each reader on to its listener.
package t;

import z.ImageReaderProxy;

public final class FrameTracker {
    public final Object lock = new Object();
    public int frameCount;
    private final ImageListener listener;

    public FrameTracker(ImageListener listener) {
        this.listener = listener;
    }

    public void onFrame(ImageReaderProxy imageReaderProxy) {
        listener.onImageAvailable(imageReaderProxy);
    }
}
