// Stand-in for CameraX's image-available listener of an ImageReaderProxy (CameraX not served).
package t;

import z.ImageReaderProxy;

public interface ImageListener {
    void onImageAvailable(ImageReaderProxy imageReaderProxy);
}
