// Stand-in for datatransport's log response (not served): read from JSON through Gson's JsonReader;
// nextRequestMillis may come as number or string, other fields are skipped.
package r2;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;

public final class LogResponse {
    public final long nextRequestMillis;

    private LogResponse(long nextRequestMillis) {
        this.nextRequestMillis = nextRequestMillis;
    }

    public static LogResponse parse(Reader reader) throws IOException {
        JsonReader json = new JsonReader(reader);
        long next = 0L;
        json.beginObject();
        while (json.hasNext()) {
            if (json.nextName().equals("nextRequestMillis")) {
                next = json.nextLong();
            } else {
                json.skipValue();
            }
        }
        json.endObject();
        return new LogResponse(next);
    }
}
