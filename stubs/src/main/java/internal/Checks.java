// Stand-in for Play services' Preconditions and Objects helpers (client framework, not served).
package internal;

import java.util.Objects;

public final class Checks {
    private Checks() {
    }

    public static void checkArgument(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static <T> T requireNonNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
