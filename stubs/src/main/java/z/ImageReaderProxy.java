// Stand-in for CameraX's ImageReaderProxy (CameraX not served).
package z;

import t.ImageProxy;

public interface ImageReaderProxy {
    /** The newest image, or null when no frame is ready. */
    ImageProxy acquireLatestImage();
}
