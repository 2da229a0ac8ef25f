// Stand-in for the CameraX consumer interface (CameraX not served).
package t;

public interface Consumer {
    void accept(ImageEvent value);
}
