package app.alert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    Application app = RuntimeEnvironment.getApplication();

    ShadowMediaPlayer play(String source, boolean force, int prio, boolean loop) {
        // Every source lasts 500 ms, short enough for the one-shot check to reach completion by
        // idling 600 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SoundPlayer.secondary.play(app, source, force, prio, loop);
        // Null when play left no current player, as after a failed load.
        return SoundPlayer.player == null ? null : shadowOf(SoundPlayer.player);
    }

    @Test
    public void playsFilesOneAtATimeAndOneShotFreesItself() throws Exception {
        File f = new File(app.getFilesDir(), "ton.wav");
        f.createNewFile();
        DataSource file = DataSource.toDataSource(app, Uri.fromFile(f));
        ShadowMediaPlayer first = play(f.getPath(), true, 1, true);
        assertEquals(file, first.getDataSource());
        assertEquals(AudioAttributes.USAGE_ALARM, first.getAudioAttributes().getUsage());
        ShadowMediaPlayer second = play("file://" + f.getPath(), false, 1, false);
        // Starting the second sound has already released the first player (state END).
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(file, second.getDataSource());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, second.getAudioAttributes().getUsage());
        // After 600 ms the 500 ms one-shot has finished, and its completion listener released it
        // and cleared SoundPlayer.player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(SoundPlayer.player);
        assertEquals(ShadowMediaPlayer.State.END, second.getState());
    }

    @Test
    public void missingFileOrAssetFallsBackToTheToneOfItsPriority() {
        // Here the priority 1 missing file gets alarm_short and the priority 4 missing asset gets
        // pager_digital.
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.example.pager/" + com.example.pager.R.raw.alarm_short)),
                play("file:///nicht/da.mp3", false, 1, false).getDataSource());
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.example.pager/" + com.example.pager.R.raw.pager_digital)),
                play("asset:sounds/fehlt.mp3", false, 4, false).getDataSource());
    }

    @Test
    public void sourceThatFailsToLoadReleasesItsPlayer() throws Exception {
        List<ShadowMediaPlayer> made = new ArrayList<>();
        // The create listener keeps each new player's shadow, since SoundPlayer.player stays null
        // when loading throws and the released player could not be reached otherwise.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
        File f = new File(app.getFilesDir(), "kaputt.wav");
        f.createNewFile();
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(f)), new IOException());
        assertNull(play(f.getPath(), false, 2, false));
        assertEquals(ShadowMediaPlayer.State.END, made.get(0).getState());
    }
}
