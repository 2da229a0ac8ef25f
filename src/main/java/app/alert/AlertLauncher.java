/*
 * Shows a priority-one alert on screen and brings the main activity forward. showAlert stores the
 * payload in the shared SoundPlayer.lastPayload, briefly takes a wake lock, starts the alert
 * foreground service and then calls showCurrentAlert, which reads that payload back. The display
 * route depends on lock state. When neither the device nor the keyguard is locked, an overlay is
 * shown if overlay permission is granted; otherwise the alert activity is started. When locked,
 * showAlertFallback starts the alert activity both directly and through a PendingIntent.
 * showAlertInActivity takes the same route after placing the main activity over the lock screen.
 */
package app.alert;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import com.example.pager.MainActivity;
import com.example.pager.Prio1AlertActivity;

import text.StringUtils;

// Prio-1-Vollbild-Alarm anzeigen (Overlay/Full-Screen) und Vordergrund wecken.
public abstract class AlertLauncher {

    // Prio-1-Alarm: Daten merken, Dienst starten und Vollbild-Anzeige ausloesen.
    public static void showAlert(
            Context context,
            String title,
            String body,
            String displayTitle,
            String alertPrioLabel,
            String soundPath,
            int nid) {
        // Every later step receives this application context rather than the caller's context, so
        // the method can be called from a service, receiver or activity alike.
        Context app = context.getApplicationContext();

        Payload payload = new Payload(
                title,
                body,
                nid,
                displayTitle,
                alertPrioLabel);
        // The payload must be stored before showCurrentAlert, which reads it back through
        // SoundPlayer.primary.getLastPayload(). The write happens under the primary player's lock.
        SoundPlayer primary = SoundPlayer.primary;
        synchronized (primary) {
            SoundPlayer.lastPayload = payload;
        }

        // Bildschirm kurz wecken.
        acquireFullScreenWakeLock(app);

        // Alarm-Vordergrund-Dienst starten.
        AlertNotifier.startAlertService(
                app,
                displayTitle,
                alertPrioLabel,
                body,
                soundPath,
                nid);

        // Vollbild-Anzeige: Overlay/Activity anhand des Sperr-Zustands.
        showCurrentAlert(app);
    }

