// Stand-in for CameraX's Logger (not served): writes to android.util.Log.
package y3;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
