// Stand-in for the Flutter engine's messenger (the engine is not served). Channels register their
// handlers here by name; send is the Dart side's part: it delivers one method call to the handler
// registered for a channel and hands back what the handler answers.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<Object>> events = new HashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call to a channel that nothing registered answers notImplemented, as in Flutter. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** What an event channel's sink has sent to the Dart side so far. */
    public synchronized List<Object> events(String channel) {
        return events.computeIfAbsent(channel, name -> new ArrayList<>());
    }
}
