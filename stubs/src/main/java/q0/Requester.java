// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Resolver (not served).
package q0;

public interface Requester {
    Object attachCompleter(Completer completer);
}
