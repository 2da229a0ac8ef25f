/*
 * Robolectric tests for the priority-1 alert activity, the alert overlay window and their click
 * listeners. setUp clears the last payload and the overlay view so tests do not see each other's
 * alert, and starts a looping secondary sound so a click can be checked by whether
 * SoundPlayer.player becomes null. Views are checked by walking the tree into one string of
 * TextView texts joined by |, clicking a button by its label in the same walk.
 */
package app.alert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.core.graphics.Insets;
import androidx.core.view.*;
import com.example.pager.*;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class Prio1AlertActivityTest {
    /**
     * The two button labels as shown() renders them; they end every alert layout.
     */
    static final String B = "Ton aus|Zur App|";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SoundPlayer.lastPayload = null;
        AlertOverlay.overlayView = null;
        // Every data source reports a 1000 ms length, so the shadow player accepts whatever source
        // the sound player picks.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundPlayer.secondary.play(app, "", true, 1, true);
        assertNotNull(SoundPlayer.player);
    }

    // the texts under v, and clicks the button labelled click
    static String shown(View v, String click) {
        // Depth first: a matching button is clicked before its text is read, and the main looper
        // is idled after each view so work posted by the click has run before the walk goes on.
        if (v instanceof Button && ((Button) v).getText().equals(click)) v.performClick();
        // A Button is a TextView, so its label is part of the result, which is why B ends each
        // expected string.
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += shown(((ViewGroup) v).getChildAt(i), click);
        idle();
        return s;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<View> windows() {
        // The shadow window manager lists the views added to it, which here are overlay windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    ActivityController<Prio1AlertActivity> alert(Intent intent) {
        // setup() runs create, start and resume, so the layout exists before the test reads it.
        return Robolectric.buildActivity(Prio1AlertActivity.class, intent.setClass(app, Prio1AlertActivity.class)).setup();
    }

    @Test
    public void alertActivityShowsAlertAndItsButtonsWork() {
        SoundPlayer.lastPayload = new Payload("T", "B", 5, "D", "");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification 1199 is posted first so the test can show that opening the alert removes
        // it.
        nm.notify(1199, new Notification());
        Prio1AlertActivity a = alert(new Intent()).get();
        View root = a.findViewById(android.R.id.content);
        // The fourth payload field D is shown as title in place of T, and the empty last field
        // gives the label suffix High.
        assertEquals("DRINGEND – High|D|B|" + B, shown(root, null));
        assertNull(shadowOf(nm).getNotification(1199));
        // Back does not finish the alert.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        shown(root, "Ton aus");
        assertNull(SoundPlayer.player);
        // After Ton aus the screen still shows over the lock screen; only Zur App clears
        // show-when-locked, turn-screen-on and keep-screen-on and starts MainActivity with
        // bring_to_foreground.
        assertTrue(shadowOf(a).getShowWhenLocked());
        shown(root, "Zur App");
        assertFalse(shadowOf(a).getShowWhenLocked() || shadowOf(a).getTurnScreenOn());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("bring_to_foreground", false) && a.isFinishing());
    }

    @Test
    public void alertActivityFallbacksNewIntentAndInsets() {
        // With no payload and no extras the title is Pager and the body empty; with a payload
        // whose fourth field is null the title and body come from its first two fields and the
        // label from its last.
        assertEquals("DRINGEND – High|Pager||" + B, shown(alert(new Intent()).get().findViewById(android.R.id.content), null));
        SoundPlayer.lastPayload = new Payload("T", "B", 5, null, "P1");
        ActivityController<Prio1AlertActivity> c = alert(new Intent());
        assertEquals("DRINGEND – P1|T|B|" + B, shown(c.get().findViewById(android.R.id.content), null));
        // The new intent's extras replace title and body, here with an empty body, while the label
        // stays P1.
        c.newIntent(new Intent().putExtra("title", "Neu").putExtra("body", ""));
        ViewGroup root = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("DRINGEND – P1|Neu||" + B, shown(root, null));
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 20)).build());
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) root.getChildAt(0).getLayoutParams();
        // 18 dp around, plus the bars, plus 56 dp at the bottom (density 1)
        assertEquals("18 66 18 94", p.leftMargin + " " + p.topMargin + " " + p.rightMargin + " " + p.bottomMargin);
    }

    @Test
    public void overlayShowsReplacesAndRemoves() {
        AlertOverlay.show(app, "A", "x", "P1");
        // The second show replaces the first overlay, so only one window remains.
        AlertOverlay.show(app, "Titel", "Text", "P2");
        View v = AlertOverlay.overlayView;
        assertEquals(List.of(v), windows());
        // Ton aus stops the sound but leaves the overlay up; Zur App then removes it and starts
        // MainActivity.
        assertEquals("DRINGEND – P2|Titel|Text|" + B, shown(v, "Ton aus"));
        assertNull(SoundPlayer.player);
        assertEquals(List.of(v), windows());
        shown(v, "Zur App");
        assertTrue(windows().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Without overlay permission postAlert shows nothing; once canDrawOverlays is true the
        // same call adds one window.
        AlertOverlay.postAlert(app, "A", "B", "C", 1);
        idle();
        assertNull(AlertOverlay.overlayView);
        ShadowSettings.setCanDrawOverlays(true);
        AlertOverlay.postAlert(app, "A", "B", "C", 1);
        idle();
        assertEquals(1, windows().size());
        // The removal is posted, so the window is gone only after the looper idles.
        AlertOverlay.removeLater(app);
        idle();
        assertTrue(windows().isEmpty());
        AlertOverlay.show(app, "A", "B", "C");
        // Running a StartupTask built with the application and 0 also removes an overlay that is
        // showing.
        new StartupTask(app, 0).run();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void clickListenersStopSoundOrLeaveOverlayForApp() {
        // The listeners act on the shared SoundPlayer.player, so a null view is enough.
        new StopSoundClickListener().onClick(null);
        assertNull(SoundPlayer.player);
        // The primary player is started again so AlertClickListener with 0 has a sound to stop;
        // with 1 it removes the overlay and brings MainActivity forward.
        SoundPlayer.primary.play(app, "", false, 2, true);
        new AlertClickListener(app, 0).onClick(null);
        assertNull(SoundPlayer.player);
        AlertOverlay.show(app, "A", "B", "C");
        new AlertClickListener(app, 1).onClick(null);
        idle();
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("bring_to_foreground", false));
    }
}
