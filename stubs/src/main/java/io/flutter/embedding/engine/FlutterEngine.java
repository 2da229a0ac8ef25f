// Stand-in for the Flutter engine (not served): no Dart VM, only the messenger that channels
// register on and the plug-ins added to it.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final Context context;
    private final BinaryMessenger messenger = new BinaryMessenger();

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public void addPlugin(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
    }
}
