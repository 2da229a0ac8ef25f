/*
 * Runs when a MediaPlayer finishes. It lowers the shared PlaybackController.activeCount, then
 * stops and releases the player held in PlaybackController.currentPlayer, not the one passed in.
 * It then clears that field and tells the controller that playback has ended.
 */
package app.alert;

import android.media.MediaPlayer;

import media.PlaybackController;

// MediaPlayer.OnCompletionListener: gibt den aktuellen Player frei und meldet das Ende an den Controller.
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final PlaybackController controller;

    public PlaybackCompletionListener(PlaybackController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        PlaybackController.activeCount = PlaybackController.activeCount - 1;
        MediaPlayer currentPlayer = PlaybackController.currentPlayer;
        if (currentPlayer != null) {
            try {
                // isPlaying can throw in some player states; the catch makes sure release still
                // runs.
                if (currentPlayer.isPlaying()) {
                    currentPlayer.stop();
                }
            } catch (Exception unused) {
            }
            currentPlayer.release();
        }
        PlaybackController.currentPlayer = null;
        controller.onPlaybackFinished();
    }
}
