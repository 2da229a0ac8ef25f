/*
 * Treats each FCM data message as a silent wake. It records wake flags in the Flutter shared
 * preferences file, then holds a partial wake lock while it restarts the foreground-task service
 * if needed. It also schedules wake alarms at 2.5 s and 15 s and renews the watchdog. New tokens
 * are saved there for the Dart side to pick up.
 */
package com.example.pager;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prireren.flutter_foreground_task.service.ForegroundService;

import java.util.Map;
import java.util.Objects;

import app.alert.PagerWatchdog;

public final class PagerFirebaseMessagingService extends FirebaseMessagingService {
    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Log.i("PagerFcmService", "onMessageReceived data=" + data + " (silent wake)");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        // Keys carry the flutter. prefix that the Flutter shared_preferences plugin uses, so Dart
        // code can read them.
        prefs.edit()
            .putBoolean("flutter.fcm_wake_pending", true)
            .putLong("flutter.fcm_wake_at", System.currentTimeMillis())
            .putBoolean("flutter.background_polling_active", true)
            .apply();
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pager:fcm_wake");
        // Not reference-counted, so a single release frees the lock however often it was acquired.
        lock.setReferenceCounted(false);
        try {
            // The 60 s timeout bounds the hold if the release in finally is not reached.
            lock.acquire(60000L);
            startForegroundServiceIfNeeded();
            // Two separate wakes with different last arguments, at 2500 ms and 15000 ms.
            PagerWatchdog.scheduleImmediateWake(getApplicationContext(), 2500L, 0);
            PagerWatchdog.scheduleImmediateWake(getApplicationContext(), 15000L, 1);
            PagerWatchdog.scheduleWatchdog(getApplicationContext());
        } catch (Exception e) {
            Log.e("PagerFcmService", "FCM wake failed", e);
            try {
                // Fallback after any failure above: one wake at 1000 ms, with its own failure
                // ignored.
                PagerWatchdog.scheduleImmediateWake(getApplicationContext(), 1000L, 0);
            } catch (Exception ignored) {}
        } finally {
            try {
                if (lock.isHeld()) {
                    lock.release();
                }
            } catch (Exception ignored) {}
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onNewToken(String str) {
        // Logs only the token length, not the token.
        Log.i("PagerFcmService", "onNewToken len=" + str.length());
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        prefs.edit().putString("flutter.pending_fcm_token", str).apply();
    }

    // Asks flutter_foreground_task to restart its service unless it is already running
    public final void startForegroundServiceIfNeeded() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        // On recent Android this lists only the app's own services, which is enough to find
        // ForegroundService.
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (Objects.equals(service.service.getClassName(), ForegroundService.class.getName())) {
                Log.i("PagerFcmService", "FGS already running – rely on immediate wake alarms");
                return;
            }
        }
        SharedPreferences.Editor prefsEditor = getApplicationContext().getSharedPreferences("com.prireren.flutter_foreground_task.prefs.FOREGROUND_SERVICE_STATUS", MODE_PRIVATE).edit();
        prefsEditor.putString("foregroundServiceAction", "com.prireren.flutter_foreground_task.action.restart");
        // commit writes synchronously, so the restart action is stored before the start request
        // below.
        prefsEditor.commit();
        Intent intent = new Intent(getApplicationContext(), ForegroundService.class);
        // ContextCompat uses startForegroundService on API 26 and later, and startService before
        // that.
        ContextCompat.startForegroundService(getApplicationContext(), intent);
        Log.i("PagerFcmService", "ForegroundService start requested from FCM");
    }
}
