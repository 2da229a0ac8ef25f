// Stand-in for CameraX's Futures helper (not served): an already completed future.
package c0;

import com.google.common.util.concurrent.ListenableFuture;

import q0.ResolvableFuture;

public final class Futures {
    public static final ListenableFuture EMPTY = completed();

    private Futures() {
    }

    private static ListenableFuture completed() {
        ResolvableFuture future = new ResolvableFuture();
        future.complete(null);
        return future;
    }
}
