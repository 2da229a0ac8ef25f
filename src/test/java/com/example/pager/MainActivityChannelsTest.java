/*
 * Robolectric tests that drive MainActivity's Flutter method channels the way the Dart side would,
 * through Reply, and check the Android effects: copied sound files, media players, notifications,
 * started activities and services, alarms and settings screens. Before each test, launch sets up a
 * resumed activity, takes the messenger of its Flutter engine and grants POST_NOTIFICATIONS. The
 * two content providers and the display-name cursor serve the documents a picker returns, and
 * pickAndReturn plays the picker by answering the ACTION_OPEN_DOCUMENT intent the activity
 * launches.
 */
package com.example.pager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import app.alert.SoundPlayer;
import app.dispatch.MultiHandler;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import media.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can hand the activity new intents and tear it down.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger messenger;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getBinaryMessenger();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    private Reply call(String channel, String method, Object... arguments) {
        // Channel names are given without their prefix: "sound" becomes com.example.pager/sound.
        return Reply.call(messenger, "com.example.pager/" + channel, method, arguments);
    }

    private Intent nextActivity() {
        // Takes the next entry off the application's queue of started activities, so successive
        // calls see successive launches.
        return shadowOf(app).getNextStartedActivity();
    }

    private static BaseCursor displayName(String name) {
        // One column, _display_name (OpenableColumns.DISPLAY_NAME), at index 0, and -1 for any
        // other. moveToFirst reports a row, getString returns name for any index, and close does
        // nothing, so the code under test may close it.
        return new BaseCursor() {
            @Override
            public int getColumnIndex(String column) {
                return "_display_name".equals(column) ? 0 : -1;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return name;
            }

            @Override
            public void close() {
            }
        };
    }

    /** A document provider: serves a file the test wrote in the cache dir through a ParcelFileDescriptor, and only its type. */
    public static class TypedProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No cursor means no display name, so the code under test has only getType to go on.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Serves a display name and no type. */
    public static class NamedProvider extends TypedProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The upper-case extension is expected back as .mp3, so the file extension comes from
            // the name in lower case.
            return displayName("Gong Signal.MP3");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private Reply pickAndReturn(int prio, int resultCode, Intent data) {
        Reply reply = call("sound", "pick", "prio", prio);
        // pick does not answer at once but starts this picker for a result. The Reply returned is
        // the object the handler fills in when receiveResult hands resultCode and data back to the
        // activity.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        shadowOf(activity).receiveResult(picker, resultCode, data);
        return reply;
    }

    @Test
    public void pickCopiesTheChosenSoundForItsPriority() throws IOException {
        File dir = new File(app.getFilesDir(), "alarm_sounds");
        dir.mkdirs();
        // prio_1.wav must be replaced by the new pick. prio_10.mp3 shares the prefix prio_1 and
        // must survive.
        File old = new File(dir, "prio_1.wav");
        File other = new File(dir, "prio_10.mp3");
        Files.write(old.toPath(), new byte[] {1});
        Files.write(other.toPath(), new byte[] {1});
        // Zeros for the first 10,000 bytes and 7 for the rest, so a copy that stops early or
        // repeats its first block fails the byte comparison.
        byte[] sound = new byte[20_000];
        Arrays.fill(sound, 10_000, 20_000, (byte) 7);
        Files.write(new File(app.getCacheDir(), "1").toPath(), sound);
        Files.write(new File(app.getCacheDir(), "2").toPath(), new byte[] {1});
        Robolectric.setupContentProvider(NamedProvider.class, "picked");
        Uri uri = Uri.parse("content://picked/1");

        Reply reply = pickAndReturn(1, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(new File(dir, "prio_1.mp3").getAbsolutePath(), reply.value);
        assertArrayEquals(sound, Files.readAllBytes(new File(dir, "prio_1.mp3").toPath()));
        // Only the old file for priority 1 is deleted, not every name starting with prio_1.
        assertFalse(old.exists());
        assertTrue(other.exists());

        // No display name: the extension comes from the MIME type.
        Uri second = Uri.parse("content://typed/2");
        Robolectric.setupContentProvider(TypedProvider.class, "typed");
        assertEquals(new File(dir, "prio_2.mp3").getAbsolutePath(), pickAndReturn(2, Activity.RESULT_OK, new Intent().setData(second)).value);

        // Cancelled, no Uri, or a failed copy: null, and no partial file stays.
        Reply cancelled = pickAndReturn(3, Activity.RESULT_CANCELED, null);
        // A cancelled pick still answers the call, with null.
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
        assertNull(pickAndReturn(3, Activity.RESULT_OK, new Intent()).value);
        Uri broken = Uri.parse("content://picked/3");
        // The resolver returns a stream whose first read throws IOException("gone") for this Uri.
        shadowOf(app.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        });
        assertNull(pickAndReturn(3, Activity.RESULT_OK, new Intent().setData(broken)).value);
        // The failed copy leaves no file behind for priority 3.
        assertFalse(new File(dir, "prio_3.mp3").exists());

        Reply noPicker = new Reply();
        // A MultiHandler built directly, with a PlaybackController whose second argument is null,
        // answers pick with the NO_ACTIVITY error instead of launching a picker.
        new MultiHandler(19, new PlaybackController(app, null)).onMethodCall(new MethodCall("pick", null), noPicker);
        assertEquals("NO_ACTIVITY", noPicker.errorCode);
    }

    @Test
    public void playRepeatsTheSoundAtFullVolumeAndStopEndsIt() throws IOException {
        File tone = new File(app.getFilesDir(), "tone.wav");
        Files.write(tone.toPath(), new byte[] {1});
        // MediaInfo(100, 0) gives the tone a 100 ms duration and no preparation delay, so three
        // plays end well within the 2 s the looper is advanced below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(tone)), new ShadowMediaPlayer.MediaInfo(100, 0));
        int[] players = {0};
        // Counts every MediaPlayer created, whatever the source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        AudioManager audio = app.getSystemService(AudioManager.class);

        // play answers null at once and raises STREAM_MUSIC to its maximum because maxVolume is
        // true.
        Reply play = call("sound", "play", "sound", "file://" + tone.getAbsolutePath(), "repeats", 3, "maxVolume", true);
        assertTrue(play.answered && play.value == null);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Three repeats create three players, and after the last one ends currentPlayer is
        // cleared.
        assertEquals(3, players[0]);
        assertNull(PlaybackController.currentPlayer);

        call("sound", "play", "sound", tone.getAbsolutePath(), "repeats", 0);
        assertTrue(PlaybackController.currentPlayer.isPlaying());
        assertTrue(call("sound", "stop").answered);
        assertNull(PlaybackController.currentPlayer);
        // A blank sound creates no player: the count stays at 4, three from the first play plus
        // one.
        call("sound", "play", "sound", " ");
        assertEquals(4, players[0]);
    }

    @Test
    public void titleNamesTheSound() throws IOException {
        File tone = new File(app.getFilesDir(), "mine.wav");
        Files.write(tone.toPath(), new byte[] {1});
        Uri content = Uri.parse("content://tones/5");
        shadowOf(activity.getContentResolver()).setCursor(content, displayName("Sirene"));
        // An empty value, an asset path with and without a file name, an existing file and content
        // Uris with and without a display name each get their own text. A missing file still gives
        // its last segment, and " /" has no name segment, so it falls back to "Audiodatei". The
        // case text serves as the assertion message.
        String[][] cases = {{"", "Nicht ausgewählt"}, {"asset:sounds/gong.mp3", "gong.mp3 (Standard)"}, {"asset:sounds/", "Standardton"},
                {tone.getAbsolutePath(), "mine.wav"}, {content.toString(), "Sirene"}, {"content://other/1", "Audiodatei"},
                {"/gone/old.mp3", "old.mp3"}, {" /", "Audiodatei"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], call("sound", "title", "sound", c[0]).value);
        }
    }

    @Test
    public void foregroundAlertAndNotificationChannels() {
        // bringToForeground starts MainActivity again with bring_to_foreground set.
        assertTrue(call("foreground", "bringToForeground").answered);
        Intent front = nextActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(front.getBooleanExtra("bring_to_foreground", false));

        assertEquals(Boolean.TRUE, call("alert", "dispatchBackgroundAlert").value);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("pager_quiet_v11", shadowOf(nm).getNotification(1).getChannelId());
        assertEquals(Boolean.FALSE, call("alert", "canDrawOverlays").value);
        assertTrue(call("alert", "canUseFullScreenIntent").value instanceof Boolean);
        call("alert", "openOverlaySettings");
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", nextActivity().getAction());
        // openFullScreenIntentSettings is called after the activity is destroyed and still starts
        // a screen for package:com.example.pager.
        controller.pause().stop().destroy();
        call("alert", "openFullScreenIntentSettings");
        assertEquals("package:com.example.pager", nextActivity().getDataString());

        // Negative ids are posted as positive ones: -5 becomes 2147483643 (2^31 - 5) and -2 below
        // becomes 2147483646 (2^31 - 2). Prio 3 goes to pager_messages_v11, whereas the background
        // alert above went to pager_quiet_v11.
        assertNull(call("notifications", "showMessage", "title", "T", "id", -5, "prio", 3).value);
        assertEquals("pager_messages_v11", shadowOf(nm).getNotification(2147483643).getChannelId());
        assertTrue(call("notifications", "preparePrio1Alert").answered);
        call("notifications", "showPrio1", "id", -2);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PagerAlertService.class.getName(), service.getComponent().getClassName());
        assertEquals(2147483646, service.getIntExtra("notification_id", 0));
        // Any method a channel does not know answers notImplemented.
        assertTrue(call("notifications", "other").notImplemented);
    }

    @Test
    public void autostartHintFirstMatchingMakerWins() {
        // Rows are manufacturer, brand and the expected hint prefix. Row one, manufacturer samsung
        // with brand Redmi, expects the Xiaomi hint, so the brand counts and that check runs
        // before Samsung's. "asus" matching ASUS shows case is ignored, and null fields get the
        // generic hint.
        String[][] devices = {{"samsung", "Redmi", "Xiaomi/MIUI"}, {"HONOR", "x", "Huawei/Honor"}, {"x", "realme", "OPPO/Realme"},
                {"x", "iQOO", "Vivo/iQOO"}, {"Samsung", "x", "Samsung:"}, {"x", "OnePlus", "OnePlus:"}, {"Meizu", "x", "Meizu:"},
                {"asus", "x", "ASUS:"}, {null, null, "Autostart/Hintergrund"}};
        for (String[] d : devices) {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", d[0]);
            ReflectionHelpers.setStaticField(Build.class, "BRAND", d[1]);
            assertTrue(d[2], ((String) call("persistence", "getAutostartHint").value).startsWith(d[2]));
        }
        // The loop leaves both Build fields null, and both calls answer "" for them.
        assertEquals("", call("persistence", "getManufacturer").value);
        assertEquals("", call("persistence", "getBrand").value);
    }

    @Test
    public void persistenceChannelChecksAndSettingsScreens() {
        // flutter.background_polling_active is not set yet and no service is listed as running, so
        // both answer false.
        assertEquals(Boolean.FALSE, call("persistence", "ensureServiceIfDesired").value);
        assertEquals(Boolean.FALSE, call("persistence", "isServiceRunning").value);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // A running service is recognised by the foreground task service's class name.
        running.service = new ComponentName(app, "com.prireren.flutter_foreground_task.service.ForegroundService");
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        assertEquals(Boolean.TRUE, call("persistence", "isServiceRunning").value);

        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.background_polling_active", true).commit();
        // With polling active, scheduleWatchdog arms the seven watchdog alarms and cancelWatchdog
        // removes all of them.
        assertEquals(Boolean.TRUE, call("persistence", "scheduleWatchdog").value);
        assertEquals(7, shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(Boolean.TRUE, call("persistence", "cancelWatchdog").value);
        assertEquals(0, shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(Boolean.FALSE, call("persistence", "canScheduleExactAlarms").value);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(Boolean.TRUE, call("persistence", "isIgnoringBatteryOptimizations").value);

        // Each row is a method and the settings action it must start; every call answers true.
        // openAutostartSettings lands on the app details screen when no maker screen is present.
        String[][] screens = {{"requestIgnoreBatteryOptimization", "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"},
                {"openBatteryOptimizationSettings", "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"},
                {"openNotificationSettings", "android.settings.APP_NOTIFICATION_SETTINGS"},
                {"openAppDetails", "android.settings.APPLICATION_DETAILS_SETTINGS"},
                {"openExactAlarmSettings", "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"},
                {"openAutostartSettings", "android.settings.APPLICATION_DETAILS_SETTINGS"}};
        for (String[] s : screens) {
            assertEquals(s[0], Boolean.TRUE, call("persistence", s[0]).value);
            assertEquals(s[0], s[1], nextActivity().getAction());
        }

        // An installed maker screen that resolves is opened instead of the app details.
        ComponentName asus = new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = asus.getPackageName();
        // Installing the package and adding the activity lets the package manager resolve that
        // component.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(asus);
        call("persistence", "openAutostartSettings");
        assertEquals(asus, nextActivity().getComponent());
        assertTrue(call("persistence", "unknown").notImplemented);
    }

    @Test
    public void launchIntentsActOnceAndBindersFollowTheActivity() {
        // The binders point at the activity while it lives and are cleared on destroy, as the end
        // of this test checks.
        assertSame(activity, activity.primaryBinder.activity);
        assertSame(activity, activity.secondaryBinder.activity);

        Intent intent = new Intent(app, MainActivity.class).putExtra("bring_to_foreground", true)
                .putExtra("test_alert", true).putExtra("test_alert_prio", 9).putExtra("launch_prio1_alert", true);
        controller.newIntent(intent);
        // The latest wake lock exists but is no longer held once newIntent returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A test_alert_prio of 9 comes out as priority 4, with id 50004 and "Prio 4" in the title.
        // The prio 3 alert below gets id 50003 and a title ending in "Low".
        assertEquals("Emulator-Test Prio 4  Quiet", shadowOf(nm).getNotification(50004).extras.getCharSequence("android.title").toString());
        assertEquals(Prio1AlertActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The one-shot extras are removed from the activity's intent, so reading it again does not
        // raise the alerts a second time.
        assertFalse(activity.getIntent().hasExtra("test_alert") || activity.getIntent().hasExtra("launch_prio1_alert"));

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("test_prio1_alert", true));
        // test_prio1_alert starts PagerAlertService and hands SoundPlayer.primary a payload titled
        // Emulator-Test.
        assertEquals(PagerAlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Emulator-Test", SoundPlayer.primary.getLastPayload().alertTitle);
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("test_alert", true).putExtra("test_alert_prio", 3));
        assertTrue(shadowOf(nm).getNotification(50003).extras.getCharSequence("android.title").toString().endsWith("Low"));

        controller.pause().stop().destroy();
        assertNull(activity.primaryBinder.activity);
        assertNull(activity.secondaryBinder.activity);
    }
}
