/*
 * Robolectric tests of the pager's alert paths, driven through the Flutter method channels of a
 * launched MainActivity. Priority 1 starts a foreground service with looping alarm sound,
 * vibration, a wake lock, an exact alarm and an overlay or activity. Priorities 2 to 4 post
 * notifications on versioned channels, and older channel versions are deleted. setUp clears static
 * alert state and relaunches the activity, so each test starts from a fresh messenger.
 */
package com.example.pager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.text.Spanned;
import android.text.style.StyleSpan;
import app.alert.*;
import io.flutter.plugin.common.BinaryMessenger;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Prefix shared by the broadcast and service actions.
     */
    static final String P = "com.example.pager.";
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
    BinaryMessenger m;

    @Before
    public void setUp() {
        // Static fields survive between tests in one JVM, so they are cleared before each test.
        SoundPlayer.lastPayload = null;
        AlertOverlay.overlayView = null;
        // Lets the shadow MediaPlayer accept any data source with a 1000 ms duration and no
        // preparation delay, so sounds can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Launching MainActivity creates the Flutter engine whose messenger carries every channel
        // call.
        m = start(new Intent()).getFlutterEngine().getBinaryMessenger();
    }

    MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
    }

    Reply call(String channel, String method, Object... args) {
        return Reply.call(m, "com.example.pager/" + channel, method, args);
    }

    /**
     * Pops the next started activity; each call consumes one, so null means nothing further was
     * started.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Advances the main looper clock, which drives scheduled vibration pulses and delayed cleanup.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Checks the current sound by its resource URI, built from the raw resource ID, and by its
     * looping flag.
     */
    void playing(int raw, boolean loop) {
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.example.pager/" + raw)), shadowOf(SoundPlayer.player).getDataSource());
        assertEquals(loop, SoundPlayer.player.isLooping());
    }

    static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void prio1StartsServiceAndShowsOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        call("notifications", "showPrio1", "title", "Brand", "body", "Halle 3", "prioLabel", "P1", "id", -7);
        // A negative id is mapped to id + 2^31: -7 becomes 2147483648 - 7 = 2147483641.
        assertEquals(new Payload("Brand", "Halle 3", 2147483641, "Brand", "P1"), SoundPlayer.primary.getLastPayload());
        assertNotNull(AlertOverlay.overlayView);
        Intent si = shadowOf(app).getNextStartedService();
        // The older channel version is created before the service starts, so the test can check
        // that the service deletes it.
        nm.createNotificationChannel(new NotificationChannel("pager_prio1_alarm_v20", "old", 4));
        PagerAlertService s = Robolectric.buildService(PagerAlertService.class, si).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("1199 pager_prio1_service_v21", shadowOf(s).getLastForegroundNotificationId() + " " + n.getChannelId());
        assertNull(nm.getNotificationChannel("pager_prio1_alarm_v20"));
        Spanned t = (Spanned) n.extras.getCharSequence(Notification.EXTRA_TITLE);
        // The title is "Brand  P1", and its bold span ends at 5, covering "Brand" only.
        assertEquals("Brand  P1 5", t + " " + t.getSpanEnd(t.getSpans(0, 1, StyleSpan.class)[0]));
        playing(R.raw.alarm_short, true);
        AudioManager am = app.getSystemService(AudioManager.class);
        // The alarm stream is raised to its maximum volume.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM));
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld() && shadowOf(wl).getTag().endsWith("Prio1AlertWakeLock"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(P + "PRIO1_ALARM_FIRE", shadowOf(alarm.operation).getSavedIntent().getAction());
        // vibration pulses (300 ms each) at 0 and 400 ms
        assertTrue(vibrator.isVibrating());
        // At 350 ms the first 300 ms pulse has ended; by 400 ms the second one has started.
        idle(350);
        assertFalse(vibrator.isVibrating());
        idle(50);
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void prio1ShowsActivityWithoutOverlayPermissionAndFallbackWhenLocked() {
        // Without overlay permission the call returns true and starts exactly one activity
        // carrying the title, body and id extras.
        assertEquals(true, call("alert", "bringPrio1ToForeground", "title", "T", "body", "B", "id", 9).value);
        Intent a = started();
        assertEquals("T B 9", a.getStringExtra("title") + " " + a.getStringExtra("body") + " " + a.getIntExtra("notification_id", 0));
        assertNull(started());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        // With overlay permission but a locked device the overlay is skipped, and two activities
        // are started: Prio1AlertActivity first, then one carrying the body.
        call("alert", "bringPrio1ToForeground", "title", "T", "body", "B", "id", 9);
        assertNull(AlertOverlay.overlayView);
        assertEquals(Prio1AlertActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("B", started().getStringExtra("body"));
    }

    @Test
    public void receiverShowsCurrentAlertForItsFourActionsOnly() {
        for (String action : new String[] {"LAUNCH_PRIO1_ALERT", "PRIO1_ALARM_FIRE", "BRING_PRIO1_ALERT", "PRIO1_ALARM_CLOCK"}) {
            app.sendBroadcast(new Intent(P + action));
            // Broadcasts are delivered when the main looper runs, so idling is needed before
            // checking the started activity.
            idle(0);
            assertEquals(action, "Pager", started().getStringExtra("title"));
        }
        new PagerAlertReceiver().onReceive(app, new Intent(P + "OTHER"));
        // An unknown action and a null intent both start nothing.
        new PagerAlertReceiver().onReceive(app, null);
        assertNull(started());
    }

    @Test
    public void stopActionEndsTheAlert() {
        ShadowSettings.setCanDrawOverlays(true);
        call("notifications", "showPrio1", "id", 77);
        // A notification posted under the alert's id shows that stopping cancels it.
        nm.notify(77, new Notification());
        Intent si = shadowOf(app).getNextStartedService();
        PagerAlertService s = Robolectric.buildService(PagerAlertService.class, si).create().get();
        assertEquals(Service.START_STICKY, s.onStartCommand(si, 0, 1));
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        idle(350);
        // The stop action returns START_NOT_STICKY; the 100 ms idle lets its delayed cleanup run.
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(new Intent(P + "PRIO1_ALERT_STOP"), 0, 2));
        idle(100);
        assertFalse(vibrator.isVibrating());
        assertNull(AlertOverlay.overlayView);
        assertNull(SoundPlayer.player);
        assertFalse(wl.isHeld());
        // All notifications are gone and the service stopped itself.
        assertEquals(0, shadowOf(nm).size());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void prio2MessageIsPostedWithSound() {
        nm.createNotificationChannel(new NotificationChannel("pager_messages_v6", "old", 4));
        call("notifications", "showMessage", "title", "Alarm", "prioLabel", "P2", "body", "Text", "prio", 2, "id", -5);
        Notification n = shadowOf(nm).getNotification(2147483643);
        // The id -5 becomes 2147483643, which is also the content intent's request code; priority
        // 1 with category msg.
        assertEquals("pager_messages_v11 Alarm  P2 1 msg 2147483643",
                n.getChannelId() + " " + title(n) + " " + n.priority + " " + n.category + " " + shadowOf(n.contentIntent).getRequestCode());
        // Version 6 of the channel is removed in favour of version 11.
        assertNull(nm.getNotificationChannel("pager_messages_v6"));
        assertTrue(nm.getNotificationChannel("pager_messages_v11").shouldVibrate());
        playing(R.raw.pager_classic, false);
    }

    @Test
    public void prio3And4TestAlertAndBlockedPosts() {
        call("notifications", "showMessage", "prio", 3, "id", 3);
        playing(R.raw.pager_digital, false);
        // Stops the priority 3 sound so the later null-player check refers only to the priority 4
        // alert.
        SoundPlayer.primary.stop();
        call("alert", "dispatchBackgroundAlert", "body", "leise", "id", -4);
        Notification n = shadowOf(nm).getNotification(2147483644);
        // prio 4: quiet channel without vibration, low priority, silent (androidx's "silent" group)
        assertEquals("pager_quiet_v11 -1 status silent 2147483644",
                n.getChannelId() + " " + n.priority + " " + n.category + " " + n.getGroup() + " " + shadowOf(n.contentIntent).getRequestCode());
        assertFalse(nm.getNotificationChannel("pager_quiet_v11").shouldVibrate());
        assertNull(SoundPlayer.player);
        start(new Intent().putExtra("test_alert", true).putExtra("test_alert_prio", 3));
        // MainActivity's test_alert extras post a test notification with id 50003.
        assertEquals("Emulator-Test Prio 3  Low", title(shadowOf(nm).getNotification(50003)));
        shadowOf(nm).setNotificationsEnabled(false);
        call("notifications", "showMessage", "id", 5);
        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        call("notifications", "showMessage", "id", 6);
        // The three posted notifications are priority 3, priority 4 and the test alert; with
        // notifications disabled or permission denied, nothing is posted.
        assertEquals(3, shadowOf(nm).size());
    }
}
