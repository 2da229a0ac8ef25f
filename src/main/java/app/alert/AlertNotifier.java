/*
 * Routes a message notification by priority. Priority 1 is handed to AlertLauncher.showAlert, and
 * nothing else here runs for it. For any other priority, on API 26 and up, the method deletes the
 * listed older channel ids and creates two channels with sound turned off. It then plays a tone
 * through the secondary SoundPlayer for priorities 2 and 3. Finally it builds one notification
 * whose channel, priority, category and vibration follow the priority. The notification is posted
 * only when notifications are enabled and, from API 33, the post permission is granted.
 * startAlertService forwards priority-one data to the alert foreground service.
 */
package app.alert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import com.example.pager.MainActivity;
import com.example.pager.PagerAlertService;
import com.example.pager.R;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

// Prio-gestuften Hinweis anzeigen - Ton (ueber SoundPlayer) + Status-Leiste-Benachrichtigung
// (Prio-abgestuft): P1 -> Vollbild-Alarm, P2/P3 -> Ton + Heads-up, P4 -> still.
public abstract class AlertNotifier {

    // Hinweis nach Prio verteilen.
    public static void postAlertNotification(
            Context context,
            String displayTitle,
            String alertPrioLabel,
            String body,
            int alertPrio,
            String soundPath,
            int notificationId) {

        Context app = context.getApplicationContext();
        // Masking with Integer.MAX_VALUE clears the sign bit so the id is never negative; for
        // example, -5 (0xFFFFFFFB) becomes 2147483643. This masked id is used as the alert id, the
        // PendingIntent request code and the notification id.
        int mappedId = notificationId & Integer.MAX_VALUE;
        if (alertPrio == 1) {
            // displayTitle fills both the title and the displayTitle parameters of showAlert.
            AlertLauncher.showAlert(
                    context,
                    displayTitle,
                    body,
                    displayTitle,
                    alertPrioLabel,
                    soundPath,
                    mappedId);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

            // The channel deletions and creations run on every call that is not priority 1.
            for (String oldChannelId : List.of(
                    "pager_messages_v6",
                    "pager_messages_v5",
                    "pager_quiet_v6",
                    "pager_quiet_v5",
                    "pager_prio1_alarm_v10",
                    "pager_prio1_alarm_launch_v9",
                    "pager_prio1_alert_service_v8")) {
                notificationManager.deleteNotificationChannel(oldChannelId);
            }

            NotificationChannel messagesChannel = new NotificationChannel(
                    "pager_messages_v11",
                    "Pager-Nachrichten",
                    NotificationManager.IMPORTANCE_HIGH);
            messagesChannel.setDescription("Pager-Nachrichten Prio 2/3 – Heads-up");
            messagesChannel.enableVibration(true);
            messagesChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // The channel has no sound because priorities 2 and 3 get their tone from SoundPlayer.
            // The quiet channel below is silenced the same way.
            messagesChannel.setSound(null, null);

            NotificationChannel quietChannel = new NotificationChannel(
                    "pager_quiet_v11",
                    "Pager Quiet",
                    NotificationManager.IMPORTANCE_LOW);
            quietChannel.setDescription("Pager-Nachrichten Prio 4");
            quietChannel.enableVibration(false);
            quietChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            quietChannel.setSound(null, null);

            notificationManager.createNotificationChannel(messagesChannel);
            notificationManager.createNotificationChannel(quietChannel);
        }

        // Ton fuer Prio 2/3; Prio 4 bleibt still.
        // Only Prio 2 and 3 play sound. Any other value besides 1 and 4 gets the messages channel
        // without sound.
        if (alertPrio == 2 || alertPrio == 3) {
            // Play runs under the secondary player's lock; AlertClickListener kind 0 stops this
            // same player.
            synchronized (SoundPlayer.secondary) {
                SoundPlayer.secondary.play(
                        app,
                        soundPath,
                        false,
                        alertPrio,
                        false);
            }
        }

        // Priority 4 gets the quiet channel and low priority. Every other priority that reaches
        // this point gets the messages channel and high priority.
        String channelId = "pager_messages_v11";
        if (alertPrio == 4) {
            channelId = "pager_quiet_v11";
        }
        int notifPriority = NotificationCompat.PRIORITY_HIGH;
        if (alertPrio == 4) {
            notifPriority = NotificationCompat.PRIORITY_LOW;
        }

        // Tippen auf die Benachrichtigung holt MainActivity in den Vordergrund.
        Intent tapIntent = new Intent(app, MainActivity.class);
        tapIntent.setFlags(872546304);
        tapIntent.putExtra("bring_to_foreground", true);
        // Using mappedId as the request code gives each notification id its own PendingIntent.
        PendingIntent tapPendingIntent = PendingIntent.getActivity(
                app,
                mappedId,
                tapIntent,
                201326592);

        // Einzeiliger Titel - Prio-Label verkleinert dahinter.
        String fullTitle = displayTitle + "  " + alertPrioLabel;
        // displayTitle must be non-null, because its length sets the span bounds. For example,
        // "Alarm" and "P2" give "Alarm  P2", with bold over 0 to 5 and 72% size over 7 to 9.
        SpannableString spannable = new SpannableString(fullTitle);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, displayTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int prioSpanStart = displayTitle.length() + 2;
        spannable.setSpan(new RelativeSizeSpan(0.72f), prioSpanStart, fullTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Benachrichtigung bauen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, channelId);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(spannable);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        bigTextStyle.setBigContentTitle(spannable);
        builder.setStyle(bigTextStyle);
        builder.setPriority(notifPriority);
        // "msg" and "status" are the values of NotificationCompat.CATEGORY_MESSAGE and
        // CATEGORY_STATUS.
        String categoryMsg = "msg";
        if (alertPrio == 4) {
            categoryMsg = "status";
        }
        builder.setCategory(categoryMsg);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setContentIntent(tapPendingIntent);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(false);
        // The notification itself never plays a sound; any tone comes only from SoundPlayer.
        builder.setSound(null);

        // Priority 4 is silent. Every other priority vibrates with the pattern: start at once, 250
        // ms on, 120 ms off, 250 ms on.
        if (alertPrio == 4) {
            builder.setSilent(true);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setVibrate(new long[] {0L, 250L, 120L, 250L});
        }

        // Nicht posten, wenn Benachrichtigungen aus sind oder die Berechtigung fehlt.
        boolean canPostNotifications = NotificationManagerCompat.from(app).areNotificationsEnabled();
        // Below API 33 only the enabled check applies. From 33 on, POST_NOTIFICATIONS must also be
        // granted (0 is PackageManager.PERMISSION_GRANTED).
        if (canPostNotifications && (Build.VERSION.SDK_INT < 33
                        || ContextCompat.checkSelfPermission(
                                        app,
                                        "android.permission.POST_NOTIFICATIONS")
                                == 0)) {
            // Both a SecurityException and any other failure are logged rather than thrown, so the
            // caller continues.
            try {
                NotificationManagerCompat.from(app)
                        .notify(null, mappedId, builder.build());
            } catch (SecurityException secException) {
                Log.e("PagerAlertNative", "notify() SecurityException", secException);
            } catch (Exception exception) {
                Log.e("PagerAlertNative", "notify() failed", exception);
            }
        } else {
            Log.w(
                    "PagerAlertNative",
                    "Cannot post notification id=" + mappedId
                            + " – permission denied or disabled");
        }
    }

    // Alarm-Vordergrund-Dienst mit allen Alarm-Daten starten.
    public static void startAlertService(
            Context context,
            String displayTitle,
            String alertPrioLabel,
            String body,
            String soundPath,
            int notificationId) {
        // The service receives the data under the action PRIO1_ALERT_START, with extras named
        // title, prio_label, body, sound and notification_id.
        Intent serviceIntent = new Intent(context, PagerAlertService.class);
        serviceIntent.setAction("com.example.pager.PRIO1_ALERT_START");
        serviceIntent.putExtra("title", displayTitle);
        serviceIntent.putExtra("prio_label", alertPrioLabel);
        serviceIntent.putExtra("body", body);
        serviceIntent.putExtra("sound", soundPath);
        serviceIntent.putExtra("notification_id", notificationId);

        // startForegroundService needs API 26 or higher, and the started service must then call
        // startForeground itself.
        context.startForegroundService(serviceIntent);
    }
}
