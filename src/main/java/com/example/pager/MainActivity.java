/*
 * Hosts the Flutter UI, connects five method channels to their handlers, and acts on launch
 * intents that carry alert or test flags. onCreate and onNewIntent both pass the intent to
 * handleIntent, which can briefly wake the screen, show the priority-1 alert, or post test alerts
 * and send the task to the back. pick opens the system document picker and stores the priority and
 * the Flutter result. onActivityResult, for the same request code, copies the chosen audio into
 * app storage and answers that stored result with the file path or null. The two holders created
 * in configureFlutterEngine are pointed at this activity on create and resume, and cleared on
 * destroy.
 */
package com.example.pager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import app.alert.ActivityContextHolder;
import app.alert.AlertLauncher;
import app.alert.AlertNotifier;
import app.alert.ContextHolder;
import app.alert.PlaybackUtil;
import app.alert.TorController;
import app.dispatch.MultiHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import kotlin.io.CloseableKt;

import media.FilePicker;
import media.PlaybackController;

import text.StringUtils;

public final class MainActivity extends FlutterActivity implements FilePicker {
    /**
     * Sound slot number set by pick and used to name the copied file; it stays 1 until pick runs.
     */
    public int priority = 1;
    public ActivityContextHolder primaryBinder;
    public ActivityContextHolder secondaryBinder;
    /**
     * Flutter result waiting for the picker; it is set by pick and cleared once onActivityResult
     * takes it.
     */
    public MethodChannel.Result pendingCallback;

