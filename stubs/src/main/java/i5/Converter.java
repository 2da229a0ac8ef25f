// Stand-in for CameraX's AsyncFunction interface (not served).
package i5;

import com.google.common.util.concurrent.ListenableFuture;

public interface Converter {
    ListenableFuture apply(Object obj);
}
