// Stand-in for a CameraX camera (CameraX not served): releasing it gives a future.
package z;

public interface CameraHolder {
    h4.Future release();
}
