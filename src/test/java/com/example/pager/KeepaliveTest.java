/*
 * Robolectric tests for the pager's keepalive paths: app start, the watchdog alarm and receiver,
 * FCM delivery, the foreground service's Flutter engine and the notification permission activity.
 * Each test sets state through the PagerWatchdogTest helpers polling, running and alarms. It then
 * drives one entry point and checks three things: the keepalive stamp, the alarms keyed by request
 * code, and the services the application shadow saw stopped or started. Those service checks take
 * entries off the shadow's queues, so a check consumes what it reads.
 */
package com.example.pager;

import static app.alert.PagerWatchdogTest.alarms;
import static app.alert.PagerWatchdogTest.polling;
import static app.alert.PagerWatchdogTest.running;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import app.alert.PagerWatchdog;

import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.prireren.flutter_foreground_task.activity.PermissionRequestActivity;
import com.prireren.flutter_foreground_task.service.ForegroundService;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeepaliveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both files are opened in mode 0 (MODE_PRIVATE); flutter is the file Flutter's
     * shared_preferences plugin uses, whose keys carry the flutter. prefix.
     */
    private final SharedPreferences keepalive = app.getSharedPreferences("PagerPersistence", 0);
    private final SharedPreferences flutter = app.getSharedPreferences("FlutterSharedPreferences", 0);

    private void stampMinutesAgo(long minutes) {
        // commit() stores synchronously, so the stamp is in place before the code under test reads
        // it; 16 minutes gives now minus 960,000 ms.
        keepalive.edit().putLong("pager_last_keepalive_ms", System.currentTimeMillis() - minutes * 60000).commit();
    }

    private long stamp() {
        // Returns 0 when no stamp is stored, which fails every check of the form stamp() >= t0.
        return keepalive.getLong("pager_last_keepalive_ms", 0);
    }

    /** The foreground service was stopped and started again. */
    private boolean restarted() {
        // Both queues lose one entry on every call, because the stop is read into a variable
        // before the && and the start is read first inside it.
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        return shadowOf(app).getNextStartedService() != null && stopped;
    }

    /** The alarm was set for delay ms after a moment between t0 and now. */
    private boolean dueIn(int code, long t0, long delay) {
        // Subtracting the delay gives the moment the alarm was set: a delay of 2500 and a trigger
        // at t0 + 2503 give t0 + 3, inside the window.
        long t = alarms(app).get(code).triggerAtTime - delay;
        return t >= t0 && t <= System.currentTimeMillis();
    }

    private void broadcast(String action) {
        // setPackage limits delivery to this app's receivers, and idling the main looper runs them
        // before the caller asserts.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As FCM's receiver hands it on: FCM starts the MESSAGING_EVENT service, which handles it on its worker thread. */
    private void deliver(Intent intent) throws InterruptedException {
        // process queues a start of the messaging service; building the service from that same
        // queued intent gives it the delivered action and extras.
        new FcmBroadcastProcessor(app).process(intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        PagerFirebaseMessagingService service = Robolectric.buildService(PagerFirebaseMessagingService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Waits at most 500 × 10 ms = 5 s for the service to stop itself once its queued work is
        // done; if it never does, the loop just ends and the assertions run anyway.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void appStartInstallsListenerOnceSchedulesEnsuresAndStamps() {
        polling(app, true);
        running(app);
        // -1 means no stamp at all, so the preferences are cleared instead. A missing stamp and
        // one 16 minutes old expect a stop and a start of the foreground service, and one 14
        // minutes old expects neither. Every run must leave a stamp no older than its own start.
        for (long minutesAgo : new long[] {-1, 16, 14}) {
            if (minutesAgo < 0) keepalive.edit().clear().commit(); else stampMinutesAgo(minutesAgo);
            long t0 = System.currentTimeMillis();
            app.onCreate();
            assertEquals(minutesAgo != 14, restarted());
            assertTrue(stamp() >= t0);
        }
        // Three onCreate calls still leave a single lifecycle listener, and seven alarms are
        // scheduled.
        assertEquals(1, ForegroundService.taskLifecycleListener.listeners.size());
        assertEquals(7, alarms(app).size());
        // A failing step is only logged.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(new ActivityManager.RunningServiceInfo()));
        app.onCreate();
    }

    @Test
    public void watchdogTickFromItsAlarmStampsAndReschedules() {
        polling(app, true);
        running(app);
        // Starting from the scheduled watchdog, firing the alarm with code 35801 with a
        // 5-minute-old stamp must refresh the stamp without a restart, and seven alarms are still
        // scheduled afterwards.
        PagerWatchdog.scheduleWatchdog(app);
        stampMinutesAgo(5);
        long t0 = System.currentTimeMillis();
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarms(app).get(35801));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stamp() >= t0);
        assertFalse(restarted());
        assertEquals(7, alarms(app).size());
    }

    @Test
    public void receiverForcesRestartOnCrossingOrStaleAndCancelsWhenPollingOff() {
        polling(app, true);
        running(app);
        stampMinutesAgo(5);
        // Called directly with an unrelated action, the receiver leaves the 5-minute-old stamp as
        // it was and schedules nothing.
        new PagerWatchdogReceiver().onReceive(app, new Intent("com.example.pager.OTHER"));
        assertTrue(stamp() < System.currentTimeMillis() - 60000 && alarms(app).isEmpty());
        // Power connected with a fresh stamp causes no restart, boot completed restarts despite
        // the fresh stamp, and a tick with a 21-minute-old stamp restarts.
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertFalse(restarted());
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(restarted());
        stampMinutesAgo(21);
        broadcast("com.example.pager.WATCHDOG_TICK");
        assertTrue(restarted());

        // With polling switched off, the tick leaves only the immediate wake set just before (code
        // 35803) and starts no service.
        PagerWatchdog.scheduleImmediateWake(app, 2500, 0);
        polling(app, false);
        broadcast("com.example.pager.WATCHDOG_TICK");
        assertEquals(Set.of(35803), alarms(app).keySet());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fcmMessageWakesAppAndNewTokenIsStored() throws Exception {
        long t0 = System.currentTimeMillis();
        // A wake message sets the three flutter keys and starts the foreground service. It
        // schedules nine alarms, among them 35803 due 2500 ms and 35804 due 15000 ms after
        // delivery.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("kind", "wake"));
        assertTrue(flutter.getBoolean("flutter.fcm_wake_pending", false) && flutter.getLong("flutter.fcm_wake_at", 0) >= t0
                && flutter.getBoolean("flutter.background_polling_active", false));
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Set.of(35801, 35802, 35803, 35804, 35809, 35811, 35821, 35831, 35841), alarms(app).keySet());
        assertTrue(dueIn(35803, t0, 2500) && dueIn(35804, t0, 15000));
        // The token from a NEW_TOKEN intent is kept under flutter.pending_fcm_token.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
        assertEquals("tok-1", flutter.getString("flutter.pending_fcm_token", null));
    }

    @Test
    public void fcmMessageOnFailureOrWhileServiceRuns() throws Exception {
        // A failing step leaves a single wake after 1 s.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(new ActivityManager.RunningServiceInfo()));
        long t0 = System.currentTimeMillis();
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        assertEquals(Set.of(35803), alarms(app).keySet());
        assertTrue(dueIn(35803, t0, 1000));
        // Once running marks the service as running, a message starts no service and the full nine
        // alarms are scheduled.
        running(app);
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(9, alarms(app).size());
    }

    @Test
    public void foregroundServiceEngineServesTheNotificationChannel() {
        polling(app, true);
        // ensureForegroundService queues the start intent, and building the service from it runs
        // onStartCommand, which must post a foreground notification.
        PagerWatchdog.ensureForegroundService(app, false);
        ForegroundService service = Robolectric.buildService(ForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The service's background engine, with no activity, answers showMessage. With prio 4 and
        // no id, the message is posted as notification 1 on pager_quiet_v11.
        Reply reply = Reply.call(service.getBackgroundEngine().getBinaryMessenger(),
                "com.example.pager/notifications", "showMessage", "title", "T", "prio", 4);
        assertTrue(reply.answered && reply.errorCode == null && !reply.notImplemented);
        assertEquals("pager_quiet_v11", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).getChannelId());
        // showPrio1 answers without error and starts a service with the PRIO1_ALERT_START action.
        reply = Reply.call(service.getBackgroundEngine().getBinaryMessenger(), "com.example.pager/notifications", "showPrio1");
        assertTrue(reply.answered && reply.errorCode == null);
        assertEquals("com.example.pager.PRIO1_ALERT_START", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void permissionActivityFinishesOrRequestsThenFinishes() {
        int sdk = Build.VERSION.SDK_INT;
        // At SDK 32 the activity finishes during create, since POST_NOTIFICATIONS is a runtime
        // permission only from API 33. The finally puts the real level back for the checks that
        // follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            assertTrue(Robolectric.buildActivity(PermissionRequestActivity.class).create().get().isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        shadowOf(app).grantPermissions(permission);
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class).create().get();
        // With the permission granted, the activity finishes without asking for anything.
        assertTrue(activity.isFinishing() && shadowOf(activity).getLastRequestedPermission() == null);
        // Denied: the activity stays open and requests exactly that permission. A result for
        // request code 99101 with -1 (PERMISSION_DENIED) still finishes it.
        shadowOf(app).denyPermissions(permission);
        activity = Robolectric.buildActivity(PermissionRequestActivity.class).create().get();
        assertFalse(activity.isFinishing());
        assertArrayEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(99101, permission, new int[] {-1});
        assertTrue(activity.isFinishing());
    }
}
