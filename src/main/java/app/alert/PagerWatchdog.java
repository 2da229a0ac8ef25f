/*
 * Keeps the app's background work alive in two ways: alarms that fire broadcasts to
 * PagerWatchdogReceiver, and starting or restarting the plugin's ForegroundService.
 * scheduleWatchdog sets a cascade of five backoff ticks plus daily ticks after midnight and at
 * 06:05. All of these go through scheduleAlarm, which prefers alarm-clock alarms and falls back to
 * an idle-allowed alarm; scheduleImmediateWake adds one-off wakes. Each alarm is identified by its
 * request code and action, and cancelWatchdog and cancelWatchdogCascade reuse that pair to find
 * it. ensureForegroundService and scheduleWatchdog do nothing while the flag read by
 * isBackgroundPollingActive is off.
 */
package app.alert;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.example.pager.PagerWatchdogReceiver;
import com.prireren.flutter_foreground_task.service.ForegroundService;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import androidx.core.content.ContextCompat;

/**
 * Watchdog: hält den ForegroundService am Leben und plant dafür Weckalarme
 * über AlarmManager (AlarmClock).
 */
public abstract class PagerWatchdog {

  private static final String TAG = "PagerPersistence";

  /**
   * Actions set on the receiver intents; together with the request code they identify each
   * PendingIntent, so cancelling must use the same pair that scheduling used.
   */
  private static final String ACTION_WATCHDOG_TICK = "com.example.pager.WATCHDOG_TICK";

  private static final String ACTION_MIDNIGHT_TICK = "com.example.pager.MIDNIGHT_TICK";

  private static final String ACTION_MORNING_TICK = "com.example.pager.MORNING_TICK";

  private static final String ACTION_IMMEDIATE_WAKE = "com.example.pager.IMMEDIATE_WAKE";

  /**
   * Request codes: the cascade uses 35801 plus 10 per step (35801, 35811, 35821, 35831, 35841),
   * midnight 35802, immediate wakes 35803 and 35804, morning 35809.
   */
  public static final int REQUEST_CODE_MIDNIGHT = 35802;

  private static final int REQUEST_CODE_IMMEDIATE_BASE = 35803;

  // Watchdog cascade: 5 -> 15 -> 45 -> 120 -> 360 min
  public static final long[] WATCHDOG_DELAYS = {
      5 * 60 * 1000L,
      15 * 60 * 1000L,
      45 * 60 * 1000L,
      120 * 60 * 1000L,
      360 * 60 * 1000L
  };

  private static final int REQUEST_CODE_WATCHDOG_BASE = 35801;

  // Morning Keepalive: 06:05 local time
  public static final int REQUEST_CODE_MORNING = 35809;

  public static boolean canScheduleExactAlarms(@NonNull final Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;

    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    return am.canScheduleExactAlarms();
  }

