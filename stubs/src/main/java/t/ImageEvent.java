// Stand-in for the CameraX value a Consumer receives (CameraX not served).
package t;

public interface ImageEvent {
}
