package com.example.pager;

import android.app.Application;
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

import m.f;

import a8.k_2;

import app.alert.ActivityContextHolder;
import app.alert.AlertLauncher;
import app.alert.AlertNotifier;
import app.alert.PlaybackUtil;

import o6.d_2;

import v7.g_2;

import y3.jc;
import y3.jd;

import z6.p_2;

public final class MainActivity extends d_2 {
    public static final int INITIAL_ZERO;
    public int priority = 1;
    public ActivityContextHolder primaryBinder;
    public ActivityContextHolder secondaryBinder;
    public p_2 pendingCallback;

    static {
        INITIAL_ZERO = 0;
    }

    public final void handleIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("bring_to_foreground", false)) {
            // Briefly wakes the screen when the activity is opened from the alert notification
            PowerManager pm = (PowerManager) getSystemService("power");
            PowerManager.WakeLock wl = pm.newWakeLock(805306378, "Pager:NotifyWakeLock");
            wl.acquire(5000L);
            if (wl.isHeld()) wl.release();
        }
        // The extra is removed before acting so a recreated activity, which reads getIntent()
        // again in onCreate, does not raise the same alert twice.
        if (intent != null && intent.getBooleanExtra("launch_prio1_alert", false)) {
            intent.removeExtra("launch_prio1_alert");
            AlertLauncher.showAlertForCurrent(this);
        }
        // Test path: shows a fixed priority 1 alert and then sends the task to the back, so the
        // overlay is seen with the app in the background.
        if (intent != null && intent.getBooleanExtra("test_prio1_alert", false)) {
            intent.removeExtra("test_prio1_alert");
            AlertLauncher.showAlert(this, "Emulator-Test", "Prio-1 Hintergrundtest – Overlay, Ton, leise Notification", "Emulator-Test", "High", "", 424242);
            moveTaskToBack(true);
        }
        if (intent != null && intent.getBooleanExtra("test_alert", false)) {
            intent.removeExtra("test_alert");
            // Only 2 maps to "Normal" and 3 to "Low"; any other value is labelled "Quiet".
            int prio = jd.a(intent.getIntExtra("test_alert_prio", 2), 2, 4);
            intent.removeExtra("test_alert_prio");
            String label = prio != 2 ? prio != 3 ? "Quiet" : "Low" : "Normal";
            // The notification id is 50000 plus prio, e.g. prio 3 gives 50003, so each test
            // priority replaces only its own notification.
            AlertNotifier.postAlertNotification(this, f.d(prio, "Emulator-Test Prio "), label, "Test: nur Benachrichtigung, App bleibt im Hintergrund", prio, "", 50000 + prio);
            moveTaskToBack(true);
        }
    }

    @Override // android.app.Activity
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending callback is cleared before use, so a single picker result is delivered at
        // most once. A cancelled pick or a missing Uri reports null.
        if (requestCode == 9912) {
            p_2 cb = this.pendingCallback;
            this.pendingCallback = null;
            if (cb != null) {
                if (resultCode != -1) {
                    cb.c(null);
                    return;
                }
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    cb.c(null);
                    return;
                }
                try {
                    // Asks to keep read access to the picked Uri past this activity. A failure is
                    // ignored because the file is copied right away anyway.
                    getContentResolver().takePersistableUriPermission(uri, 1);
                } catch (Exception ignored) {
                }
                Context context = getApplicationContext();
                int prio = this.priority;
                InputStream inputStream;
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    throw rethrow(e);
                }
                String result = null;
                if (inputStream != null) {
                    // The picked sound is copied to alarm_sounds/prio_<n>[.ext], replacing any earlier one
                    File dir = new File(context.getFilesDir(), "alarm_sounds");
                    dir.mkdirs();
                    String prefix = "prio_" + prio;
                    File[] listFiles = dir.listFiles();
                    if (listFiles != null) {
                        ArrayList<File> arrayList = new ArrayList<>();
                        for (File file : listFiles) {
                            String name = file.getName();
                            // The "." after the prefix keeps "prio_1" from matching "prio_10.mp3",
                            // so replacing one priority's sound leaves the others alone.
                            if (name.startsWith(prefix + ".") || g_2.a(file.getName(), prefix)) {
                                arrayList.add(file);
                            }
                        }
                        Iterator<File> it = arrayList.iterator();
                        while (it.hasNext()) {
                            it.next().delete();
                        }
                    }
                    String displayName = null;
                    Cursor query = context.getContentResolver().query(uri, null, null, null, null);
                    if (query != null) {
                        Cursor cursor = query;
                        try {
                            int columnIndex = cursor.getColumnIndex("_display_name");
                            if (columnIndex >= 0 && cursor.moveToFirst()) {
                                displayName = cursor.getString(columnIndex);
                            }
                        } catch (Throwable th) {
                            jc.a(cursor, th);
                            throw th;
                        }
                        cursor.close();
                    }
                    String originalName = displayName;
                    // The extension is lower-cased with Locale.ROOT so the file name does not
                    // depend on the device language. When the display name gives none, the MIME
                    // type is tried, and with neither the file is named just prio_<n>.
                    String ext = originalName != null ? k_2.h(originalName, '.', "").toLowerCase(Locale.ROOT) : null;
                    if (ext == null || ext.length() <= 0) {
                        String mime = context.getContentResolver().getType(uri);
                        ext = (mime == null || k_2.d(mime)) ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                        if (ext == null || ext.length() <= 0) {
                            ext = null;
                        }
                    }
                    String ext2 = ext;
                    File target = new File(dir, (ext2 == null || ext2.length() == 0) ? prefix : prefix + "." + ext2);
                    // If the copy fails, the partial file is deleted and the callback receives
                    // null instead of a path.
                    try {
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(target);
                            try {
                                byte[] buffer = new byte[8192];
                                for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                                    fileOutputStream.write(buffer, 0, read);
                                }
                            } catch (Throwable th) {
                                jc.a(fileOutputStream, th);
                                throw th;
                            }
                            fileOutputStream.close();
                        } catch (Throwable th) {
                            jc.a(inputStream, th);
                            throw th;
                        }
                        inputStream.close();
                        result = target.getAbsolutePath();
                    } catch (Exception ignored) {
                        target.delete();
                    }
                }
                cb.c(result);
            }
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The primary and secondary holders point at this activity while it exists and are cleared
        // in onDestroy, so neither keeps a destroyed activity.
        boolean initialized = PagerApplication.isInitialized;
        Application application = getApplication();
        PlaybackUtil.installLifecycleListener(application);
        ActivityContextHolder primary = this.primaryBinder;
        if (primary != null) primary.activity = this;
        ActivityContextHolder secondary = this.secondaryBinder;
        if (secondary != null) secondary.activity = this;
        handleIntent(getIntent());
    }

    @Override // android.app.Activity
    public final void onDestroy() {
        ActivityContextHolder primary = this.primaryBinder;
        if (primary != null) primary.activity = null;
        ActivityContextHolder secondary = this.secondaryBinder;
        if (secondary != null) secondary.activity = null;
        super.onDestroy();
    }

    @Override // android.app.Activity
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newest intent, which handleIntent
        // has already stripped of its one-shot extras.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        ActivityContextHolder primary = this.primaryBinder;
        if (primary != null) primary.activity = this;
        ActivityContextHolder secondary = this.secondaryBinder;
        if (secondary != null) secondary.activity = this;
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
