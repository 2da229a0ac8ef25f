// Stand-in for CameraX's ImageProxy (CameraX not served): an image taken from a reader.
package t;

public interface ImageProxy {
}
