// Stand-in for datatransport's batched log request (not served): the log requests it carries.
package r2;

import java.util.List;

public final class Payload {
    public final List<?> logRequests;

    public Payload(List<?> logRequests) {
        this.logRequests = logRequests;
    }
}
