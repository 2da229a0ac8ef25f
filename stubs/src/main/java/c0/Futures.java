// Stand-in for CameraX's Futures helper (not served): an already completed future.
package c0;

import q0.ResolvableFuture;

public final class Futures {
    public static final h4.Future EMPTY = completed();

    private Futures() {
    }

    private static h4.Future completed() {
        ResolvableFuture future = new ResolvableFuture();
        future.complete(null);
        return future;
    }
}
