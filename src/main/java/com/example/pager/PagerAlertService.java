/*
 * Foreground service behind the priority-1 alert. onStartCommand copies the title, label, body,
 * sound and notification id from the extras into fields. It then takes a 60 s wake lock, shows a
 * silent ongoing notification under id 1199, and starts sound through SoundPlayer.secondary. It
 * also sets an alarm-clock entry 50 ms ahead that broadcasts to PagerAlertReceiver, and posts
 * vibration pulses. The stop action undoes these steps and ends the service; onDestroy also stops
 * the sound and releases the lock.
 */
package com.example.pager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.alert.AlertLauncher;
import app.alert.AlertOverlay;
import app.alert.Payload;
import app.alert.SoundPlayer;
import app.alert.VibrationPulse;

import java.util.List;

import text.StringUtils;

public final class PagerAlertService extends Service {
    /**
     * Main-thread handler that runs the vibration pulses; the stop action clears all its pending
     * callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delays in ms for the vibration pulses: one is posted at 0 ms and one at 400 ms.
     */
    public final long[] vibrationPattern = {0, 400};
    public int notificationId = 1;
    public String title = "Pager";
    public String priorityLabel = "High";
    public String body = "";
    public String sound = "";
    /**
     * Held from start until stop or destroy, and set to null after release.
     */
    public PowerManager.WakeLock wakeLock;

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public final void onDestroy() {
        SoundPlayer.secondary.stop();
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        this.wakeLock = null;
        super.onDestroy();
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The stop path cancels both the foreground notification 1199 and the id given by the
        // starter, then ends the service without restart.
        if ("com.example.pager.PRIO1_ALERT_STOP".equals(action)) {
            this.handler.removeCallbacksAndMessages(null);
            AlertOverlay.removeLater(this);
            SoundPlayer.secondary.stop();
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            this.wakeLock = null;
            NotificationManagerCompat.from(this).cancel(null, 1199);
            NotificationManagerCompat.from(this).cancel(null, this.notificationId);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        String titleExtra;
        // Each extra falls back to a default, which also covers the null intent a restart after
        // START_STICKY delivers.
        if (intent == null || (titleExtra = intent.getStringExtra("title")) == null) {
            titleExtra = "Pager";
        }
        this.title = titleExtra;
        String labelExtra;
        if (intent == null || (labelExtra = intent.getStringExtra("prio_label")) == null) {
            labelExtra = "High";
        }
        this.priorityLabel = labelExtra;
        String bodyExtra;
        if (intent == null || (bodyExtra = intent.getStringExtra("body")) == null) {
            bodyExtra = "";
        }
        this.body = bodyExtra;
        String soundExtra;
        if (intent == null || (soundExtra = intent.getStringExtra("sound")) == null) {
            soundExtra = "";
        }
        this.sound = soundExtra;
        this.notificationId = intent != null ? intent.getIntExtra("notification_id", 1) : 1;
        PowerManager pm = (PowerManager) getSystemService("power");
        // A new lock is created on every start command and stored in the field; its 60 s timeout
        // bounds the hold if no stop arrives.
        PowerManager.WakeLock wl = pm.newWakeLock(805306378, "Pager:Prio1AlertWakeLock");
        this.wakeLock = wl;
        if (wl != null) {
            wl.acquire(60000L);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Deletes earlier channel ids before creating the current one.
            for (String legacyChannelId : List.of("pager_prio1_alarm_v16", "pager_prio1_alarm_v19", "pager_prio1_alarm_v20")) {
                manager.deleteNotificationChannel(legacyChannelId);
            }
            // The channel has low importance with no sound or vibration, so the notification
            // itself stays quiet.
            NotificationChannel channel = new NotificationChannel("pager_prio1_service_v21", "Pager Prio 1 Hintergrund", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Leiser Hintergrunddienst für Prio 1 – Fullscreen über Overlay");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        String title = this.title;
        String priorityLabel = this.priorityLabel;
        // Two spaces separate title and label; for Pager and High the text is Pager  High, with
        // bold over 0..5 and 0.72 size over 7..11.
        String name = title + "  " + priorityLabel;
        SpannableString spannable = new SpannableString(name);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.72f), title.length() + 2, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(872415232);
        mainIntent.putExtra("bring_to_foreground", true);
        // Tapping the notification opens MainActivity with bring_to_foreground, which handleIntent
        // uses to wake the screen briefly.
        PendingIntent openIntent = PendingIntent.getActivity(this, 1199, mainIntent, 201326592);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pager_prio1_service_v21");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(spannable);
        builder.setContentText(this.body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(this.body);
        style.setBigContentTitle(spannable);
        builder.setStyle(style);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory("status");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(openIntent);
        builder.setSilent(true);
        builder.setSound(null);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED);
        Notification notification = builder.build();
        // Uses the same 1199 id that the stop action cancels.
        startForeground(1199, notification);
        SoundPlayer secondary = SoundPlayer.secondary;
        synchronized (secondary) {
            secondary.play(this, this.sound, true, 1, true);
        }
        SoundPlayer primary = SoundPlayer.primary;
        // The last payload held by SoundPlayer.primary overrides the title and body, but only
        // where its fields are not blank.
        Payload payload = primary.getLastPayload();
        String alertTitle = this.title;
        if (payload != null) {
            String displayTitle = payload.displayTitle;
            if (StringUtils.isBlank(displayTitle)) {
                displayTitle = null;
            }
            if (displayTitle != null) {
                alertTitle = displayTitle;
            }
        }
        String body = this.body;
        if (payload != null) {
            String alertBody = payload.alertBody;
            if (!StringUtils.isBlank(alertBody)) {
                body = alertBody;
            }
        }
        // Alarm clock entry that fires almost immediately to bring the alert up
        PendingIntent launch = AlertLauncher.createAlertIntent(this, alertTitle, body, this.notificationId, 2);
        Intent clockIntent = new Intent(this, PagerAlertReceiver.class);
        clockIntent.setAction("com.example.pager.PRIO1_ALARM_FIRE");
        PendingIntent clockPending = PendingIntent.getBroadcast(this, 3, clockIntent, Build.VERSION.SDK_INT >= 31 ? 201326592 : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = getSystemService(AlarmManager.class);
        // launch is the show intent of the alarm-clock entry; clockPending is the broadcast sent
        // when the trigger, 50 ms from now, is reached.
        long trigger = System.currentTimeMillis() + 50;
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, launch), clockPending);
        for (long delay : this.vibrationPattern) {
            this.handler.postDelayed(new VibrationPulse(20, this), delay);
        }
        // START_STICKY lets the system restart the service, with a null intent handled by the
        // defaults above.
        return START_STICKY;
    }
}
