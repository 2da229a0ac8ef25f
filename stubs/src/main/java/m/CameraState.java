// Stand-in for a CameraX class (not served) whose class object tags the deinit completer.
package m;

public final class CameraState {
}
