// Stand-in for a library resource closed once a task completes (not served).
package z5;

public interface Resource {
    void close();
}
