package tasks;

import android.content.Context;

import app.alert.ContextHolder;
import app.dispatch.MultiHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

/**
 * Told when flutter_foreground_task's service has started its background engine. The instance the
 * service holds (ForegroundService.taskLifecycleListener) has no context and hands the call on to
 * its listeners; the app's listener registers the notification channel on that engine, so the
 * background side can post alerts too.
 */
public final class TaskLifecycleListener {
    public final Context context;
    public final ArrayList<TaskLifecycleListener> listeners = new ArrayList<>();

    public TaskLifecycleListener(Context context) {
        this.context = context;
    }

    public final void onEngineCreate(FlutterEngine engine) {
        if (context != null) {
            new MethodChannel(engine.getBinaryMessenger(), "com.example.pager/notifications")
                    .setMethodCallHandler(new MultiHandler(22, new ContextHolder(context)));
        }
        for (TaskLifecycleListener listener : listeners) {
            listener.onEngineCreate(engine);
        }
    }
}
