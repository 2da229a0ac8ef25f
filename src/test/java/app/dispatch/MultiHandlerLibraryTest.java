/*
 * Tests MultiHandler, a class built from an integer kind and a target object whose callback
 * methods each act on that target, by checking the visible effect of each call. The callbacks
 * covered are image frames, surface requests, task success, failure and completion, reflective
 * construction, a gzip JSON HTTP post and completer attachment. Most calls run inline through
 * Runnable::run executors, so each assertion can follow its call directly. Shared state stays
 * inside each test, apart from Robolectric's log capture, which is read by tag.
 */
package app.dispatch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import q0.Completer;
import q0.CompleterFuture;
import q0.ResolvableFuture;
import t.FrameTracker;
import t.ImageProxy;
import t.SurfaceRequest;
import z.ImageReaderProxy;

@RunWith(RobolectricTestRunner.class)
public class MultiHandlerLibraryTest {
    /**
     * Constructor targets for construct(): one whose constructor throws, one that is abstract, one
     * that is private and one with no no-arg constructor.
     */
    static class Throws { Throws() { throw new IllegalStateException("ctor"); } }
    abstract static class Abstract { Abstract() { } }
    static class Hidden { private Hidden() { } }
    /**
     * The constructor stores n + 1, so a field of 0 after construct() shows the instance was
     * allocated without running any constructor.
     */
    static class NoDefault { final int n; NoDefault(int n) { this.n = n + 1; } }

    @Test
    public void onImageAvailableFeedsZslSinkOrCountsFramesUnderLock() throws Exception {
        m.ZslControl zsl = new m.ZslControl(2);
        MultiHandler zslHandler = new MultiHandler(17, zsl);
        ImageProxy image = new ImageProxy() { };
        // Three readers in turn: one yields an image, one yields null and one throws; only the
        // first image may reach the sink.
        zslHandler.onImageAvailable(() -> image);
        zslHandler.onImageAvailable(() -> null);
        // The exception is caught and logged under the ZslControlImpl tag instead of escaping
        // onImageAvailable, as the log assertion below checks.
        zslHandler.onImageAvailable(() -> { throw new IllegalStateException("closed"); });
        assertEquals(List.of(image), new ArrayList<>(zsl.sink.images));
        assertEquals("Failed to acquire latest image IllegalStateException = closed",
                ShadowLog.getLogsForTag("ZslControlImpl").get(0).msg);

        ImageReaderProxy reader = () -> null;
        List<Object> handedOn = new ArrayList<>();
        FrameTracker[] tracker = new FrameTracker[1];
        // The one-slot array lets the lambda read the tracker's frameCount at the moment the
        // reader is handed on, recording it next to the reader.
        tracker[0] = new FrameTracker(r -> handedOn.add(List.of(r, tracker[0].frameCount)));
        Thread frame = new Thread(() -> new MultiHandler(0, tracker[0]).onImageAvailable(reader));
        // Holding the tracker's lock here blocks the worker thread, so it being still alive after
        // 200 ms with a count of 0 shows that kind 0 increments frameCount only inside that lock.
        synchronized (tracker[0].lock) {
            frame.start();
            frame.join(200);
            assertTrue(frame.isAlive());
            assertEquals(0, tracker[0].frameCount);
        }
        // Once the lock is released the worker finishes; the recorded count of 1 shows the
        // increment happens before the reader is handed on.
        frame.join(5000);
        assertEquals(List.of(List.of(reader, 1)), handedOn);
    }

    @Test
    public void onSurfaceRequestedSetsCallbackAndSizeBeforeFetchingSurface_acceptAndApplyForward() {
        SurfaceRequest request = new SurfaceRequest(new Size(640, 480));
        Surface surface = new Surface(new SurfaceTexture(0));
        List<Object> calls = new ArrayList<>();
        new MultiHandler(0, new TextureRegistry.SurfaceProducer() {
            public void setCallback(Callback callback) { calls.add(((a6.ConfigHolder) callback).target); }
            public void setSize(int width, int height) { calls.add(width + "x" + height); }
            public Surface getSurface() { calls.add("surface"); return surface; }
        }).onSurfaceRequested(request);
        // The order matters: the producer gets its callback, wrapping the request, and its size
        // before getSurface() is called.
        assertEquals(List.of(request, "640x480", "surface"), calls);
        assertSame(surface, request.surface);
        // The request receives the surface, and its result callback wraps that same surface.
        assertSame(surface, request.resultCallback.target);

        t.ImageEvent event = new t.ImageEvent() { };
        List<Object> accepted = new ArrayList<>();
        // With a Consumer target, accept() passes the event straight through.
        new MultiHandler(0, (t.Consumer) accepted::add).accept(event);
        assertEquals(List.of(event), accepted);
        ResolvableFuture mapped = new ResolvableFuture();
        // apply() returns whatever the Mapper returns for the same argument, here the future
        // mapped from "x".
        assertSame(mapped, new MultiHandler(0, (a0.Mapper) v -> "x".equals(v) ? mapped : null).apply("x"));
    }

