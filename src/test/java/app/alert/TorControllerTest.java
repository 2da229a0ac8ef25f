/*
 * Robolectric tests for the bridge between Dart and TorService. Each test creates TorService,
 * makes bindService hand out its binder, and starts MainActivity so the Flutter engine's tor and
 * tor_status channels exist; Reply.call sends calls through that engine's messenger. They check
 * that ensureStarted replies wait until Tor is ready and then all get the SOCKS port, that status
 * strings reach the stream only while it is listened to, that the receiver and service connection
 * update the controller, and that a timeout or failed start clears the stopped flag.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.MultiHandler;

import com.example.pager.MainActivity;
import com.example.pager.Reply;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.torproject.jni.TorService;

@RunWith(RobolectricTestRunner.class)
public class TorControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TorService> tor;
    private BinaryMessenger messenger;

    @Before
    public void startAppWithTorService() {
        // Created here and destroyed after each test, so every test starts with a fresh service.
        tor = Robolectric.buildService(TorService.class).create();
        // Android's part: binding the service hands its local binder to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorService.class), tor.get().onBind(null));
        messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getBinaryMessenger();
    }

    @After
    public void stopTor() {
        tor.destroy();
    }

    private void runStartedService() {
        // startService is only recorded, so the test hands the START intent to the service itself
        // and idles a second for the resulting broadcasts and replies.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("org.torproject.android.intent.action.START", started.getAction());
        tor.get().onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void ensureStartedAnswersThePortOnceTorIsReadyAndStreamsItsStatus() {
        // Listening before the first call means every status from the start reaches the list.
        Reply.call(messenger, "com.example.pager/tor_status", "listen");
        Reply first = Reply.call(messenger, "com.example.pager/tor", "ensureStarted");
        Reply waiting = Reply.call(messenger, "com.example.pager/tor", "ensureStarted");
        // Both calls made before Tor is up are held, unanswered.
        assertFalse(first.answered || waiting.answered);

        runStartedService();
        int port = tor.get().getSocksPort();
        // Once Tor is ready, both held replies get the same port.
        assertEquals(port, first.value);
        assertEquals(port, waiting.value);
        List<Object> status = messenger.events("com.example.pager/tor_status");
        // The stream carries the controller's own messages and Tor's STATUS values, in this order.
        assertEquals(Arrays.asList("Tor-Dienst wird gestartet …", "STARTING", "ON", "Tor-Circuit steht (SOCKS 127.0.0.1:" + port + ")",
                "Tor-Circuit steht (SOCKS 127.0.0.1:" + port + ")"), status);

        // Ready: answered at once.
        assertEquals(port, Reply.call(messenger, "com.example.pager/tor", "ensureStarted").value);
        // stop is not handled on the tor channel.
        assertTrue(Reply.call(messenger, "com.example.pager/tor", "stop").notImplemented);

        // After cancel nothing reaches the stream.
        Reply.call(messenger, "com.example.pager/tor_status", "cancel");
        // Whatever the service sends while being destroyed after the cancel, the list stays at
        // five.
        tor.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, status.size());
    }

    @Test
    public void statusReceiverIsRegisteredOnceAndTheConnectionTracksTheService() {
        TorController controller = new TorController(app);
        TorController.registerStatusReceiver(controller);
        // Registering a second time adds no second receiver: one broadcast yields exactly one
        // event, numbered 1.
        TorController.registerStatusReceiver(controller);
        Reply sink = new Reply();
        controller.statusListener = new io.flutter.plugin.common.EventChannel.EventSink() {
            int count;

            @Override
            public void success(Object event) {
                sink.success(++count + ":" + event);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void endOfStream() {
            }
        };
        // setPackage addresses the broadcast to the app itself.
        app.sendBroadcast(new Intent("org.torproject.android.intent.action.STATUS").putExtra("org.torproject.android.intent.extra.STATUS", "ON").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1:ON", sink.value);

        // Connecting stores the bound service and sets serviceBound; disconnecting clears both.
        controller.connectionCallback.onServiceConnected(null, tor.get().onBind(null));
        assertTrue(controller.serviceBound && controller.torService == tor.get());
        controller.connectionCallback.onServiceDisconnected(null);
        assertFalse(controller.serviceBound);
        assertNull(controller.torService);
    }

    @Test
    public void timeoutAndStartFailureClearTheFlagForALaterTry() {
        TorController controller = new TorController(app);
        controller.stopped.set(true);
        Reply timedOut = new Reply();
        // A PollTask whose deadline is 1 ms in the past answers tor_timeout and resets stopped, so
        // a later ensureStarted can try again.
        new PollTask(new AtomicBoolean(false), System.currentTimeMillis() - 1, controller, new Handler(Looper.getMainLooper()), timedOut).run();
        assertEquals("tor_timeout", timedOut.errorCode);
        assertFalse(controller.stopped.get());

        // This context's startService throws, so starting Tor fails.
        TorController failing = new TorController(new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new SecurityException("not allowed");
            }
        });
        Reply failed = new Reply();
        // The failure is answered as tor_start_failed with the exception's message, and stopped is
        // left false.
        new MultiHandler(24, failing).onMethodCall(new MethodCall("ensureStarted", null), failed);
        assertEquals("tor_start_failed", failed.errorCode);
        assertEquals("not allowed", failed.errorMessage);
        assertFalse(failing.stopped.get());
    }
}
