/*
 * Builds a full-screen alert window in code and adds it straight to the WindowManager, so it can
 * appear over other apps and the lock screen. show wakes the screen, lays out a red frame around a
 * white card with a priority label, title, scrolling body and two buttons, then records the added
 * view and its WindowManager in the static fields. remove uses those fields to take the window
 * down and clears them. Because show always calls remove first, at most one overlay is tracked at
 * a time. postAlert and removeLater can be called from other threads and hand the work to the main
 * looper.
 */
package app.alert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Vollbild-Alarmoverlay über {@link WindowManager}. Benötigt "Über anderen Apps
 * einblenden" ({@link Settings#canDrawOverlays}).
 */
public abstract class AlertOverlay {

  /**
   * Handler on the main looper; postAlert and removeLater post their view work through it, because
   * views must be created, added and removed on that thread.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * The window currently added by show, or null when none is; read by remove, including the call
   * from the close button's click handler.
   */
  public static FrameLayout overlayView;
  public static WindowManager windowManager;

  /**
   * Zeigt das Vollbild-Overlay. {@code title} ist die Überschrift, {@code body}
   * der Text und {@code prioLabel} erscheint im Label "DRINGEND – …".
   */
  public static void show(
      @NonNull Context context,
      @NonNull String title,
      @NonNull String body,
      @NonNull String prioLabel
  ) {
    // Takes down any earlier overlay, so a second alert replaces the first instead of stacking a
    // window the static fields could no longer reach.
    remove(context);

    // Bildschirm kurz einschalten.
    PowerManager pm = (PowerManager) context.getApplicationContext()
        .getSystemService(Context.POWER_SERVICE);
    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time and ON_AFTER_RELEASE keeps it lit
    // briefly after release, so the lock can be dropped right away; the 10 s timeout only bounds
    // the hold.
    PowerManager.WakeLock wl = pm.newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK
            | PowerManager.ACQUIRE_CAUSES_WAKEUP
            | PowerManager.ON_AFTER_RELEASE,
        "Pager:FullScreenWakeLock"
    );
    wl.acquire(10_000L);
    if (wl.isHeld()) {
      wl.release();
    }

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    float density = context.getResources().getDisplayMetrics().density;
    // Sizes are dp scaled by screen density: at density 2.0 the 18 dp margin becomes 36 px and the
    // 28 dp inner padding 56 px.
    int margin = (int) (18 * density);

    int bgColor = Color.parseColor("#C62828");
    int textColor = Color.parseColor("#212121");

    FrameLayout root = new FrameLayout(context);
    root.setBackgroundColor(bgColor);

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setBackgroundColor(Color.WHITE);
    int innerPad = (int) (28 * density);
    layout.setPadding(innerPad, innerPad, innerPad, innerPad);

    TextView label = new TextView(context);
    label.setText("DRINGEND – " + prioLabel);
    label.setTextSize(13);
    label.setTextColor(bgColor);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    label.setGravity(Gravity.CENTER);
    layout.addView(label);

    TextView headline = new TextView(context);
    headline.setText(title);
    headline.setTextSize(22);
    headline.setTextColor(textColor);
    headline.setTypeface(Typeface.DEFAULT_BOLD);
    headline.setGravity(Gravity.CENTER);
    headline.setPadding(0, (int) (20 * density), 0, (int) (12 * density));
    layout.addView(headline);

