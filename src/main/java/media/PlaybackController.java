package media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import app.alert.PlaybackCompletionListener;
import app.alert.PlaybackUtil;

/**
 * Plays the sound channel's preview: sound is played repeats times, one after the other. The
 * settings are static, so the last play call wins.
 */
public final class PlaybackController {
    public static Context appContext;
    public static String sound;
    public static int repeats;
    public static boolean maxVolume;
    /** Plays still to finish, including the running one. */
    public static int activeCount;
    public static MediaPlayer currentPlayer;

    public final Context context;
    public final FilePicker filePicker;

    public PlaybackController(Context context, FilePicker filePicker) {
        this.context = context;
        this.filePicker = filePicker;
    }

    public final void startPlayback() {
        // A fresh start counts the repeats; a start from onPlaybackFinished keeps the count.
        if (activeCount <= 0) {
            activeCount = repeats;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            if (!PlaybackUtil.setPlayerSource(appContext, player, sound)) {
                throw new IllegalStateException("Sound source not available: " + sound);
            }
            player.setOnCompletionListener(new PlaybackCompletionListener(this));
            player.prepare();
            player.start();
            currentPlayer = player;
        } catch (Exception e) {
            Log.e("PagerSound", "Preview playback failed for " + sound, e);
            player.release();
            activeCount = 0;
        }
    }

    public final void onPlaybackFinished() {
        if (activeCount > 0) {
            startPlayback();
        }
    }

    public static void stopPlayback() {
        activeCount = 0;
        MediaPlayer player = currentPlayer;
        currentPlayer = null;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception ignored) {
            }
            player.release();
        }
    }
}
