// Stand-in for the library helper that rethrows a failure unchecked with a message (not served).
package m;

public final class Tasks {
    private Tasks() {
    }

    public static void throwAsUnchecked(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }
}
