// Stand-in for firebase-encoders-json's encoder config (not served): object encoders and value
// encoders by class, the encoder for classes without one, and whether null values are left out.
package q4;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class Config {
    public final Map<Class<?>, ObjectEncoder> objectEncoders = new HashMap<>();
    public final Map<Class<?>, ValueEncoder> valueEncoders = new HashMap<>();
    public final ObjectEncoder fallbackEncoder;
    public final boolean ignoreNullValues;

    public Config(ObjectEncoder fallbackEncoder, boolean ignoreNullValues) {
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** Writes an object's fields through {@link Encoder#add}. */
    public interface ObjectEncoder {
        void encode(Object value, Encoder encoder) throws IOException;
    }

    /** Turns a value into the string written for it. */
    public interface ValueEncoder {
        String encode(Object value);
    }
}
