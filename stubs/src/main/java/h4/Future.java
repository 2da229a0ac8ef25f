// Stand-in for Guava's ListenableFuture (not served): a listener runs on its executor once done.
package h4;

import java.util.concurrent.Executor;

public interface Future {
    void addListener(Runnable listener, Executor executor);
}
