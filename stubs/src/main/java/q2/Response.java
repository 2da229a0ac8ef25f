// Stand-in for datatransport's CCT HTTP response (not served).
package q2;

import java.net.URL;

public final class Response {
    public final int code;
    public final URL redirectUrl;
    public final long nextRequestMillis;

    public Response(int code, URL redirectUrl, long nextRequestMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.nextRequestMillis = nextRequestMillis;
    }
}
