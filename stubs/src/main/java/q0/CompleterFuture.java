// Stand-in for the future of androidx.concurrent's CallbackToFutureAdapter (not served).
package q0;

public final class CompleterFuture extends ResolvableFuture {
    public final Completer completer;

    public CompleterFuture(Completer completer) {
        this.completer = completer;
    }

    public boolean fail(Throwable error) {
        return completeExceptionally(error);
    }
}
