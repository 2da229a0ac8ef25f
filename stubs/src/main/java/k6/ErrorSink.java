// Stand-in for the Firebase plugin's second success callback (not served).
package k6;

public interface ErrorSink {
    void accept(Object value);
}
