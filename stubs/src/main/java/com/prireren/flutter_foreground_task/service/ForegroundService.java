// Stand-in for flutter_foreground_task's ForegroundService (a Flutter plug-in, not served): started
// with a stored action it goes foreground with a notification, starts a background engine once and
// tells the listeners that taskLifecycleListener holds.
package com.prireren.flutter_foreground_task.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.flutter.embedding.engine.FlutterEngine;

import tasks.TaskLifecycleListener;

public class ForegroundService extends Service {
    public static final TaskLifecycleListener taskLifecycleListener = new TaskLifecycleListener(null);

    private FlutterEngine backgroundEngine;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = getSharedPreferences("com.prireren.flutter_foreground_task.prefs.FOREGROUND_SERVICE_STATUS", MODE_PRIVATE)
                .getString("foregroundServiceAction", null);
        if (action == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Log.i("ForegroundService", "start action=" + action);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("foreground_service", "Foreground Service", NotificationManager.IMPORTANCE_LOW));
        startForeground(1000, new NotificationCompat.Builder(this, "foreground_service")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true)
                .build());
        if (backgroundEngine == null) {
            backgroundEngine = new FlutterEngine(this);
            taskLifecycleListener.onEngineCreate(backgroundEngine);
        }
        return START_STICKY;
    }

    public FlutterEngine getBackgroundEngine() {
        return backgroundEngine;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
