/*
 * Tests two Runnables. StartupTask with a ProfileInstallerInitializer posts a delayed step to the
 * main looper that writes the profile marker file on another thread. PollTask hands an event
 * record to an EventLogger, which passes each type's records to an EventSource in batches at most
 * once per interval, on its TaskExecutor thread.
 */
package app.alert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import androidx.profileinstaller.ProfileInstallerInitializer;

import core.EventLogger;
import core.EventRecord;
import core.EventType;
import events.EventSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTaskTest {
    @Test
    public void mode1PostsMode2After5To6SecondsWhichWritesProfileOnWorker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File marker = new File(context.getFilesDir(), "profileInstalled");
        long start = SystemClock.uptimeMillis();
        new StartupTask(new ProfileInstallerInitializer(), context).run();
        // Measured from the uptime read before run(), the next main-looper task must fall due
        // between 5 and 6 seconds later.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - start;
        assertTrue("delay " + delay, delay >= 5000 && delay < 6000);
        // Idling 6 s runs the posted step; the marker is written off the main thread, so the test
        // polls up to 100 times 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        for (int i = 0; i < 100 && !marker.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(marker.exists());
    }

    @Test
    public void pollTaskMode1BatchesPerTypeAndLogsOncePerInterval() throws Exception {
        // A 60 s interval: within it each type is handed on only once, and later records are held.
        EventLogger logger = new EventLogger(60_000);
        EventType clicks = new EventType("clicks");
        EventType views = new EventType("views");
        LinkedBlockingQueue<List<Object>> logged = new LinkedBlockingQueue<>();
        // The source copies records and expiry times and notes its thread name, so the assertions
        // see the batch as it was when handed over.
        EventSource source = (type, batch) -> logged.add(
                List.of(type, List.copyOf(batch.records), List.copyOf(batch.expiresAtMs), Thread.currentThread().getName()));
        EventRecord first = new EventRecord("1");
        EventRecord second = new EventRecord("2");
        EventRecord third = new EventRecord("3");
        EventRecord fourth = new EventRecord("4");
        EventRecord fifth = new EventRecord("5");

        new PollTask(logger, clicks, first, 100L, source).run();
        // The first record of a type goes out at once as a batch of one, on the TaskExecutor
        // thread.
        assertEquals(List.of(clicks, List.of(first), List.of(100L), "TaskExecutor"), logged.poll(5, TimeUnit.SECONDS));
        new PollTask(logger, clicks, second, 200L, source).run();
        // second is held because clicks already went out in this interval, while views sends its
        // first record at once.
        new PollTask(logger, views, third, 300L, source).run();
        assertEquals(List.of(views, List.of(third), List.of(300L), "TaskExecutor"), logged.poll(5, TimeUnit.SECONDS));
        new PollTask(logger, clicks, fourth, 400L, source).run();
        // fourth joins the held clicks batch, so nothing arrives within 200 ms.
        assertNull(logged.poll(200, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60_000));
        new PollTask(logger, clicks, fifth, 500L, source).run();
        // After the 60 s have passed, fifth flushes the held clicks batch in order: second,
        // fourth, fifth, with expiry times 200, 400 and 500.
        assertEquals(List.of(clicks, List.of(second, fourth, fifth), List.of(200L, 400L, 500L), "TaskExecutor"),
                logged.poll(5, TimeUnit.SECONDS));
    }
}
