/*
 * Robolectric tests for PagerWatchdog's alarms and helper screens. Each test sets the background
 * polling preference, calls the watchdog's static methods, then reads the shadow AlarmManager's
 * alarms keyed by PendingIntent request code. They cover the five cascade ticks with the midnight
 * and morning alarm clocks, the immediate wakes, the fallback when setAlarmClock is refused,
 * cancelling, starting the foreground service, and the settings screens. The helpers write shared
 * preferences and the shadow's running-service list, and these decide which branch the watchdog
 * takes.
 */
package app.alert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.prireren.flutter_foreground_task.service.ForegroundService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PagerWatchdogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** setAlarmClock refused, as without the exact-alarm permission. */
    @Implements(AlarmManager.class)
    public static class RefusingAlarmClock extends ShadowAlarmManager {
        @Implementation
        @Override
        protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
            // Throwing here makes every alarm-clock request fail, so the test can check which way
            // the watchdog posts the alarms instead.
            throw new SecurityException();
        }
    }

    /** Alarms by request code (KeepaliveTest uses these helpers too). */
    public static Map<Integer, ScheduledAlarm> alarms(Context context) {
        // Keyed by request code, so a test looks an alarm up by its code and compares keySet
        // directly with a Set of codes.
        Map<Integer, ScheduledAlarm> byCode = new TreeMap<>();
        for (ScheduledAlarm a : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            byCode.put(shadowOf(a.operation).getRequestCode(), a);
        }
        return byCode;
    }

    public static void polling(Context context, boolean on) {
        // Writes to the file and key prefix under which Flutter's shared_preferences stores
        // values; commit writes synchronously, before the watchdog reads it.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.background_polling_active", on).commit();
    }

    public static void running(Context context) {
        // Makes ActivityManager list flutter_foreground_task's ForegroundService as running, which
        // ensureForegroundService checks before it starts the service.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, ForegroundService.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(List.of(info));
    }

    /**
     * Checks the action carries the com.example.pager. prefix, the trigger time lies within [from,
     * to], and the alarm was set as an alarm clock (non-null AlarmClockInfo).
     */
    private static void assertAlarm(ScheduledAlarm a, String action, long from, long to) {
        assertEquals("com.example.pager." + action, shadowOf(a.operation).getSavedIntent().getAction());
        assertTrue(a.triggerAtTime >= from && a.triggerAtTime <= to && a.getAlarmClockInfo() != null);
    }

    @Test
    public void scheduleWatchdogSetsCascadeMidnightAndMorningAlarmClocks() {
        polling(app, true);
        // t0 and t1 bracket the call, so an alarm due a fixed time after scheduling must fire
        // between t0 plus that time and t1 plus it.
        long t0 = System.currentTimeMillis();
        PagerWatchdog.scheduleWatchdog(app);
        long t1 = System.currentTimeMillis();
        Map<Integer, ScheduledAlarm> byCode = alarms(app);
        // Seven codes: the cascade 35801 to 35841 in steps of 10, midnight 35802 and morning
        // 35809.
        assertEquals(Set.of(35801, 35811, 35821, 35831, 35841, 35802, 35809), byCode.keySet());
        long[] minutes = {5, 15, 45, 120, 360};
        // Cascade i has code 35801 + 10i and fires minutes[i] after scheduling; for example i = 3
        // is code 35831, due 120 minutes on.
        for (int i = 0; i < 5; i++) {
            assertAlarm(byCode.get(35801 + 10 * i), "WATCHDOG_TICK", t0 + minutes[i] * 60000, t1 + minutes[i] * 60000);
        }
        // Midnight: tomorrow 00:01:15. Morning: the next 06:05:00 more than a minute away.
        long day = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertAlarm(byCode.get(35802), "MIDNIGHT_TICK", day + 75000, day + 75000);
        // The morning trigger is 06:05 either on the current day (day minus 86400000) or on the
        // next one, whichever the current time allows.
        long morning = byCode.get(35809).triggerAtTime;
        long sixOFive = (6 * 60 + 5) * 60000;
        assertTrue(morning == day - 86400000 + sixOFive || morning == day + sixOFive);
        // The lower bound t0 + 60001 holds the more-than-a-minute rule; the upper bound allows up
        // to a day beyond that minute after t1.
        assertAlarm(byCode.get(35809), "MORNING_TICK", t0 + 60001, t1 + 60000 + 86400000);
        // Rescheduling replaces each alarm.
        PagerWatchdog.scheduleWatchdog(app);
        // The same request codes replace the earlier PendingIntents, so the count stays at seven
        // rather than fourteen.
        assertEquals(7, alarms(app).size());
    }

    @Test
    public void scheduledJustAfterMidnightTheMidnightTickIsTodays() {
        // The default zone is changed for this test and restored in finally, so later tests run in
        // the real zone.
        TimeZone old = TimeZone.getDefault();
        // The offset makes local time 00:00:10 at t0 and is kept within ±12 h by adding and
        // subtracting 43200000; for t0 at 01:00 UTC of a day, floorMod(10000 - 3600000 + 43200000,
        // 86400000) - 43200000 = -3590000, and 01:00 minus 3590000 ms is 00:00:10.
        long t0 = System.currentTimeMillis();
        // A zone in which it is 00:00:10 now.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(10000 - t0 + 43200000, 86400000L) - 43200000), "T"));
        try {
            polling(app, true);
            PagerWatchdog.scheduleWatchdog(app);
            // In that zone 00:01:15 of the current day is still 65 s away, so the midnight tick
            // falls today at t0 + 65000 rather than a day later.
            assertAlarm(alarms(app).get(35802), "MIDNIGHT_TICK", t0 + 65000, t0 + 65000);
        } finally {
            TimeZone.setDefault(old);
        }
    }

    @Test
    public void immediateWakesKeepTheirCodesAndWaitAtLeast500ms() {
        long t0 = System.currentTimeMillis();
        // A zero delay is raised to 500 ms; the last argument picks the code, 0 giving 35803 and 1
        // giving 35804.
        PagerWatchdog.scheduleImmediateWake(app, 0, 0);
        PagerWatchdog.scheduleImmediateWake(app, 15000, 1);
        long t1 = System.currentTimeMillis();
        assertEquals(Set.of(35803, 35804), alarms(app).keySet());
        assertAlarm(alarms(app).get(35803), "IMMEDIATE_WAKE", t0 + 500, t1 + 500);
        assertAlarm(alarms(app).get(35804), "IMMEDIATE_WAKE", t0 + 15000, t1 + 15000);
        // Nothing is scheduled while background polling is off.
        PagerWatchdog.scheduleWatchdog(app);
        // Polling was never switched on in this test, so the count stays at the two wakes.
        assertEquals(2, alarms(app).size());
    }

    @Test
    @Config(shadows = RefusingAlarmClock.class)
    public void refusedAlarmClockFallsBackToSetAndAllowWhileIdle() {
        polling(app, true);
        PagerWatchdog.scheduleWatchdog(app);
        PagerWatchdog.scheduleImmediateWake(app, 2500, 0);
        // Seven watchdog alarms plus one wake; with alarm clocks refused each is posted as an
        // allow-while-idle alarm without alarm-clock info.
        assertEquals(8, alarms(app).size());
        for (ScheduledAlarm a : alarms(app).values()) {
            assertTrue(a.getAlarmClockInfo() == null && a.isAllowWhileIdle());
        }
    }

    @Test
    public void cancelRemovesExactlyTheNamedAlarms() {
        polling(app, true);
        PagerWatchdog.scheduleWatchdog(app);
        PagerWatchdog.scheduleImmediateWake(app, 2500, 0);
        // The cascade cancel removes only the five cascade codes; midnight, morning and the
        // immediate wake stay.
        PagerWatchdog.cancelWatchdogCascade(app);
        assertEquals(Set.of(35802, 35803, 35809), alarms(app).keySet());
        // A PendingIntent matches only with the same request code and action: 35809 paired with
        // MIDNIGHT_TICK matches nothing and stays, while 35802 with that action is removed.
        PagerWatchdog.cancelWatchdog(35809, app, "com.example.pager.MIDNIGHT_TICK");
        PagerWatchdog.cancelWatchdog(35802, app, "com.example.pager.MIDNIGHT_TICK");
        assertEquals(Set.of(35803, 35809), alarms(app).keySet());
    }

    @Test
    public void ensureForegroundServiceStartsOnlyWhenNeeded() {
        // With polling off the call returns false and starts no service.
        assertFalse(PagerWatchdog.ensureForegroundService(app, true));
        assertNull(shadowOf(app).getNextStartedService());
        polling(app, true);
        // With polling on and the service not running it starts the service and stores the restart
        // action in flutter_foreground_task's status preferences.
        assertTrue(PagerWatchdog.ensureForegroundService(app, false));
        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals("com.prireren.flutter_foreground_task.action.restart", app.getSharedPreferences(
                "com.prireren.flutter_foreground_task.prefs.FOREGROUND_SERVICE_STATUS", 0).getString("foregroundServiceAction", null));
        running(app);
        // Once the service is listed as running it still returns true but starts nothing more.
        assertTrue(PagerWatchdog.ensureForegroundService(app, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsScreensOpenAndBatteryFallsBackToAppDetails() {
        assertTrue(PagerWatchdog.openBatteryOptimizationSettings(app));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(PagerWatchdog.openAppDetails(app));
        Intent details = shadowOf(app).getNextStartedActivity();
        // Action, package URI and FLAG_ACTIVITY_NEW_TASK are joined into one string so a single
        // comparison checks all three.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.example.pager " + Intent.FLAG_ACTIVITY_NEW_TASK,
                details.getAction() + " " + details.getData() + " " + details.getFlags());
        // No battery screen: the details screen is the fallback.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves fails; only the
        // details intent resolves here, so the battery screen cannot open and the details screen
        // opens in its place while the method still returns true.
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, screen);
        assertTrue(PagerWatchdog.openBatteryOptimizationSettings(app));
        assertEquals(details.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }
}