    // Bildschirm kurz wecken und MainActivity in den Vordergrund holen.
    public static void wakeAndLaunch(Context context) {
        Context app = context.getApplicationContext();

        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The lock is acquired with a 5000 ms cap and released at once if it is held, so it does
        // not outlive this method.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(805306378, "Pager:NotifyWakeLock");
        wakeLock.acquire(5000L);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // The notification tap intent in AlertNotifier carries the same bring_to_foreground extra
        // and flags.
        Intent intent = new Intent(app, MainActivity.class);
        intent.addFlags(872546304);
        intent.putExtra("bring_to_foreground", true);

        // Ein Start aus dem Hintergrund kann scheitern; die Ausnahme wird bewusst ignoriert.
        try {
            // On API 34 and up the start carries options that allow a background activity start;
            // older versions start the intent without options.
            if (Build.VERSION.SDK_INT >= 34) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                app.startActivity(intent, options.toBundle());
            } else {
                app.startActivity(intent);
            }
        } catch (Exception unused) {
        }
    }

    // Praedikat fuer canUseFullScreenIntent().
    public static boolean canShowFullScreen(Context context) {
        // Below API 34 there is no runtime check, so true is returned; from 34 on,
        // NotificationManager.canUseFullScreenIntent decides.
        if (Build.VERSION.SDK_INT < 34) {
            return true;
        }
        return context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
    }

    // PendingIntent auf die Vollbild-Alarm-Activity bauen.
    public static PendingIntent createAlertIntent(
            Context context,
            String title,
            String body,
            int nid,
            int reqCode) {
        // This method uses the same flags and extra keys (title, body, notification_id) as
        // launchAlertActivity and showAlertFallback, so the alert activity reads the same keys
        // whichever route started it.
        Intent intent = new Intent(context, Prio1AlertActivity.class);
        intent.addFlags(872546304);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("notification_id", nid);

        // Ab API 35 den Hintergrundstart auch als Ersteller erlauben.
        Bundle creatorOptions = null;
        if (Build.VERSION.SDK_INT >= 35) {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            creatorOptions = options.toBundle();
        }
        // creatorOptions is non-null exactly when the API level is 35 or higher, and only then is
        // the overload that takes an options bundle used.
        if (creatorOptions != null) {
            return PendingIntent.getActivity(
                    context,
                    reqCode,
                    intent,
                    201326592,
                    creatorOptions);
        }
        return PendingIntent.getActivity(
                context,
                reqCode,
                intent,
                201326592);
    }

    // MainActivity ueber den Sperrbildschirm legen und den gemerkten Alarm anzeigen.
    public static void showAlertInActivity(MainActivity activity) {
        // The API level is read once and tested three ways: 27 and up for the activity methods, 29
        // and up for inheritance, and below 27 for the extra window flags.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 27) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }
        // The id stays 0 when no payload has been stored.
        int nid = 0;
        if (sdk >= 29) {
            activity.setInheritShowWhenLocked(false);
        }
        activity.getWindow().addFlags(129);
        if (sdk < 27) {
            activity.getWindow().addFlags(2621440);
        }
        SoundPlayer primary = SoundPlayer.primary;
        // The title is resolved in three steps: the payload's displayTitle if it is not blank,
        // then its alertTitle if that is not blank, else the fixed default. For example, a blank
        // displayTitle with alertTitle "Fire" yields "Fire".
        Payload payload = primary.getLastPayload();
        String displayTitle = null;
        if (payload != null && !StringUtils.isBlank(payload.displayTitle)) {
            displayTitle = payload.displayTitle;
        }
        if (displayTitle == null && payload != null && !StringUtils.isBlank(payload.alertTitle)) {
            displayTitle = payload.alertTitle;
        }
        if (displayTitle == null) {
            displayTitle = "Pager";
        }
        // Without a payload the body is an empty string and the id remains 0.
        String body = payload != null ? payload.alertBody : "";
        if (payload != null) {
            nid = payload.notificationId;
        }
        // The device counts as unlocked only when isDeviceLocked and isKeyguardLocked are both
        // false; if either is true, the alert goes to showAlertFallback.
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService("keyguard");
        if (!keyguard.isDeviceLocked() && !keyguard.isKeyguardLocked()) {
            if (Settings.canDrawOverlays(activity.getApplicationContext())) {
                // The payload is read a second time here, only to get the priority label; the
                // label defaults to High when it is missing or blank.
                Payload current = primary.getLastPayload();
                String prioLabel = null;
                if (current != null && !StringUtils.isBlank(current.prioLabel)) {
                    prioLabel = current.prioLabel;
                }
                if (prioLabel == null) {
                    prioLabel = "High";
                }
                AlertOverlay.show(activity, displayTitle, body, prioLabel);
                return;
            }
            launchAlertActivity(activity, displayTitle, body, nid);
            return;
        }
        showAlertFallback(activity, displayTitle, body, nid);
    }

    // Vollbild-Alarm-Activity direkt starten.
    public static void launchAlertActivity(Context context, String displayTitle, String body, int nid) {
        // Any start failure is caught and dropped, as in wakeAndLaunch, and the method returns
        // normally either way.
        Intent intent = new Intent(context, Prio1AlertActivity.class);
        intent.addFlags(872546304);
        intent.putExtra("title", displayTitle);
        intent.putExtra("body", body);
        intent.putExtra("notification_id", nid);
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                context.startActivity(intent, options.toBundle());
            } else {
                context.startActivity(intent);
            }
        } catch (Exception unused) {
        }
    }

    // Gemerkten Alarm je nach Sperr-Zustand als Overlay, Activity oder Fallback anzeigen.
    public static void showCurrentAlert(Context context) {
        // The title, body and id fallbacks match showAlertInActivity, but the priority label is
        // resolved up front from this one payload read.
        Payload payload = SoundPlayer.primary.getLastPayload();
        String displayTitle = null;
        if (payload != null && !StringUtils.isBlank(payload.displayTitle)) {
            displayTitle = payload.displayTitle;
        }
        if (displayTitle == null && payload != null && !StringUtils.isBlank(payload.alertTitle)) {
            displayTitle = payload.alertTitle;
        }
        if (displayTitle == null) {
            displayTitle = "Pager";
        }
        String body = payload != null ? payload.alertBody : "";
        int nid = payload != null ? payload.notificationId : 0;
        String prioLabel = null;
        if (payload != null && !StringUtils.isBlank(payload.prioLabel)) {
            prioLabel = payload.prioLabel;
        }
        if (prioLabel == null) {
            prioLabel = "High";
        }
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService("keyguard");
        if (!keyguard.isDeviceLocked() && !keyguard.isKeyguardLocked()) {
            if (Settings.canDrawOverlays(context.getApplicationContext())) {
                AlertOverlay.show(context, displayTitle, body, prioLabel);
                return;
            }
            launchAlertActivity(context, displayTitle, body, nid);
            return;
        }
        showAlertFallback(context, displayTitle, body, nid);
    }

    // Bei gesperrtem Geraet: Alarm-Activity direkt und zusaetzlich ueber einen PendingIntent starten.
    public static void showAlertFallback(Context context, String displayTitle, String body, int nid) {
        // The wake lock is taken first. Then two start routes run in turn, each with its own
        // catch, so a failure of the direct startActivity does not skip sending the PendingIntent.
        acquireFullScreenWakeLock(context);
        Intent intent = new Intent(context, Prio1AlertActivity.class);
        intent.addFlags(872546304);
        intent.putExtra("title", displayTitle);
        intent.putExtra("body", body);
        intent.putExtra("notification_id", nid);

        try {
            if (Build.VERSION.SDK_INT >= 34) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                context.startActivity(intent, options.toBundle());
            } else {
                context.startActivity(intent);
            }
        } catch (Exception unused) {
        }

        try {
            // The fixed request code 4 means every fallback targets the same PendingIntent
            // identity for the alert activity.
            PendingIntent pi = createAlertIntent(context, displayTitle, body, nid, 4);
            if (Build.VERSION.SDK_INT >= 34) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                pi.send(options.toBundle());
            } else {
                pi.send();
            }
        } catch (Exception unused) {
        }
    }

    // Screen-Wake-Lock vor dem Anzeigen.
    public static void acquireFullScreenWakeLock(Context context) {
        Context app = context.getApplicationContext();

        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // This uses the same acquire-then-release pattern as wakeAndLaunch, with a 10000 ms cap
        // and its own tag.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(805306378, "Pager:FullScreenWakeLock");
        wakeLock.acquire(10000L);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
