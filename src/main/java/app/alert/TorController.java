/*
 * Connects a Flutter app to a Tor service. When attached to the engine it opens an event channel
 * and a method channel, whose handlers receive this controller, and it registers a receiver for
 * Tor status broadcasts once. isTorReady first probes the local SOCKS port and then asks the
 * service for its bootstrap phase, caching success in bootstrapped. waitForTorReady posts a
 * polling task to the main looper with a two-minute deadline. The public mutable fields hold state
 * shared with the handler objects built with this controller.
 */
package app.alert;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.MultiHandler;

import receivers.BroadcastHandler;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.torproject.jni.TorService;

import kotlin.io.CloseableKt;

import text.StringUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.BinaryMessenger;

import io.flutter.plugin.common.EventChannel;

import handlers.StatusStreamHandler;

import io.flutter.plugin.common.MethodChannel;

public final class TorController implements FlutterPlugin {
    public final Context context;
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Once isTorReady sets this to true, later calls skip the bootstrap-phase query but still
     * probe the port.
     */
    public final AtomicBoolean bootstrapped;
    public final BroadcastHandler statusReceiver;
    /**
     * Set only after the first successful registration, so repeated attach calls register the
     * receiver just once.
     */
    public boolean receiverRegistered;
    public boolean serviceBound;
    public TorService torService;
    public EventChannel.EventSink statusListener;
    public final TorServiceConnection connectionCallback;

    public TorController(Context context) {
        this.context = context;
        this.bootstrapped = new AtomicBoolean(false);
        this.statusReceiver = new BroadcastHandler(1, this);
        this.connectionCallback = new TorServiceConnection(this);
    }

    /**
     * Idempotent: returns at once if the receiver is already registered for this controller.
     */
    public static final void registerStatusReceiver(TorController controller) {
        BroadcastHandler receiver = controller.statusReceiver;
        if (controller.receiverRegistered) return;
        IntentFilter filter = new IntentFilter("org.torproject.android.intent.action.STATUS");
        // From API 33 a runtime receiver must be registered with an export flag.
        if (Build.VERSION.SDK_INT >= 33) {
            controller.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            controller.context.registerReceiver(receiver, filter);
        }
        controller.receiverRegistered = true;
    }

    /**
     * The port comes from the bound service if it reports a positive one, otherwise from the
     * static TorService.socksPort; for example, with torService null the port starts at -1 and
     * falls back to the static value, and if that is also zero or negative the result is false
     * without any network access.
     */
    public final boolean isTorReady() {
        int connectPort = torService != null ? torService.getSocksPort() : -1;
        if (connectPort <= 0) connectPort = TorService.socksPort;
        if (connectPort <= 0) return false;

        // Probe the local SOCKS port; the socket is closed whether or not the connect succeeds.
        try {
            Socket socket = new Socket();
            try {
                // A 1500 ms connect timeout; a refused or slow port throws, and the outer catch
                // turns that into false.
                socket.connect(new InetSocketAddress("127.0.0.1", connectPort), 1500);
            } catch (Throwable connectError) {
                // Closes the socket and attaches any error raised while closing to connectError as
                // a suppressed exception before rethrowing.
                CloseableKt.closeFinally(socket, connectError);
                throw connectError;
            }
            socket.close();
        } catch (Exception ignored) {
            return false;
        }

        // The port answered and bootstrap was already confirmed, so no further query is needed.
        if (bootstrapped.get()) return true;
        // Without a service object the bootstrap phase cannot be read, so an open port alone does
        // not count as ready.
        if (torService == null) return false;

        try {
            String bootstrapStatus = torService.getInfo("status/bootstrap-phase");
            // Either marker counts as fully bootstrapped. A null status throws in contains and is
            // caught below, so it counts as not ready.
            if (!StringUtils.contains(bootstrapStatus, "PROGRESS=100") && !StringUtils.contains(bootstrapStatus, "DONE")) {
                return false;
            }
            // Cached so that later checks only need the port probe.
            bootstrapped.set(true);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        setupChannels(binding);
        registerStatusReceiver(this);
    }

    /**
     * The body is empty, so the status receiver registered on attach stays registered.
     */
    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    /**
     * Both handlers are given this controller, so channel calls act on the same shared state.
     */
    public final void setupChannels(FlutterPluginBinding flutterPluginBinding) {
        BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        new EventChannel(messenger, "com.example.pager/tor_status").setStreamHandler(new StatusStreamHandler(18, this));
        new MethodChannel(messenger, "com.example.pager/tor").setMethodCallHandler(new MultiHandler(24, this));
    }

    /**
     * The deadline is absolute wall-clock time: starting at 1,000 ms, it is 121,000 ms, which is
     * 120 seconds later.
     */
    public final void waitForTorReady(MethodChannel.Result timeoutCallback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        long startTimeout = System.currentTimeMillis();
        long deadline = startTimeout + 120000L;

        // A new flag for each call, so separate waits do not share their checking state.
        AtomicBoolean isChecking = new AtomicBoolean(false);
        mainHandler.post(new PollTask(isChecking, deadline, this, mainHandler, timeoutCallback));
    }
}
