// Stand-in for the Firebase plugin's value callback (not served).
package k6;

public interface ValueSink {
    void accept(Object value);
}