    /**
     * Each flag is checked on its own, so one intent can trigger several branches; the launch and
     * test flags are removed so a later call with the same Intent object does not repeat them.
     */
    public final void handleIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("bring_to_foreground", false)) {
            // Briefly wakes the screen when the activity is opened from the alert notification
            PowerManager pm = (PowerManager) getSystemService("power");
            // The lock is released as soon as it is acquired, so the 5000 ms timeout only bounds
            // the hold if the release below is not reached.
            PowerManager.WakeLock wl = pm.newWakeLock(805306378, "Pager:NotifyWakeLock");
            wl.acquire(5000L);
            if (wl.isHeld()) wl.release();
        }
        if (intent != null && intent.getBooleanExtra("launch_prio1_alert", false)) {
            intent.removeExtra("launch_prio1_alert");
            AlertLauncher.showAlertInActivity(this);
        }
        if (intent != null && intent.getBooleanExtra("test_prio1_alert", false)) {
            intent.removeExtra("test_prio1_alert");
            AlertLauncher.showAlert(this, "Emulator-Test", "Prio-1 Hintergrundtest – Overlay, Ton, leise Notification", "Emulator-Test", "High", "", 424242);
            moveTaskToBack(true);
        }
        if (intent != null && intent.getBooleanExtra("test_alert", false)) {
            intent.removeExtra("test_alert");
            // Clamps the priority to 2..4, so 7 becomes 4, and 0 or a missing extra becomes 2.
            int prio = Math.max(2, Math.min(intent.getIntExtra("test_alert_prio", 2), 4));
            intent.removeExtra("test_alert_prio");
            // 2 maps to Normal, 3 to Low and 4 to Quiet.
            String label = prio != 2 ? prio != 3 ? "Quiet" : "Low" : "Normal";
            // The id is 50000 plus the priority (50002..50004), so a repeated test of one priority
            // reuses its id.
            AlertNotifier.postAlertNotification(this, "Emulator-Test Prio " + prio, label, "Test: nur Benachrichtigung, App bleibt im Hintergrund", prio, "", 50000 + prio);
            moveTaskToBack(true);
        }
    }

    @Override // android.app.Activity
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9912 is the request code that pick uses, so only picker results are handled here.
        if (requestCode == 9912) {
            MethodChannel.Result cb = this.pendingCallback;
            // Clearing the field before answering means each stored result is answered at most
            // once.
            this.pendingCallback = null;
            if (cb != null) {
                if (resultCode != RESULT_OK) {
                    cb.success(null);
                    return;
                }
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    cb.success(null);
                    return;
                }
                try {
                    // Providers that do not offer a persistable grant throw here; the error is
                    // ignored because the file is copied right away.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {
                }
                Context context = getApplicationContext();
                int prio = this.priority;
                InputStream inputStream;
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    // The checked exception leaves onActivityResult unchanged by way of rethrow.
                    throw rethrow(e);
                }
                String result = null;
                if (inputStream != null) {
                    // The picked sound is copied to alarm_sounds/prio_<n>[.ext], replacing any earlier one
                    File dir = new File(context.getFilesDir(), "alarm_sounds");
                    dir.mkdirs();
                    String prefix = "prio_" + prio;
                    // Old files for this slot are deleted first; a slot matches prio_<n> exactly
                    // or prio_<n>. plus anything, so prio_2 and prio_2.mp3 go but prio_20.mp3
                    // stays.
                    File[] listFiles = dir.listFiles();
                    if (listFiles != null) {
                        ArrayList<File> arrayList = new ArrayList<>();
                        for (File file : listFiles) {
                            String name = file.getName();
                            if (name.startsWith(prefix + ".") || Objects.equals(file.getName(), prefix)) {
                                arrayList.add(file);
                            }
                        }
                        Iterator<File> it = arrayList.iterator();
                        while (it.hasNext()) {
                            it.next().delete();
                        }
                    }
                    String displayName = null;
                    // Reads the display name from the first row of the provider's metadata, if
                    // that column exists.
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndex("_display_name");
                            if (columnIndex >= 0 && cursor.moveToFirst()) {
                                displayName = cursor.getString(columnIndex);
                            }
                        } catch (Throwable th) {
                            // Closes the cursor with the failure attached, then rethrows.
                            CloseableKt.closeFinally(cursor, th);
                            throw th;
                        }
                        cursor.close();
                    }
                    // Takes the text after the last dot in lower case, so Alarm.MP3 gives mp3; a
                    // name without a dot gives an empty string.
                    String ext = displayName != null ? StringUtils.substringAfterLast(displayName, '.', "").toLowerCase(Locale.ROOT) : null;
                    if (ext == null || ext.length() <= 0) {
                        // With no usable extension from the name, the MIME type reported for the
                        // URI is mapped to an extension instead.
                        String mime = context.getContentResolver().getType(uri);
                        ext = (mime == null || StringUtils.isBlank(mime)) ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                        if (ext == null || ext.length() <= 0) {
                            ext = null;
                        }
                    }
                    // Without any extension the file is named just prio_<n>.
                    File target = new File(dir, (ext == null || ext.length() == 0) ? prefix : prefix + "." + ext);
                    try {
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(target);
                            try {
                                byte[] buffer = new byte[8192];
                                // Copies in 8 KB chunks until read returns -1.
                                for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                                    fileOutputStream.write(buffer, 0, read);
                                }
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(fileOutputStream, th);
                                throw th;
                            }
                            fileOutputStream.close();
                        } catch (Throwable th) {
                            // On any copy failure both streams are closed through closeFinally
                            // before the error reaches the outer catch.
                            CloseableKt.closeFinally(inputStream, th);
                            throw th;
                        }
                        inputStream.close();
                        result = target.getAbsolutePath();
                    } catch (Exception ignored) {
                        // Deletes the partial file; result stays null.
                        target.delete();
                    }
                }
                // Answers with the absolute path, or null when no stream could be opened or the
                // copy failed.
                cb.success(result);
            }
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the playback lifecycle listener on the application, as PagerApplication also
        // does.
        PlaybackUtil.installLifecycleListener(getApplication());
        ActivityContextHolder primary = this.primaryBinder;
        // The null checks cover the time before configureFlutterEngine has created the holders.
        if (primary != null) primary.activity = this;
        ActivityContextHolder secondary = this.secondaryBinder;
        if (secondary != null) secondary.activity = this;
        // Processes the intent that started the activity.
        handleIntent(getIntent());
    }

    @Override // android.app.Activity
    public final void onDestroy() {
        ActivityContextHolder primary = this.primaryBinder;
        // Clears the holders so they never refer to a destroyed activity.
        if (primary != null) primary.activity = null;
        ActivityContextHolder secondary = this.secondaryBinder;
        if (secondary != null) secondary.activity = null;
        super.onDestroy();
    }

    @Override // android.app.Activity
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it, not the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        ActivityContextHolder primary = this.primaryBinder;
        // Points the holders back at this activity on every resume.
        if (primary != null) primary.activity = this;
        ActivityContextHolder secondary = this.secondaryBinder;
        if (secondary != null) secondary.activity = this;
    }

    // One channel per job; the Dart side calls these names. The two holders are the ones onCreate,
    // onResume and onDestroy keep pointed at this activity.
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getBinaryMessenger();
        this.primaryBinder = new ActivityContextHolder(this, 0);
        this.secondaryBinder = new ActivityContextHolder(this, 1);
        new MethodChannel(messenger, "com.example.pager/sound").setMethodCallHandler(new MultiHandler(19, new PlaybackController(this, this)));
        // The foreground and alert channels share primaryBinder; persistence uses secondaryBinder.
        new MethodChannel(messenger, "com.example.pager/foreground").setMethodCallHandler(new MultiHandler(20, this.primaryBinder));
        new MethodChannel(messenger, "com.example.pager/alert").setMethodCallHandler(new MultiHandler(21, this.primaryBinder));
        new MethodChannel(messenger, "com.example.pager/notifications").setMethodCallHandler(new MultiHandler(22, new ContextHolder(this)));
        new MethodChannel(messenger, "com.example.pager/persistence").setMethodCallHandler(new MultiHandler(23, this.secondaryBinder));
        flutterEngine.addPlugin(new TorController(getApplicationContext()));
    }

    // Opens the system picker for an audio file; onActivityResult answers the call.
    @Override
    public final void pick(int prio, MethodChannel.Result result) {
        // Only one pick is tracked at a time; a second call replaces the stored priority and
        // result.
        this.priority = prio;
        this.pendingCallback = result;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        startActivityForResult(intent, 9912);
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception is thrown unwrapped; the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
