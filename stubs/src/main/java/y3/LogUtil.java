// Stand-in for datatransport's Logging helper (not served): writes to android.util.Log.
package y3;

import android.util.Log;

/**
 * Sends warnings, and debug messages formatted only when debug logging is enabled for the tag, to
 * android.util.Log.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static String tag(String name) {
        return name;
    }

    public static void warn(String name, String message, Throwable error) {
        Log.w(tag(name), message, error);
    }

    public static void debug(String name, String format, Object arg) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg));
        }
    }
}