    @Test
    public void onSuccessGetAndOnFailure() {
        List<Object> values = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Kinds 9 and 1 with different sink types both forward the success value unchanged.
        Tasks.forResult("v").addOnSuccessListener(Runnable::run, new MultiHandler(9, (k6.ValueSink) values::add));
        Tasks.forResult("w").addOnSuccessListener(Runnable::run, new MultiHandler(1, (k6.ErrorSink) others::add));
        assertEquals(List.of("v"), values);
        assertEquals(List.of("w"), others);
        Object target = new Object();
        // get() ignores its argument and returns the target for kind 0.
        assertSame(target, new MultiHandler(0, target).get(new m.ClientSettings()));
        MultiHandler onError = new MultiHandler(0, (u7.ErrorCallback) errors::add);
        Tasks.forException(new Exception("boom")).addOnFailureListener(Runnable::run, onError);
        // An exception with no message is reported by its class name, so the second entry is
        // "java.lang.IllegalStateException".
        Tasks.forException(new IllegalStateException()).addOnFailureListener(Runnable::run, onError);
        assertEquals(List.of("boom", "java.lang.IllegalStateException"), errors);
    }

    @Test
    public void constructCallsNoArgConstructorOrAllocates() throws Exception {
        // Kind 6 invokes the no-arg Constructor; a throwing constructor is wrapped in a
        // RuntimeException that names the constructor, and the original exception becomes its
        // cause.
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> new MultiHandler(6, Throws.class.getDeclaredConstructor()).construct());
        assertEquals("Failed to invoke constructor 'app.dispatch.MultiHandlerLibraryTest$Throws()' with no args",
                thrown.getMessage());
        assertEquals("ctor", thrown.getCause().getMessage());
        thrown = assertThrows(RuntimeException.class,
                () -> new MultiHandler(6, Abstract.class.getDeclaredConstructor()).construct());
        assertTrue(thrown.getMessage().startsWith("Failed to invoke constructor 'app.dispatch.MultiHandlerLibraryTest$Abstract()'"));
        assertTrue(thrown.getCause() instanceof InstantiationException);
        thrown = assertThrows(RuntimeException.class,
                () -> new MultiHandler(6, Hidden.class.getDeclaredConstructor()).construct());
        assertTrue(thrown.getMessage().startsWith("Unexpected IllegalAccessException occurred (Gson 2.12.0)."));
        assertTrue(thrown.getCause() instanceof IllegalAccessException);

