// Stand-in for CameraX's zero-shutter-lag control (CameraX not served): the ring buffer its image
// reader feeds keeps the newest images, dropping the oldest when full.
package m;

import java.util.ArrayDeque;

import t.ImageProxy;

public final class ZslControl {
    public final Ring sink;

    public ZslControl(int capacity) {
        this.sink = new Ring(capacity);
    }

    public static final class Ring {
        private final int capacity;
        public final ArrayDeque<ImageProxy> images = new ArrayDeque<>();

        Ring(int capacity) {
            this.capacity = capacity;
        }

        public synchronized void onImage(ImageProxy image) {
            if (images.size() >= capacity) {
                images.removeFirst();
            }
            images.addLast(image);
        }
    }
}
