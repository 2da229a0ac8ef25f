// Stand-in for firebase-encoders-json's JSON encoder context (not served): writes objects through
// Gson's JsonWriter with the config's encoders; strings, numbers, booleans, null and collections
// are written as they are.
package q4;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public final class Encoder {
    public final JsonWriter out;
    private final Map<Class<?>, Config.ObjectEncoder> objectEncoders;
    private final Map<Class<?>, Config.ValueEncoder> valueEncoders;
    private final Config.ObjectEncoder fallbackEncoder;
    private final boolean ignoreNullValues;

    public Encoder(Writer writer, Map<Class<?>, Config.ObjectEncoder> objectEncoders,
            Map<Class<?>, Config.ValueEncoder> valueEncoders, Config.ObjectEncoder fallbackEncoder,
            boolean ignoreNullValues) {
        this.out = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public Encoder encode(Object value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else if (value instanceof String) {
            out.value((String) value);
        } else if (value instanceof Number) {
            out.value((Number) value);
        } else if (value instanceof Boolean) {
            out.value((Boolean) value);
        } else if (value instanceof Collection) {
            out.beginArray();
            for (Object item : (Collection<?>) value) {
                encode(item);
            }
            out.endArray();
        } else if (valueEncoders.containsKey(value.getClass())) {
            out.value(valueEncoders.get(value.getClass()).encode(value));
        } else {
            // Maps and arrays also land here and go to the object or fallback encoder, whereas
            // firebase-encoders-json writes maps as keyed objects and arrays as JSON arrays, byte
            // arrays as Base64.
            Config.ObjectEncoder encoder = objectEncoders.getOrDefault(value.getClass(), fallbackEncoder);
            out.beginObject();
            encoder.encode(value, this);
            out.endObject();
        }
        return this;
    }

    /** One field of the object being encoded. */
    public Encoder add(String name, Object value) throws IOException {
        if (value == null && ignoreNullValues) {
            return this;
        }
        out.name(name);
        return encode(value);
    }

    public void finish() throws IOException {
        out.flush();
    }
}