  public static void cancelWatchdog(
      final int requestCode,
      @NonNull final Context context,
      @NonNull final String action
  ) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, PagerWatchdogReceiver.class);
    intent.setAction(action);
    // FLAG_NO_CREATE returns an existing matching PendingIntent or null; null means nothing is
    // scheduled for this code and action, so there is nothing to cancel.
    PendingIntent pi = PendingIntent.getBroadcast(
        context, requestCode, intent,
        PendingIntent.FLAG_NO_CREATE
            | PendingIntent.FLAG_IMMUTABLE
    );

    if (pi != null) {
      am.cancel(pi);
      pi.cancel();
    }
  }

  public static void cancelWatchdogCascade(@NonNull final Context context) {
    for (int i = 0; i < WATCHDOG_DELAYS.length; i++) {
      cancelWatchdog(REQUEST_CODE_WATCHDOG_BASE + i * 10, context, ACTION_WATCHDOG_TICK);
    }
    Log.i(TAG, "Watchdog cascade cancelled");
  }

  public static boolean ensureForegroundService(
      @NonNull final Context context,
      final boolean forceRestart
  ) {
    // The Flutter-side flag gates everything: with polling off, the service is left alone and
    // false is returned.
    if (!isBackgroundPollingActive(context)) {
      Log.i(TAG, "Watchdog: background polling not desired");
      return false;
    }

    ActivityManager manager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    // Looks for ForegroundService by class name among the running services; a match without
    // forceRestart ends the call with true.
    List<ActivityManager.RunningServiceInfo> services =
        manager.getRunningServices(Integer.MAX_VALUE);

    boolean running = false;
    for (ActivityManager.RunningServiceInfo info : services) {
      String className = info.service.getClassName();
      if (Objects.equals(className, ForegroundService.class.getName())) {
        running = true;
        break;
      }
    }

    if (running && !forceRestart) {
      return true;
    }

    try {
      Intent fgIntent = new Intent(context, ForegroundService.class);

      SharedPreferences prefs = context.getSharedPreferences(
          "com.prireren.flutter_foreground_task.prefs.FOREGROUND_SERVICE_STATUS",
          Context.MODE_PRIVATE
      );

      SharedPreferences.Editor editor = prefs.edit();
      String ACTION_KEY = "foregroundServiceAction";
      String ACTION_RESTART = "com.prireren.flutter_foreground_task.action.restart";
      editor.putString(ACTION_KEY, ACTION_RESTART);
      // The plugin's status preference is set to its restart action with commit, which writes
      // synchronously, before the service is started.
      editor.commit();

      if (running && forceRestart) {
        try {
          // On a forced restart a running service is stopped first; a failure to stop is ignored
          // and the start still goes ahead.
          context.stopService(new Intent(context, ForegroundService.class));
        } catch (Exception ignored) {}
      }

      // Any exception while writing the preference or starting the service is logged and reported
      // as false.
      ContextCompat.startForegroundService(context, fgIntent);

      Log.i(TAG, "Watchdog: started ForegroundService forceRestart=" + forceRestart);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Watchdog: failed to start ForegroundService", e);
      return false;
    }
  }

  public static boolean isBackgroundPollingActive(@NonNull Context context) {
    SharedPreferences prefs = context.getSharedPreferences(
        "FlutterSharedPreferences",
        Context.MODE_PRIVATE
    );
    return prefs.getBoolean("flutter.background_polling_active", false);
  }

  /**
   * Millisekunden seit dem letzten gespeicherten Keepalive; {@link Long#MAX_VALUE},
   * wenn keiner gespeichert ist.
   */
  public static long msSinceKeepalive(@NonNull final Context context) {
    SharedPreferences prefs = context.getSharedPreferences(
        "PagerPersistence",
        Context.MODE_PRIVATE
    );
    // A missing or non-positive stamp gives Long.MAX_VALUE. Example: stamp 1000 and now 4000 give
    // 3000; a clock set back below the stamp gives 0, not a negative age.
    long last = prefs.getLong("pager_last_keepalive_ms", 0L);

    if (last <= 0L) {
      return Long.MAX_VALUE;
    }

    long diff = System.currentTimeMillis() - last;

    return diff >= 0 ? diff : 0;
  }

  public static boolean openAppDetails(@NonNull Context context) {
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + context.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      Log.w(TAG, "openAppDetails failed", e);
      return false;
    }
  }

  public static boolean openBatteryOptimizationSettings(@NonNull Context context) {
    try {
      Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      Log.w(TAG, "openBatteryOptimizationSettings failed", e);
      // If the battery-optimisation list cannot be opened, the app details page is tried instead,
      // and its result is returned.
      return openAppDetails(context);
    }
  }

  public static PendingIntent watchdogPendingIntent(
      final int requestCode,
      @NonNull final Context context,
      @NonNull final String action
  ) {
    Intent intent = new Intent(context, PagerWatchdogReceiver.class);
    intent.setAction(action);
    // FLAG_UPDATE_CURRENT reuses the PendingIntent for the same code and action, so scheduling
    // again replaces that alarm instead of adding a second one.
    PendingIntent pi = PendingIntent.getBroadcast(
        context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    return pi;
  }

  public static void scheduleWatchdog(@NonNull final Context context) {
    // Only schedule if background polling is active
    if (!isBackgroundPollingActive(context)) return;

    // Watchdog Cascade: backoff ticks
    boolean pollingActive = isBackgroundPollingActive(context);

    // Every step is measured from the same now, so the ticks fire 5, 15, 45, 120 and 360 minutes
    // after this call, not after each other; tags read like watchdog_45m.
    if (pollingActive) {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      long now = System.currentTimeMillis();

      for (int i = 0; i < WATCHDOG_DELAYS.length; i++) {
        long delayMs = WATCHDOG_DELAYS[i];
        int reqCode = REQUEST_CODE_WATCHDOG_BASE + i * 10;
        PendingIntent pi = watchdogPendingIntent(reqCode, context, ACTION_WATCHDOG_TICK);
        scheduleAlarm(am, now + delayMs, pi, "watchdog_" + delayMs / 60000 + "m");
      }
    }

    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent midnightPi = watchdogPendingIntent(
        REQUEST_CODE_MIDNIGHT, context, ACTION_MIDNIGHT_TICK
    );

    // The daily tick is set for 00:01:15 today and moves to tomorrow if that is past or within 30
    // s. Example: at 00:00:50 today's time is only 25 s away, so tomorrow's is used.
    Calendar midnight = Calendar.getInstance();
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 1);
    midnight.set(Calendar.SECOND, 15);
    midnight.set(Calendar.MILLISECOND, 0);

    long midnightMs = midnight.getTimeInMillis();

    if (midnightMs <= System.currentTimeMillis() + 30_000L) {
      midnight.add(Calendar.DAY_OF_YEAR, 1);
      midnightMs = midnight.getTimeInMillis();
    }

    scheduleAlarm(am, midnightMs, midnightPi, "midnight");

    // ── Morning Keepalive (06:05 local time) ────────────────────────────────

    AlarmManager morningAm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent morningPi = watchdogPendingIntent(
        REQUEST_CODE_MORNING, context, ACTION_MORNING_TICK
    );
    Calendar morning = Calendar.getInstance();
    morning.set(Calendar.HOUR_OF_DAY, 6);
    morning.set(Calendar.MINUTE, 5);
    morning.set(Calendar.SECOND, 0);
    morning.set(Calendar.MILLISECOND, 0);

    long morningMs = morning.getTimeInMillis();

    // Same rule for 06:05:00 with a 60 s margin: at 06:04:30 the alarm goes to the next morning.
    if (morningMs <= System.currentTimeMillis() + 60_000L) {
      morning.add(Calendar.DAY_OF_YEAR, 1);
      morningMs = morning.getTimeInMillis();
    }

    scheduleAlarm(morningAm, morningMs, morningPi, "morning");
  }

  public static void scheduleAlarm(
      @NonNull final AlarmManager alarmManager,
      final long triggerAtMillis,
      @NonNull PendingIntent pi,
      @NonNull final String tag
  ) {
    try {
      // The PendingIntent doubles as the alarm clock's show intent; alarm-clock alarms fire even
      // in idle mode. The logged countdown is clamped at 0 for times already past.
      AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerAtMillis, pi);
      alarmManager.setAlarmClock(info, pi);
      long countdown = (triggerAtMillis - System.currentTimeMillis()) / 1000L;
      Log.i(TAG, "Scheduled " + tag + " in " + (countdown < 0 ? 0 : countdown) + "s");
    } catch (Exception e) {
      Log.w(TAG, "schedule " + tag + " exact failed, fallback", e);
      try {
        // If the alarm-clock call throws, an inexact RTC_WAKEUP alarm allowed in idle mode is set
        // instead; a second failure is only logged.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
      } catch (Exception e2) {
        Log.e(TAG, "schedule " + tag + " fallback failed", e2);
      }
    }
  }

  /**
   * Schedules a single wake alarm after the given delay (at least 500 ms).
   * Iterations 0 and 1 use separate request codes.
   *
   * @param context Context.
   * @param delayMs Delay in milliseconds.
   * @param iteration 0 = first wake, 1 = second wake.
   */
  public static void scheduleImmediateWake(
      @NonNull final Context context,
      final long delayMs,
      final int iteration
  ) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Iteration 0 uses 35803 and any other value uses 35804, so a second wake does not replace the
    // first, but a third replaces the second.
    int reqCode = (iteration == 0) ? REQUEST_CODE_IMMEDIATE_BASE : REQUEST_CODE_IMMEDIATE_BASE + 1;

    PendingIntent pi = watchdogPendingIntent(reqCode, context, ACTION_IMMEDIATE_WAKE);

    // Delays under 500 ms are raised to 500: a delay of 200 fires 500 ms from now.
    long triggerAt = System.currentTimeMillis() + (delayMs < 500 ? 500 : delayMs);
    scheduleAlarm(am, triggerAt, pi, "immediate_wake_" + iteration);
  }
}
