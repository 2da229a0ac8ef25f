// Stand-in for androidx.concurrent's ResolvableFuture (not served): a settable future whose
// listeners run on their executors once it completes.
package q0;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class ResolvableFuture extends CompletableFuture<Object> implements h4.Future {
    @Override
    public void addListener(Runnable listener, Executor executor) {
        whenComplete((value, error) -> executor.execute(listener));
    }
}
