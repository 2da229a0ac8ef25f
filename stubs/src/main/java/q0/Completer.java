// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Completer (not served): resolves or
// fails its future.
package q0;

public final class Completer {
    public Object tag;
    public CompleterFuture future;
    public ResolvableFuture cancellationFuture;

    public boolean set(Object value) {
        return future.complete(value);
    }

    public boolean fail(Throwable error) {
        return future.fail(error);
    }
}
