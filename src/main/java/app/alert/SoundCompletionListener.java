/*
 * Completion handler for one-shot sounds. It stops and releases SoundPlayer's shared player, which
 * need not be the MediaPlayer passed in, then clears the static reference.
 */
package app.alert;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;

public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {

  @Override
  public void onCompletion(@NonNull MediaPlayer mediaPlayer) {
    MediaPlayer current = SoundPlayer.player;
    if (current != null) {
      try { if (current.isPlaying()) current.stop(); } catch (Exception ignored) {}
      try { current.release(); } catch (Exception ignored) {}
    }
    SoundPlayer.player = null;
  }
}
