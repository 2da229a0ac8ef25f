/*
 * Wakes on its own watchdog alarms and on boot, package-replace, clock, unlock and charger
 * broadcasts, then makes sure the pager foreground service is running. Unknown actions are dropped
 * before any work. For accepted ones it takes a 45-second partial wake lock, asks PagerWatchdog to
 * ensure the service (forcefully on boundary events or after a long keepalive gap), and stamps the
 * keepalive time in preferences. It then either re-arms the watchdog or tears down all scheduled
 * alarms, depending on whether background polling is active. The wake lock is released in every
 * path through the finally block.
 */
package com.example.pager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import app.alert.PagerWatchdog;

/**
 * Empfänger für Watchdog-Ticks und Systemereignisse; hält kurz einen Wake Lock und stellt den Dienst sicher.
 */
public final class PagerWatchdogReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Null context, intent or action are ignored silently instead of failing the broadcast.
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Only the listed actions do any work; any other action returns before the wake lock is
        // taken or anything is logged.
        if (!(
                action.equals("com.example.pager.WATCHDOG_TICK")
                    || action.equals("com.example.pager.MIDNIGHT_TICK")
                    || action.equals("com.example.pager.MORNING_TICK")
                    || action.equals("com.example.pager.IMMEDIATE_WAKE")
                    || action.equals(Intent.ACTION_BOOT_COMPLETED)
                    || action.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)
                    || action.equals("android.intent.action.QUICKBOOT_POWERON")
                    || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                    || action.equals(Intent.ACTION_DATE_CHANGED)
                    || action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                    || action.equals(Intent.ACTION_USER_PRESENT)
                    || action.equals(Intent.ACTION_POWER_CONNECTED)
                    || action.equals(Intent.ACTION_POWER_DISCONNECTED))) {
            return;
        }
        Log.i("PagerWatchdog", "tick action=" + action);
        // Stays null if acquiring fails (for example a null PowerManager or a throwing acquire),
        // and the work below then runs without a wake lock.
        PowerManager.WakeLock w = null;
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pager:watchdog");
            // Not reference counted, so the single release in the finally block frees the lock
            // however often it was acquired; the 45,000 ms timeout frees it anyway if release is
            // never reached.
            w.setReferenceCounted(false);
            w.acquire(45_000L);
        } catch (Exception e) {
            w = null;
        }
        try {
            long since = PagerWatchdog.msSinceKeepalive(app);
            // 1,200,000 ms is 20 minutes; for example since = 1,500,000 makes even a plain
            // WATCHDOG_TICK or POWER_CONNECTED count as a crossing below.
            boolean missedKeepalive = since > 1200000L;
            // Ereignisse, bei denen der Dienst auch dann neu sichergestellt wird, wenn er zu laufen scheint
            boolean crossing =
                action.equals("com.example.pager.MIDNIGHT_TICK")
                    || action.equals("com.example.pager.MORNING_TICK")
                    || action.equals("com.example.pager.IMMEDIATE_WAKE")
                    || action.equals(Intent.ACTION_BOOT_COMPLETED)
                    || action.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)
                    || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                    || action.equals(Intent.ACTION_DATE_CHANGED)
                    || action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                    || action.equals(Intent.ACTION_USER_PRESENT)
                    || missedKeepalive;
            // Failures are logged and swallowed so the keepalive stamp and rescheduling below
            // still happen.
            try {
                PagerWatchdog.ensureForegroundService(app, crossing);
            } catch (Exception ex) {
                Log.e("PagerWatchdog", "ensure failed", ex);
            }
            // Written after the ensure attempt whether it succeeded or not; apply() stores it
            // asynchronously.
            app.getSharedPreferences("PagerPersistence", Context.MODE_PRIVATE)
                .edit()
                .putLong("pager_last_keepalive_ms", System.currentTimeMillis())
                .apply();
            // With polling active only the next watchdog is scheduled; otherwise the cascade and
            // the midnight and morning alarms are cancelled, each by its request code and action.
            if (PagerWatchdog.isBackgroundPollingActive(app)) {
                PagerWatchdog.scheduleWatchdog(app);
            } else {
                PagerWatchdog.cancelWatchdogCascade(app);
                PagerWatchdog.cancelWatchdog(
                    PagerWatchdog.REQUEST_CODE_MIDNIGHT,
                    app,
                    "com.example.pager.MIDNIGHT_TICK");
                PagerWatchdog.cancelWatchdog(
                    PagerWatchdog.REQUEST_CODE_MORNING,
                    app,
                    "com.example.pager.MORNING_TICK");
                Log.i("PagerPersistence", "Midnight/morning watchdog cancelled");
            }
        } finally {
            // Release errors are ignored so they cannot escape onReceive.
            try {
                if (w != null && w.isHeld()) {
                    w.release();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
