/*
 * Records the answer to one method channel call so tests can assert on what a handler replied.
 * call builds the arguments, sends them and idles the main looper. An answer that comes later,
 * such as after an activity result, lands in the same object.
 */
package com.example.pager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/** The Dart side's part in tests: one method call on a channel, and what came back. */
public final class Reply implements MethodChannel.Result {
    /**
     * success, error and notImplemented all set this, so it tells a reply apart from none.
     */
    public boolean answered;
    public boolean notImplemented;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public Object errorDetails;

    /** Sends method with key/value argument pairs to channel, then runs what the main looper has due. */
    public static Reply call(BinaryMessenger messenger, String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as key, value pairs: an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String key throws ClassCastException. No arguments give an empty map, not
        // null.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        messenger.send(channel, new MethodCall(method, arguments), reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answered = true;
        errorCode = code;
        errorMessage = message;
        errorDetails = details;
    }

    @Override
    public void notImplemented() {
        answered = true;
        notImplemented = true;
    }

    @Override
    public String toString() {
        // notImplemented is reported first, then an error, otherwise the value.
        return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(value);
    }
}
