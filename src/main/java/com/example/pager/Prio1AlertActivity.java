/*
 * Shows a full-screen alert over the lock screen with a priority badge, title, scrollable body and
 * two buttons for silencing the sound and opening the app. onCreate, onNewIntent, onStart and
 * onResume each reapply the show-when-locked, turn-screen-on and keep-screen-on settings. The API
 * 27+ setter calls and the older window flags are chosen by SDK level, and a short bright wake
 * lock wakes the display. buildAlertView takes text from the intent and falls back to the last
 * payload held by SoundPlayer.primary. It replaces the whole content view each time, so a new
 * intent fully redraws the alert.
 */
package com.example.pager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.alert.AlertClickListener;
import app.alert.InsetsPadder;
import app.alert.LockScreenFlags;
import app.alert.Payload;
import app.alert.SoundPlayer;
import app.alert.StopSoundClickListener;

import text.StringUtils;

/** Vollbild-Alarmansicht bei gesperrtem Bildschirm. */
public final class Prio1AlertActivity extends Activity {

    /**
     * Red used for the background, the badge text and the stop button.
     */
    public static final int accentColor = Color.parseColor("#C62828");
    public static final int textColor   = Color.parseColor("#212121");

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Called both before and after super.onCreate, so the lock-screen settings are in place on
        // either side of the base class setup.
        LockScreenFlags.applyLockScreenFlags(this);
        super.onCreate(savedInstanceState);
        LockScreenFlags.applyLockScreenFlags(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // Below API 27 the window flags do what setShowWhenLocked and setTurnScreenOn do on newer
        // releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        { PowerManager.WakeLock wl = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
            "Pager:FullScreenWakeLock"
        ); wl.acquire(10_000L); if (wl.isHeld()) { wl.release(); } }
        // The launching intent is passed directly here; later intents reach buildAlertView through
        // onNewIntent.
        buildAlertView(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // setIntent makes getIntent() return this newer intent afterwards.
            setIntent(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 this stops the shown-when-locked state from carrying over to
                // activities started on top of this one.
                setInheritShowWhenLocked(false);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
            { PowerManager.WakeLock wl = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE,
                "Pager:FullScreenWakeLock"
            ); wl.acquire(10_000L); if (wl.isHeld()) { wl.release(); } }
            // Rebuilds the whole view, so title and body show the new intent's extras or the
            // latest payload.
            buildAlertView(intent);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setInheritShowWhenLocked(false);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        { PowerManager.WakeLock wl = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
            "Pager:FullScreenWakeLock"
        ); wl.acquire(10_000L); if (wl.isHeld()) { wl.release(); } }
        // Removes the notification with id 1199 and no tag once the alert is in the foreground.
        NotificationManagerCompat.from(this).cancel(null, 1199);
    }

    /**
     * Reapplies the same lock-screen settings as onResume but takes no wake lock and cancels no
     * notification.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setInheritShowWhenLocked(false);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * Left empty so the back key cannot dismiss the alert; the buttons are the way out.
     */
    @Override
    public final void onBackPressed() {}

    /**
     * Title falls back from the "title" extra to last.displayTitle, then last.alertTitle, then
     * "Pager". Body falls back from the "body" extra to last.alertBody, then "". The intent must
     * not be null.
     */
    public final void buildAlertView(Intent intent) {
        Payload last = SoundPlayer.primary.getLastPayload();
        String t = intent.getStringExtra("title");
        if (t == null) { t = last != null ? last.displayTitle : null; }
        if (t == null) { t = last != null ? last.alertTitle : null; }
        if (t == null) { t = "Pager"; }
        String b = intent.getStringExtra("body");
        if (b == null) { b = last != null ? last.alertBody : null; }
        if (b == null) { b = ""; }

        float d = getResources().getDisplayMetrics().density;
        // Dimensions are dp times density; at density 2.0 this margin is 36 px and the card
        // padding 56 px.
        int px = (int) (18 * d); // äußerer Rand auf Vollbild

        // Wurzel: rotes Vollbild als Hintergrund
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(accentColor);

        // Weiße Karte
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding((int)(28*d), (int)(28*d), (int)(28*d), (int)(28*d));

        String prioStr = last != null ? last.prioLabel : null;
        // An empty priority label is treated like a missing one, so the badge falls back to
        // "High".
        if (last != null && StringUtils.isEmpty(prioStr)) {
            prioStr = null;
        }
        String prioLabel = prioStr != null ? prioStr : "High";
        TextView tvBadge = new TextView(this);
        tvBadge.setText("DRINGEND – " + prioLabel);
        tvBadge.setTextSize(13f);
        tvBadge.setTextColor(accentColor);
        tvBadge.setTypeface(Typeface.DEFAULT_BOLD);
        tvBadge.setGravity(Gravity.CENTER);
        card.addView(tvBadge);

        // Titel
        TextView tvTitle = new TextView(this);
        tvTitle.setText(t);
        tvTitle.setTextSize(22f);
        tvTitle.setTextColor(textColor);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0, (int)(20*d), 0, (int)(12*d));
        card.addView(tvTitle);

        // Body – nimmt Restplatz ein
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        // Height 0 with weight 1 lets the scroll view fill whatever the badge, title and button
        // row leave, so long bodies scroll while the buttons stay visible.
        LinearLayout.LayoutParams svP = new LinearLayout.LayoutParams(-1, 0, 1f);
        sv.setLayoutParams(svP);
        TextView tvBody = new TextView(this);
        tvBody.setText(b);
        tvBody.setTextSize(17f);
        tvBody.setTextColor(textColor);
        tvBody.setGravity(Gravity.CENTER);
        tvBody.setLineSpacing(4f, 1f);
        sv.addView(tvBody);
        card.addView(sv);

        // Button-Zeile
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams brP = new LinearLayout.LayoutParams(-1, -2);
        brP.topMargin = (int)(20 * d);
        btnRow.setLayoutParams(brP);
        int btnPad = (int)(14 * d);
        int gap    = (int)(8  * d);

        // Ton aus
        Button btnStop = new Button(this);
        btnStop.setText("Ton aus");
        btnStop.setTextSize(17f);
        btnStop.setTypeface(btnStop.getTypeface(), Typeface.BOLD);
        btnStop.setBackgroundColor(accentColor);
        btnStop.setTextColor(Color.WHITE);
        btnStop.setPadding(0, btnPad, 0, btnPad);
        // Width 0 with weight 1 on both buttons splits the row evenly; only the second button gets
        // the start margin as the gap.
        LinearLayout.LayoutParams stopP = new LinearLayout.LayoutParams(0, -2, 1f);
        btnStop.setLayoutParams(stopP);
        btnStop.setOnClickListener(new StopSoundClickListener());
        btnRow.addView(btnStop);

        // Zur App
        Button btnApp = new Button(this);
        btnApp.setText("Zur App");
        btnApp.setTextSize(17f);
        btnApp.setTypeface(btnApp.getTypeface(), Typeface.BOLD);
        btnApp.setBackgroundColor(Color.parseColor("#616161"));
        btnApp.setTextColor(Color.WHITE);
        btnApp.setPadding(0, btnPad, 0, btnPad);
        LinearLayout.LayoutParams appP = new LinearLayout.LayoutParams(0, -2, 1f);
        appP.setMarginStart(gap);
        btnApp.setLayoutParams(appP);
        btnApp.setOnClickListener(new AlertClickListener(this, 2));
        btnRow.addView(btnApp);

        card.addView(btnRow);

        // Karte mit Rand ins Root
        FrameLayout.LayoutParams cardFp = new FrameLayout.LayoutParams(-1, -1);
        cardFp.setMargins(px, px, px, px);
        root.addView(card, cardFp);

        // Insets berücksichtigen
        ViewCompat.setOnApplyWindowInsetsListener(root, new InsetsPadder(d, card, px));

        // Replaces any earlier content view, which is why repeated calls do not stack views.
        setContentView(root);
    }
}
