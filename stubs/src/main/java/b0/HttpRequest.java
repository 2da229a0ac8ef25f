// Stand-in for datatransport's CCT HTTP request (not served): where to post, the API key (may be
// null) and the payload.
package b0;

import java.net.URL;

public final class HttpRequest {
    public final URL url;
    public final String apiKey;
    public final r2.Payload payload;

    public HttpRequest(URL url, r2.Payload payload, String apiKey) {
        this.url = url;
        this.payload = payload;
        this.apiKey = apiKey;
    }
}
