// Stand-in for the Flutter engine's TextureRegistry (the engine is not served): only the surface
// producer members that MultiHandler's preview adapter calls, and the Callback type it attaches.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    interface SurfaceProducer {
        void setCallback(Callback callback);

        void setSize(int width, int height);

        Surface getSurface();

        interface Callback {
        }
    }
}