        // Kind 0 with a Class allocates an instance without calling a constructor, which is why n
        // is 0 rather than 1.
        assertEquals(0, ((NoDefault) new MultiHandler(0, NoDefault.class).construct()).n);
        // java.lang.Class cannot be allocated this way, so construct() fails with the advice
        // message and keeps the underlying error as its cause.
        thrown = assertThrows(RuntimeException.class, () -> new MultiHandler(0, Class.class).construct());
        assertEquals("Unable to create instance of class java.lang.Class. Registering an InstanceCreator or a TypeAdapter for"
                + " this type, or adding a no-args constructor may fix this problem.", thrown.getMessage());
        assertNotNull(thrown.getCause());
    }

    @Test
    public void postRequestSendsGzipJsonAndMapsResponses() throws Exception {
        List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The server gunzips every request body and records the method, encoding, content
            // type, API key header and JSON, so the encoding path is checked from the wire.
            String body = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Encoding") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("X-Goog-Api-Key") + " " + body);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/gzip")) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                    // The wait time is sent as a JSON string here and as a number on /plain; both
                    // must parse to a long.
                    out.write("{\"nextRequestWaitMillis\":\"45000\"}".getBytes(UTF_8));
                }
            } else if (path.equals("/plain")) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("{\"other\":[1],\"nextRequestWaitMillis\":7}".getBytes(UTF_8));
            } else if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1/next");
                // 307 with a Location header checks that redirects are reported in the response
                // rather than followed.
                exchange.sendResponseHeaders(307, -1);
            } else {
                exchange.sendResponseHeaders(503, -1);
            }
            // Any other path answers 503 with no body.
            exchange.close();
        });
        server.start();
        try {
            // The fallback encoder throws for any type with no registered encoder, which later
            // makes a payload holding a bare Object fail to encode.
            q4.Config config = new q4.Config((value, encoder) -> { throw new com.google.firebase.encoders.EncodingException("no encoder"); }, true);
            // Payload is encoded as a single "logRequest" field holding its list, giving
            // {"logRequest":["a",1]}.
            config.objectEncoders.put(r2.Payload.class, (value, encoder) -> encoder.add("logRequest", ((r2.Payload) value).logRequests));
            MultiHandler handler = new MultiHandler(0, new q2.TransportBackend(5000, new a6.ConfigHolder(0, config)));
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            r2.Payload payload = new r2.Payload(List.of("a", 1));

            q2.Response response = handler.postRequest(new b0.HttpRequest(new URL(base + "/gzip"), payload, "key"));
            // The gzip response is decompressed and "45000" is parsed to 45000 ms.
            assertEquals(List.of(200L, 45000L), List.of((long) response.code, response.nextRequestMillis));
            assertEquals("POST gzip application/json key {\"logRequest\":[\"a\",1]}", received.get(0));
            response = handler.postRequest(new b0.HttpRequest(new URL(base + "/plain"), payload, null));
            assertEquals(7L, response.nextRequestMillis);
            // A null key sends no X-Goog-Api-Key header, so getFirst returns null and the record
            // reads "null".
            assertTrue(received.get(1).endsWith(" null {\"logRequest\":[\"a\",1]}"));
            response = handler.postRequest(new b0.HttpRequest(new URL(base + "/moved"), payload, null));
            assertEquals(307, response.code);
            assertEquals(new URL("http://127.0.0.1/next"), response.redirectUrl);
            response = handler.postRequest(new b0.HttpRequest(new URL(base + "/busy"), payload, null));
            // A 503 with no body yields a wait of 0 and no redirect URL.
            assertEquals(List.of(503L, 0L), List.of((long) response.code, response.nextRequestMillis));
            assertNull(response.redirectUrl);
            response = handler.postRequest(new b0.HttpRequest(new URL(base + "/x"), new r2.Payload(List.of(new Object())), null));
            // Encoding failure is answered locally with 400 and nothing is sent, which the final
            // count of four requests confirms.
            assertEquals(400, response.code);
            int closedPort;
            // Binding port 0 and closing the socket leaves a port with no listener, so the
            // connection fails and postRequest reports 500.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            assertEquals(500, handler.postRequest(new b0.HttpRequest(new URL("http://127.0.0.1:" + closedPort + "/"), payload, null)).code);
            assertEquals(4, received.size());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Links a Completer to its future so attachCompleter can resolve the future the test waits on.
     */
    private static Completer completer() {
        Completer completer = new Completer();
        completer.future = new CompleterFuture(completer);
        return completer;
    }

    @Test
    public void attachCompleterChecksRepeatingRequestOrShutsDownOnce() throws Exception {
        ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
        m.CameraRequestQueue queue = new m.CameraRequestQueue(cameraExecutor);
        queue.repeatingRequest = new Object();
        Completer check = completer();
        // Kind 15 returns a description tag and checks on the camera executor whether a repeating
        // request is set; a non-null one resolves to true.
        assertEquals("isRepeatingRequestAvailable", new MultiHandler(15, queue).attachCompleter(check));
        assertEquals(true, check.future.get(5, TimeUnit.SECONDS));
        cameraExecutor.shutdown();
        Completer refused = completer();
        // After the executor is shut down the check cannot be submitted, so the future fails with
        // the shutdown message instead of hanging.
        new MultiHandler(15, queue).attachCompleter(refused);
        ExecutionException failure = assertThrows(ExecutionException.class, () -> refused.future.get(5, TimeUnit.SECONDS));
        assertEquals("Unable to check if repeating request is available. Camera executor shut down.", failure.getCause().getMessage());

        z.CameraStore store = new z.CameraStore();
        ResolvableFuture slowRelease = new ResolvableFuture();
        AtomicInteger releases = new AtomicInteger();
        // Camera "0" returns a future that stays pending until completed by hand, so shutdown
        // cannot finish before then.
        store.cameras.put("0", () -> { releases.incrementAndGet(); return slowRelease; });
        store.cameras.put("1", () -> { releases.incrementAndGet(); return c0.Futures.EMPTY; });
        AtomicInteger onControllerExecutor = new AtomicInteger();
        ExecutorService lifecycle = Executors.newSingleThreadExecutor();
        t.CameraController controller = new t.CameraController(lifecycle, store,
                r -> { onControllerExecutor.incrementAndGet(); r.run(); });
        Completer first = completer();
        Completer second = completer();
        // Kind 0 with a controller shuts down its lifecycle executor, releases each stored camera
        // and completes the completer only when all releases are done.
        assertEquals("CameraX shutdownInternal", new MultiHandler(0, controller).attachCompleter(first));
        new MultiHandler(0, controller).attachCompleter(second);
        assertTrue(lifecycle.isShutdown());
        assertEquals(2, releases.get());
        // Both completers stay pending while any release is unfinished, even though a second
        // shutdown was requested.
        assertFalse(first.future.isDone() || second.future.isDone());
        slowRelease.complete(null);
        assertTrue(first.future.isDone() && second.future.isDone());
        // Two hops through the controller's executor, one for each attached completer, after the
        // slow release completes.
        assertEquals(2, onControllerExecutor.get());

        Completer empty = completer();
        new MultiHandler(0, new t.CameraController(Executors.newSingleThreadExecutor(), new z.CameraStore(), Runnable::run))
                .attachCompleter(empty);
        // With no cameras in the store, shutdown completes at once.
        assertTrue(empty.future.isDone());
    }

    /**
     * Attaches a handler of the given kind as a completion listener, running it inline so effects
     * are visible straight after the call.
     */
    private static void complete(Task<?> task, int kind, Object target) {
        task.addOnCompleteListener(Runnable::run, new MultiHandler(kind, target));
    }

    @Test
    public void onCompleteByKind() {
        Intent intent = new Intent().putExtra(IntentHandler.EXTRA_WAKEFUL, true);
        complete(Tasks.forResult(null), 0, intent);
        // Kind 0 marks the intent's wakeful extra false once the task completes.
        assertFalse(intent.getBooleanExtra(IntentHandler.EXTRA_WAKEFUL, true));
        List<Object> sent = new ArrayList<>();
        complete(Tasks.forResult(null), 1, new PendingChannel(sent::add));
        // Kind 1 forwards the task's null result to the pending channel.
        assertEquals(Arrays.asList((Object) null), sent);
        ScheduledFuture<?> timeout = Executors.newSingleThreadScheduledExecutor().schedule(() -> { }, 1, TimeUnit.HOURS);
        complete(Tasks.forResult(null), 2, timeout);
        // Kind 2 cancels the scheduled timeout when the task completes.
        assertTrue(timeout.isCancelled());

        List<Object> replies = new ArrayList<>();
        // Kind 3 puts the result in front of the reply's existing items, giving [null, "a"]; a
        // failure sends only the exception's string form.
        complete(Tasks.forResult(null), 3, new e7.PendingReply(0, new ArrayList<>(List.of("a")), replies::add));
        complete(Tasks.forException(new Exception("x")), 3, new e7.PendingReply(0, new ArrayList<>(), replies::add));
        e7.ReplyData data = new e7.ReplyData();
        e7.ReplyMessage message = new e7.ReplyMessage();
        // Kind 4 puts the task result in front of the reply's existing items for each of these
        // replies: data, the list [1], and message followed by "b".
        complete(Tasks.forResult(data), 4, new e7.PendingReply(3, new ArrayList<>(), replies::add));
        complete(Tasks.forResult(List.of(1)), 4, new e7.PendingReply(4, new ArrayList<>(), replies::add));
        complete(Tasks.forResult(message), 4, new e7.PendingReply(5, new ArrayList<>(List.of("b")), replies::add));
        assertEquals(List.of(Arrays.asList(null, "a"), List.of("java.lang.Exception: x"), List.of(data),
                List.of(List.of(1)), List.of(message, "b")), replies);

        List<Object> results = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object value) { results.add(value); }
            public void error(String code, String msg, Object details) { results.add(Arrays.asList(code, msg, details)); }
            public void notImplemented() { results.add("notImplemented"); }
        };
        complete(Tasks.forResult("token"), 5, result);
        complete(Tasks.forException(new Exception("bad")), 5, result);
        // Kind 5 maps a failure to error("firebase_messaging", message, details), and a cancelled
        // task, which has no exception message, to a null message with a fixed default text in the
        // details map.
        complete(Tasks.forCanceled(), 5, result);
        assertEquals(List.of("token",
                Arrays.asList("firebase_messaging", "bad", Map.of("code", "unknown", "message", "bad")),
                Arrays.asList("firebase_messaging", null, Map.of("code", "unknown", "message", "An unknown error has occurred."))),
                results);

        AtomicInteger closed = new AtomicInteger();
        complete(Tasks.forResult(null), 6, (z5.Resource) closed::incrementAndGet);
        // Kind 6 closes the resource exactly once when the task completes.
        assertEquals(1, closed.get());
    }
}
