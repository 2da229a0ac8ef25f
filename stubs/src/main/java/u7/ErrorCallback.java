// Stand-in for the plugin callback that is told a failure's message (not served).
package u7;

public interface ErrorCallback {
    void onError(String message);
}