    ScrollView scroll = new ScrollView(context);
    // Height 0 with weight 1 gives the scroll view whatever height the label, title and button bar
    // leave, so a long body scrolls while the buttons stay on screen.
    scroll.setLayoutParams(
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1
        )
    );
    TextView text = new TextView(context);
    text.setText(body);
    text.setTextSize(17);
    text.setTextColor(textColor);
    text.setGravity(Gravity.CENTER);
    text.setLineSpacing(4.0f, 1.0f);
    scroll.addView(text);
    layout.addView(scroll);

    LinearLayout buttonbar = new LinearLayout(context);
    buttonbar.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    );
    barParams.topMargin = (int) (20 * density);
    buttonbar.setLayoutParams(barParams);
    int btnPad = (int) (14 * density);
    int btnMargin = (int) (8 * density);

    Button stop = new Button(context);
    stop.setText("Ton aus");
    stop.setTextSize(17);
    stop.setTypeface(stop.getTypeface(), Typeface.BOLD);
    stop.setBackgroundColor(bgColor);
    stop.setTextColor(Color.WHITE);
    stop.setPadding(0, btnPad, 0, btnPad);
    // Width 0 and weight 1 on both buttons split the bar into equal halves; only the close button
    // gets a start margin, which makes the 8 dp gap between them.
    stop.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // SoundPlayer's stop acts on the shared static player, so this ends any sound started by
    // either SoundPlayer instance; the overlay itself stays open.
    stop.setOnClickListener(view -> SoundPlayer.primary.stop());
    buttonbar.addView(stop);

    Button close = new Button(context);
    close.setText("Zur App");
    close.setTextSize(17);
    close.setTypeface(close.getTypeface(), Typeface.BOLD);
    close.setBackgroundColor(Color.parseColor("#616161"));
    close.setTextColor(Color.WHITE);
    close.setPadding(0, btnPad, 0, btnPad);
    LinearLayout.LayoutParams closeParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    closeParams.setMarginStart(btnMargin);
    close.setLayoutParams(closeParams);
    close.setOnClickListener(
        view -> {
          // The overlay is removed before the app is launched. FLAG_ACTIVITY_NEW_TASK is needed
          // because context can be the application context that postAlert passes, not an activity.
          // A null launch intent just skips the launch.
          remove(context);
          Intent launch = context.getPackageManager()
              .getLaunchIntentForPackage(context.getPackageName());
          if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
          }
        }
    );
    buttonbar.addView(close);
    layout.addView(buttonbar);

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    );
    layoutParams.setMargins(margin, margin, margin, margin);
    root.addView(layout, layoutParams);

    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;

    // The flags keep the screen on while the window shows, let it appear above the lock screen and
    // turn the screen on, and let it cover the whole display.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        type,
        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        PixelFormat.TRANSLUCENT
    );
    params.gravity = Gravity.TOP | Gravity.START;

    // Vollbild auch unter der Statusleiste (Notch/Display-Cutout).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      params.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    // The static fields are set only after addView succeeds. On failure they stay null from the
    // earlier remove, so a later remove returns at once.
    try {
      wm.addView(root, params);
      overlayView = root;
      windowManager = wm;
    } catch (Exception e) {
      // Fehler beim Hinzufügen -> Overlay wird nicht angezeigt.
    }
  }

  public static void remove(@NonNull Context context) {
    if (overlayView == null) {
      return;
    }

    // Prefers the WindowManager the view was added with and falls back to the context's own only
    // if that was cleared; removal errors are swallowed and both fields are reset either way.
    WindowManager wm = windowManager;
    if (wm == null) {
      wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    try {
      wm.removeView(overlayView);
    } catch (Exception ignored) {
    }

    overlayView = null;
    windowManager = null;
  }

  /**
   * Thread-sicherer Einstieg für Aufrufe aus anderen Threads: prüft die
   * Overlay-Berechtigung und zeigt das Overlay auf dem Haupt-Thread.
   */
  public static void postAlert(
      @NonNull final Context context,
      @NonNull final String title,
      @NonNull final String body,
      @NonNull final String prioLabel,
      final int notificationId
  ) {
    // Without overlay permission the alert is dropped here rather than failing later inside
    // addView.
    if (!Settings.canDrawOverlays(context.getApplicationContext())) {
      return;
    }

    final Context app = context.getApplicationContext();
    mainHandler.post(
        () -> show(app, title, body, prioLabel)
    );
  }

  /**
   * Entfernt das Overlay auf dem Haupt-Thread.
   */
  public static void removeLater(@NonNull final Context context) {
    mainHandler.post(() -> remove(context));
  }
}
