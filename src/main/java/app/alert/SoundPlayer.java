package app.alert;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.example.pager.R;

import java.io.File;

import text.StringUtils;

/**
 * Spielt Alarmtöne ab. Ist die Quelle leer oder nicht vorhanden, wird ein
 * Ton aus den APK-Ressourcen (android.resource://) verwendet; Asset-Quellen
 * ("asset:") und lokale Dateien werden direkt gesetzt.
 */
public final class SoundPlayer {

  /**
   * The player field is static, so both instances share one MediaPlayer; stop() on either releases
   * whatever is playing.
   */
  public static final SoundPlayer primary = new SoundPlayer();
  public static final SoundPlayer secondary = new SoundPlayer();
  public static MediaPlayer player = null;

  /** Aktuell gespeicherter Payload. */
  public synchronized Payload getLastPayload() {
    return lastPayload;
  }
  /**
   * Static, so it is the same value for every instance.
   */
  public static volatile Payload lastPayload = null;

  /**
   * Spielt die Quelle ab. Ist {@code force} true, läuft die Wiedergabe über den
   * Alarm-Stream und Alarm- sowie Music-Stream werden auf Maximum gezogen, sonst
   * über den Benachrichtigungs-Stream. {@code loop} = true läuft bis {@link #stop},
   * sonst einmal.
   */
  public void play(
      @NonNull final Context context,
      @NonNull final String source,
      final boolean force,
      final int priority,
      final boolean loop
  ) {
    // Stops any current sound first so at most one player runs.
    stop();

    Context app = context.getApplicationContext();
    Uri uri = null;

    if (!StringUtils.isBlank(source)
        && PlaybackUtil.sourceExists(app, source)) {
      if (source.startsWith("asset:")) {
        uri = Uri.parse("asset://" + PlaybackUtil.toAssetPath(source));
      } else {
        uri = Uri.fromFile(new File(PlaybackUtil.toFilePath(source)));
      }
    }

    if (uri == null) {
      // Fallback tone: priority 1 gives alarm_short, 2 gives pager_classic, and every other value,
      // including 0 and negatives, gives pager_digital.
      int rawRes = switch (priority) {
        case 1 -> R.raw.alarm_short;
        case 2 -> R.raw.pager_classic;
        default -> R.raw.pager_digital;
      };
      uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + rawRes);
    }

    if (uri == null) {
      return;
    }

    if (force) {
      AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
      int maxAlarm = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
      int maxMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Flag 0 changes the alarm and music volumes without UI or a click sound. Nothing here
      // restores the previous levels.
      audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxAlarm, 0);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic, 0);
    }

    MediaPlayer next = null;
    try {
      next = new MediaPlayer();

      AudioAttributes attrs = force
          ? new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build()
          : new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();

      next.setAudioAttributes(attrs);

      boolean assetReady = true;
      // The choice follows the resolved URI, so a missing asset gets the fallback tone too. A false
      // result from PlaybackUtil aborts into the catch block.
      if ("asset".equals(uri.getScheme())) {
        assetReady = PlaybackUtil.setPlayerSource(app, next, source);
      } else {
        // Dateipfad oder android.resource:// (default/Fallback) -> direkt streamen.
        next.setDataSource(app, uri);
      }

      if (!assetReady) {
        throw new IllegalStateException("Sound source not available: " + source);
      }

      next.setVolume(1.0f, 1.0f);
      // Looping players run until stop(). One-shot players release themselves via the completion
      // listener.
      next.setLooping(loop);

      if (!loop) {
        next.setOnCompletionListener(new SoundCompletionListener());
      }

      // prepare() blocks the calling thread until the source is ready.
      next.prepare();
      next.start();
      // Assigned only after start() succeeds, so a failed attempt leaves player null.
      player = next;
    } catch (Exception e) {
      Log.e("PagerSoundPlayer", "Sound playback failed for " + uri, e);
      MediaPlayer current = next;
      if (current != null) {
        try { if (current.isPlaying()) current.stop(); } catch (Exception ignored) {}
        try { current.release(); } catch (Exception ignored) {}
      }
      player = null;
    }
  }

  /** Stoppt und entsorgt den aktuellen Player, falls vorhanden. */
  public synchronized void stop() {
    MediaPlayer current = player;
    if (current != null) {
      try { if (current.isPlaying()) current.stop(); } catch (Exception ignored) {}
      try { current.release(); } catch (Exception ignored) {}
    }
    player = null;
  }
}
