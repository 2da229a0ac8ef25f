/*
 * At process start, installs the playback lifecycle listener and renews the keepalive watchdog. It
 * reads the time since the last keepalive before writing the new timestamp, passes ms > 900000 (15
 * minutes) to ensureForegroundService, and logs failures without throwing.
 */
package com.example.pager;

import android.app.Application;
import android.util.Log;

import app.alert.PagerWatchdog;
import app.alert.PlaybackUtil;

public final class PagerApplication extends Application {
    public static boolean isInitialized;

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        PlaybackUtil.installLifecycleListener(this);
        try {
            long ms = PagerWatchdog.msSinceKeepalive(this);
            PagerWatchdog.scheduleWatchdog(this);
            PagerWatchdog.ensureForegroundService(this, ms > 900000L);
            getSharedPreferences("PagerPersistence", MODE_PRIVATE).edit().putLong("pager_last_keepalive_ms", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            Log.w("PagerApplication", "Keepalive schedule on Application create failed", e);
        }
    }
}
