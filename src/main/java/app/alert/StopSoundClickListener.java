/*
 * Click handler that stops sound through SoundPlayer.secondary, which clears the shared static
 * player.
 */
package app.alert;

import android.view.View;

public final class StopSoundClickListener implements View.OnClickListener {

  @Override
  public void onClick(View view) {
    SoundPlayer.secondary.stop();
  }
}
