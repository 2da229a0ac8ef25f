package app.dispatch;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.example.pager.MainActivity;
import com.google.android.datatransport.cct.internal.LogResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.encoders.EncodingException;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.reflect.ReflectionHelper;
import com.prireren.flutter_foreground_task.service.ForegroundService;

import io.flutter.view.TextureRegistry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import m.Tasks;
import m.ZslControl;
import m.ClientSettings;

import org.torproject.jni.TorService;

import t.FrameTracker;
import t.ImageListener;
import t.ImageEvent;
import t.SurfaceRequest;
import t.ImageProxy;

import y3.Logger;
import y3.ThreadPools;
import y3.LogUtil;

import z.ImageReaderProxy;
import z.ObjectSink;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.io.CloseableKt;

import java.util.Objects;

import media.FilePicker;
import media.PlaybackController;

import text.StringUtils;

import app.alert.ActivityContextHolder;
import app.alert.AlertLauncher;
import app.alert.AlertNotifier;
import app.alert.ContextHolder;
import app.alert.PagerWatchdog;
import app.alert.PlaybackUtil;
import app.alert.TorController;

/**
 * Each instance adapts one `target` to one of the implemented interfaces. Methods that switch on
 * `kind` cast `target` to the type that kind expects, so a mismatched pair fails with a
 * ClassCastException only when the callback runs. Methods without a switch ignore `kind`.
 */
public final class MultiHandler implements OnSuccessListener, i5.Converter, ImageListener, OnCompleteListener, OnFailureListener, ObjectConstructor, q0.Requester, ObjectSink, c0.Getter, MethodChannel.MethodCallHandler, t.Consumer {
   public final int kind;
   public final Object target;

   public MultiHandler(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * The context argument is ignored; only `kind` and `target` are stored.
    */
   public MultiHandler(int kind, Object ignoredContext, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public void accept(ImageEvent value) {
      ((t.Consumer) this.target).accept(value);
   }

   @Override
   public ListenableFuture apply(Object obj) {
      return (ListenableFuture) ((a0.Mapper) this.target).map(obj);
   }

   @Override
   public void onImageAvailable(ImageReaderProxy imageReaderProxy) {
      switch (this.kind) {
         case 17: {
            ZslControl zslControl = (ZslControl) this.target;
            try {
               // acquireLatestImage may return null when no frame is ready; in that case nothing
               // is forwarded.
               ImageProxy imageProxy = imageReaderProxy.acquireLatestImage();
               if (imageProxy != null) {
                  zslControl.sink.onImage(imageProxy);
               }
            } catch (IllegalStateException e) {
               Logger.warn("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.getMessage());
            }
            return;
         }
         default: {
            FrameTracker tracker = (FrameTracker) this.target;
            // The frame count is raised under the tracker's lock before the frame is handed on, so
            // readers of the count see it include this frame.
            synchronized (tracker.lock) {
               ++tracker.frameCount;
            }

            tracker.onFrame(imageReaderProxy);
            return;
         }
      }
   }

   @Override
   public void onSurfaceRequested(SurfaceRequest request) {
      // The callback is attached and the size set before the surface is fetched, so the surface
      // handed to the request already matches the requested size.
      TextureRegistry.SurfaceProducer producer = (TextureRegistry.SurfaceProducer) this.target;
      producer.setCallback(new a6.ConfigHolder(9, request));
      Size size = request.size;
      producer.setSize(size.getWidth(), size.getHeight());
      Surface surface = producer.getSurface();
      // Each request gets its own single-thread executor for the surface result callback.
      request.provideSurface(surface, Executors.newSingleThreadExecutor(), new e2.SurfaceCallback(2, surface));
   }

   @Override
   public void onSuccess(Object obj) {
      switch (this.kind) {
         case 9:
            ((k6.ValueSink) this.target).accept(obj);
            break;
         default:
            ((k6.ErrorSink) this.target).accept(obj);
      }
   }

   @Override
   public Object get(ClientSettings clientSettings) {
      return this.target;
   }

   @Override
   public Object construct() {
      switch (this.kind) {
         // Kind 6 invokes a no-argument constructor. An exception thrown inside the constructor is
         // rethrown unchecked with its cause, not wrapped in InvocationTargetException.
         case 6: {
            Constructor constructor = (Constructor) this.target;
            Object instance = null;
            try {
               instance = constructor.newInstance();
            } catch (InstantiationException e) {
               throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor)
                     + "' with no args", e);
            } catch (InvocationTargetException e) {
               Tasks.throwAsUnchecked("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args",
                     e.getCause());
            } catch (IllegalAccessException e) {
               Tasks.throwAsUnchecked("Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                     e);
            }
            return instance;
         }
         default: {
            Class cl = (Class) this.target;
            try {
               // Any failure from the fallback allocation is wrapped with a hint listing ways to
               // register a creator for the type.
               return UnsafeAllocator.INSTANCE.newInstance(cl);
            } catch (Exception e) {
               throw new RuntimeException("Unable to create instance of " + cl
                     + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                     e);
            }
         }
      }
   }

   @Override
   public void onFailure(Exception error) {
      u7.ErrorCallback callback = (u7.ErrorCallback) this.target;
      // A null localized message falls back to toString(), so the callback always receives a
      // non-null string.
      String message = error.getLocalizedMessage();
      callback.onError(message == null ? error.toString() : message);
   }

   public q2.Response postRequest(b0.HttpRequest httpRequest) throws IOException {
      q2.TransportBackend backend = (q2.TransportBackend) this.target;
      URL url = httpRequest.url;
      String tag = LogUtil.tag("CctTransportBackend");
      if (Log.isLoggable(tag, Log.INFO)) {
         Log.i(tag, String.format("Making request to: %s", url));
      }

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // The connect timeout is fixed at 30000 ms (30 s); the read timeout comes from the backend.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(backend.readTimeout);
      connection.setDoOutput(true);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
      // The body is always gzip-compressed JSON, so the Content-Encoding header must stay in step
      // with the GZIPOutputStream below.
      connection.setRequestProperty("Content-Encoding", "gzip");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept-Encoding", "gzip");
      String apiKey = httpRequest.apiKey;
      if (apiKey != null) {
         connection.setRequestProperty("X-Goog-Api-Key", apiKey);
      }

      try {
         OutputStream outputStream = connection.getOutputStream();

         // The gzip stream is closed before the raw stream so its trailer is written. Close
         // failures are attached as suppressed so the first exception is the one rethrown.
         try {
            OutputStream gzippedOutputStream = new GZIPOutputStream(outputStream);

            try {
               a6.ConfigHolder encoderConfig = backend.encoderConfig;
               r2.Payload payload = httpRequest.payload;
               BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gzippedOutputStream));
               q4.Config config = (q4.Config) encoderConfig.target;
               q4.Encoder jsonWriter = new q4.Encoder(bufferedWriter, config.objectEncoders, config.valueEncoders,
                     config.fallbackEncoder, config.ignoreNullValues);
               jsonWriter.encode(payload);
               // finish() and flush() push buffered JSON into the gzip stream before it is closed;
               // skipping them could send a truncated body.
               jsonWriter.finish();
               jsonWriter.out.flush();
            } catch (Throwable encodeThrowable) {
               try {
                  gzippedOutputStream.close();
               } catch (Throwable closeThrowable) {
                  encodeThrowable.addSuppressed(closeThrowable);
               }

               throw encodeThrowable;
            }

            gzippedOutputStream.close();
         } catch (Throwable ex) {
            if (outputStream != null) {
               try {
                  outputStream.close();
               } catch (Throwable closeThrowable) {
                  ex.addSuppressed(closeThrowable);
               }
            }

            throw ex;
         }

         if (outputStream != null) {
            outputStream.close();
         }
      } catch (ConnectException | UnknownHostException e) {
         LogUtil.warn("CctTransportBackend", "Couldn't open connection, returning with 500", e);
         return new q2.Response(500, null, 0L);
      } catch (EncodingException | IOException e) {
         LogUtil.warn("CctTransportBackend", "Couldn't encode request, returning with 400", e);
         return new q2.Response(400, null, 0L);
      }

      int responseCode = connection.getResponseCode();
      String statusTag = LogUtil.tag("CctTransportBackend");
      if (Log.isLoggable(statusTag, Log.INFO)) {
         Log.i(statusTag, String.format("Status Code: %d", responseCode));
      }

      LogUtil.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
      LogUtil.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
      // Redirects are not followed (see setInstanceFollowRedirects above). For 301, 302 and 307
      // the Location header is returned so the caller can retry against it. Every other non-200
      // code is passed through with no body and a next-request time of 0.
      if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
         if (responseCode != 200) {
            return new q2.Response(responseCode, null, 0L);
         }

         // Both streams are closed; when the body is not gzipped they are the same stream.
         try (InputStream inputStream = connection.getInputStream();
               InputStream responseStream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                     ? new GZIPInputStream(inputStream) : inputStream) {
            long nextRequestMillis = LogResponse.fromJson(new BufferedReader(new InputStreamReader(responseStream))).getNextRequestWaitMillis();
            return new q2.Response(responseCode, null, nextRequestMillis);
         }
      }

      String location = connection.getHeaderField("Location");
      return new q2.Response(responseCode, new URL(location), 0L);
   }

   @Override
   public Object attachCompleter(q0.Completer completer) {
      switch (this.kind) {
         case 15: {
            m.CameraRequestQueue queue = (m.CameraRequestQueue) this.target;
            // A shut-down executor fails the completer rather than throwing, so the caller always
            // gets a settled future. The returned string is only a debug tag.
            try {
               queue.executor.execute(new m.RepeatRequest(queue, completer, 0));
            } catch (RejectedExecutionException e) {
               completer.fail(new RuntimeException("Unable to check if repeating request is available. Camera executor shut down."));
            }

            return "isRepeatingRequestAvailable";
         }
         default: {
            t.CameraController controller = (t.CameraController) this.target;
            controller.lifecycle.shutdown();
            z.CameraStore repository = controller.repository;
            ListenableFuture future;
            synchronized (repository.lock) {
               boolean empty = repository.cameras.isEmpty();
               future = repository.deinitFuture;
               // With no cameras and no pending deinit, an already completed future is used and
               // the shutdown listener runs at once.
               if (empty) {
                  if (future == null) {
                     future = c0.Futures.EMPTY;
                  }
               } else {
                  // Only the first shutdown while cameras are registered creates the deinit
                  // future. A repeated call finds the cameras map empty and returns the stored
                  // future, so every caller waits on the same completion.
                  if (future == null) {
                     q0.Completer deinitCompleter = new q0.Completer();
                     deinitCompleter.cancellationFuture = new q0.ResolvableFuture();
                     q0.CompleterFuture deinitFuture = new q0.CompleterFuture(deinitCompleter);
                     future = deinitFuture;
                     deinitCompleter.future = deinitFuture;
                     deinitCompleter.tag = m.CameraState.class;

                     try {
                        synchronized (repository.lock) {
                           repository.deinitCompleter = deinitCompleter;
                        }

                        deinitCompleter.tag = "CameraRepository-deinit";
                     } catch (Exception e) {
                        deinitFuture.fail(e);
                     }

                     repository.deinitFuture = deinitFuture;
                  }

                  // Cameras are recorded as pending before any release starts, so a release that
                  // completes at once on the direct executor still finds its entry.
                  repository.pendingCameras.addAll(repository.cameras.values());
                  for (z.CameraHolder camera : (Collection<z.CameraHolder>) repository.cameras.values()) {
                     camera.release().addListener(new t.ControllerCallback(9, repository, camera), ThreadPools.directExecutor());
                  }

                  // Clearing the map under the lock keeps a second shutdown from releasing the
                  // same cameras twice.
                  repository.cameras.clear();
               }
            }

            // The completer is resolved from the deinit future on the controller's executor, not
            // on the thread that finished the last release.
            future.addListener(new t.ControllerCallback(1, controller, completer), controller.executor);
            return "CameraX shutdownInternal";
         }
      }
   }

   @Override
   public void onComplete(Task task) {
      String message = null;
      switch (this.kind) {
         case 0:
            IntentHandler.handle((Intent) this.target);
            return;
         case 1:
            ((PendingChannel) this.target).sender.send(null);
            return;
         case 2:
            ((ScheduledFuture) this.target).cancel(false);
            return;
         case 3: {
            e7.PendingReply reply = (e7.PendingReply) this.target;
            // On success a null is put in front of the reply values before sending; on failure the
            // exception goes to the reply's own failure path.
            if (task.isSuccessful()) {
               switch (reply.kind) {
                  case 0: {
                     ArrayList values = reply.values;
                     values.add(0, null);
                     reply.channel.reply(values);
                     break;
                  }
                  case 1: {
                     ArrayList values = reply.values;
                     values.add(0, null);
                     reply.channel.reply(values);
                     break;
                  }
                  default: {
                     ArrayList values = reply.values;
                     values.add(0, null);
                     reply.channel.reply(values);
                     break;
                  }
               }
            } else {
               reply.fail(task.getException());
            }
            return;
         }
         case 4: {
            e7.PendingReply reply = (e7.PendingReply) this.target;
            // On success the task result is put in front of the reply values, cast to the type
            // that the reply kind expects.
            if (task.isSuccessful()) {
               Object value = task.getResult();
               switch (reply.kind) {
                  case 3: {
                     e7.ReplyData data = (e7.ReplyData) value;
                     ArrayList values = reply.values;
                     values.add(0, data);
                     reply.channel.reply(values);
                     break;
                  }
                  case 4: {
                     List list = (List) value;
                     ArrayList values = reply.values;
                     values.add(0, list);
                     reply.channel.reply(values);
                     break;
                  }
                  default: {
                     e7.ReplyMessage replyMessage = (e7.ReplyMessage) value;
                     ArrayList values = reply.values;
                     values.add(0, replyMessage);
                     reply.channel.reply(values);
                     break;
                  }
               }
            } else {
               reply.fail(task.getException());
            }
            return;
         }
         case 5: {
            MethodChannel.Result callback = (MethodChannel.Result) this.target;
            if (task.isSuccessful()) {
               callback.success(task.getResult());
            } else {
               Throwable error = task.getException();
               if (error != null) {
                  message = error.getMessage();
               }

               // The details always carry code "unknown". Their message falls back to fixed text
               // when there is no exception, while the top-level message stays null in that case.
               HashMap<String, Object> details = new HashMap<>();
               details.put("code", "unknown");
               if (error != null) {
                  details.put("message", error.getMessage());
               } else {
                  details.put("message", "An unknown error has occurred.");
               }

               callback.error("firebase_messaging", message, details);
            }
            return;
         }
         default:
            ((z5.Resource) this.target).close();
      }
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      boolean ok = true;
      switch (this.kind) {
      case 19: {
         PlaybackController controller = (PlaybackController) target;
         Context context = controller.context;
         String method = call.method;
         if (method != null) {
            switch (method) {
            case "pick": {
               Integer prioArg = (Integer) call.argument("prio");
               int prio = prioArg != null ? prioArg : 1;
               FilePicker picker = controller.filePicker;
               if (picker == null) {
                  result.error("NO_ACTIVITY", "Dateiauswahl nicht verf\u00fcgbar", null);
                  return;
               }

               picker.pick(prio, result);
               return;
            }
            case "play": {
               String sound = (String) call.argument("sound");
               if (sound == null) {
                  sound = "";
               }

               Integer repeatsArg = (Integer) call.argument("repeats");
               int repeats = repeatsArg != null ? repeatsArg : 1;
               Boolean maxVolumeArg = (Boolean) call.argument("maxVolume");
               boolean maxVolume = maxVolumeArg != null ? maxVolumeArg : false;
               // Repeats are clamped to at least 1, e.g. 0 or -3 become 1.
               if (repeats < 1) {
                  repeats = 1;
               }

               // Any current playback is stopped first, so a call with a blank or missing sound
               // acts as a stop and still reports success.
               PlaybackController.stopPlayback();
               if (!StringUtils.isBlank(sound) && PlaybackUtil.sourceExists(context, sound)) {
                  // The settings are held in static fields, so they are shared across controller
                  // instances and the last play call wins.
                  PlaybackController.appContext = context.getApplicationContext();
                  PlaybackController.sound = sound;
                  PlaybackController.repeats = repeats;
                  PlaybackController.maxVolume = maxVolume;
                  // Raising the stream to its maximum happens before playback starts so the first
                  // repeat is already at full volume, with no flags.
                  if (maxVolume) {
                     Context applicationContext = context.getApplicationContext();
                     AudioManager audioManager = (AudioManager) applicationContext.getSystemService("audio");
                     audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                  }

                  controller.startPlayback();
               }

               result.success(null);
               return;
            }
            case "stop":
               PlaybackController.stopPlayback();
               result.success(null);
               return;
            case "title": {
               String sound = (String) call.argument("sound");
               if (sound == null) {
                  sound = "";
               }

               String title;
               if (StringUtils.isBlank(sound)) {
                  title = "Nicht ausgewählt";
               } else if (sound.startsWith("asset:")) {
                  String assetPath = StringUtils.stripAssetPrefix(sound);
                  String assetName = StringUtils.substringAfterLast(assetPath, '/', assetPath);
                  if (StringUtils.isBlank(assetName)) {
                     title = "Standardton";
                  } else {
                     title = assetName.concat(" (Standard)");
                  }
               } else {
                  // An existing file gives its own name. A path that is neither a content nor a
                  // file URI falls back to its last segment, and a blank result uses the generic
                  // label.
                  String path = PlaybackUtil.toFilePath(sound);
                  File file = new File(path);
                  if (file.exists()) {
                     title = file.getName();
                  } else if (!sound.startsWith("content://") && !sound.startsWith("file://")) {
                     title = new File(path).getName();
                     if (StringUtils.isBlank(title)) {
                        title = "Audiodatei";
                     }
                  } else {
                     // Ask the content resolver for the display name; any failure falls back to the generic label.
                     String displayName = null;
                     try {
                        Uri uri = Uri.parse(sound);
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                           try {
                              // A provider without a display-name column, or an empty cursor,
                              // leaves the name null and the generic label is used.
                              int index = cursor.getColumnIndex("_display_name");
                              if (index >= 0 && cursor.moveToFirst()) {
                                 displayName = cursor.getString(index);
                              }
                           } catch (Throwable e) {
                              // The cursor is closed before the exception is rethrown to the outer
                              // catch, which turns any failure into the generic label.
                              CloseableKt.closeFinally(cursor, e);
                              throw e;
                           }

                           cursor.close();
                        }
                     } catch (Exception e) {
                        displayName = null;
                     }

                     if (displayName != null) {
                        title = displayName;
                     } else {
                        title = "Audiodatei";
                     }
                  }
               }

               result.success(title);
               return;
            }
            default:
               break;
            }
         }

         result.notImplemented();
         return;
      }
      case 20: {
         ActivityContextHolder holder = (ActivityContextHolder) target;
         if (Objects.equals(call.method, "bringToForeground")) {
            AlertLauncher.wakeAndLaunch(holder.activity);
            result.success(null);
         } else {
            result.notImplemented();
         }
         return;
      }
      case 21: {
         ActivityContextHolder holder = (ActivityContextHolder) target;
         Context appContext = holder.appContext;
         String method = call.method;
         if (method != null) {
            switch (method) {
            case "bringPrio1ToForeground": {
               String title = (String) call.argument("title");
               if (title == null) {
                  title = "Pager";
               }

               String prioLabelArg = (String) call.argument("prioLabel");
               String prioLabel = prioLabelArg == null ? "High" : prioLabelArg;
               String bodyArg = (String) call.argument("body");
               String body = bodyArg == null ? "" : bodyArg;
               String soundArg = (String) call.argument("sound");
               String sound = soundArg == null ? "" : soundArg;
               Integer idArg = (Integer) call.argument("id");
               int id = idArg != null ? idArg : 1;
               // The activity is preferred as context when one is attached, and the application
               // context is used otherwise.
               Context context = appContext;
               MainActivity activity = holder.activity;
               if (activity != null) {
                  context = activity;
               }

               // The title is passed twice, once for the alert heading and once in a later
               // parameter, so both show the same text.
               AlertLauncher.showAlert(context, title, body, title, prioLabel, sound, id);
               result.success(Boolean.TRUE);
               return;
            }
            case "canDrawOverlays": {
               Boolean canDraw = Settings.canDrawOverlays(appContext.getApplicationContext());
               result.success(canDraw);
               return;
            }
            case "canUseFullScreenIntent": {
               Boolean canShow = AlertLauncher.canShowFullScreen(appContext);
               result.success(canShow);
               return;
            }
            case "dispatchBackgroundAlert": {
               String titleArg = (String) call.argument("title");
               String title = titleArg == null ? "Pager" : titleArg;
               String prioLabelArg = (String) call.argument("prioLabel");
               String prioLabel = prioLabelArg == null ? "Quiet" : prioLabelArg;
               String bodyArg = (String) call.argument("body");
               String body = bodyArg == null ? "" : bodyArg;
               Integer prioArg = (Integer) call.argument("prio");
               int prio = prioArg != null ? prioArg : 4;
               String soundArg = (String) call.argument("sound");
               String sound = soundArg == null ? "" : soundArg;
               Integer idArg = (Integer) call.argument("id");
               int id = idArg != null ? idArg : 1;
               Context context = appContext;
               MainActivity activity = holder.activity;
               if (activity != null) {
                  context = activity;
               }

               AlertNotifier.postAlertNotification(context, title, prioLabel, body, prio, sound, id);
               result.success(Boolean.TRUE);
               return;
            }
            case "openOverlaySettings": {
               Context context = holder.activity;
               if (context == null) {
                  context = appContext;
               }

               Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                     Uri.parse("package:" + context.getPackageName()));
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startActivity(intent);
               result.success(Boolean.TRUE);
               return;
            }
            case "openFullScreenIntentSettings": {
               Context context = holder.activity;
               if (context == null) {
                  context = appContext;
               }

               // Below API 34 nothing is opened, yet the call still reports TRUE.
               if (Build.VERSION.SDK_INT >= 34) {
                  Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                  intent.setData(Uri.parse("package:" + context.getPackageName()));
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  context.startActivity(intent);
               }

               result.success(Boolean.TRUE);
               return;
            }
            default:
               break;
            }
         }

         result.notImplemented();
         return;
      }
      case 22: {
         Context appContext = ((ContextHolder) target).context;
         String method = call.method;
         if (method != null) {
            switch (method) {
            case "showMessage": {
               String titleArg = (String) call.argument("title");
               String title = titleArg == null ? "Pager" : titleArg;
               String prioLabelArg = (String) call.argument("prioLabel");
               String prioLabel = prioLabelArg == null ? "Quiet" : prioLabelArg;
               String bodyArg = (String) call.argument("body");
               String body = bodyArg == null ? "" : bodyArg;
               Integer idArg = (Integer) call.argument("id");
               int id = idArg != null ? idArg : 1;
               Integer prioArg = (Integer) call.argument("prio");
               int prio = prioArg != null ? prioArg : 4;
               String soundArg = (String) call.argument("sound");
               String sound = soundArg == null ? "" : soundArg;
               Context applicationContext = appContext.getApplicationContext();
               // Masking with Integer.MAX_VALUE clears the sign bit so the notification id is
               // never negative, e.g. -1 becomes 2147483647 and -5 becomes 2147483643. Positive
               // ids are unchanged.
               AlertNotifier.postAlertNotification(applicationContext, title, prioLabel, body, prio, sound, id & Integer.MAX_VALUE);
               result.success(null);
               return;
            }
            // This method only acknowledges the call; it does nothing else.
            case "preparePrio1Alert":
               result.success(null);
               return;
            case "showPrio1": {
               String titleArg = (String) call.argument("title");
               String title = titleArg == null ? "Pager" : titleArg;
               String prioLabelArg = (String) call.argument("prioLabel");
               String prioLabel = prioLabelArg == null ? "High" : prioLabelArg;
               String bodyArg = (String) call.argument("body");
               String body = bodyArg == null ? "" : bodyArg;
               Integer idArg = (Integer) call.argument("id");
               int id = idArg != null ? idArg : 1;
               String soundArg = (String) call.argument("sound");
               String sound = soundArg == null ? "" : soundArg;
               Context applicationContext = appContext.getApplicationContext();
               // The priority is always 1 here; no "prio" argument is read for this method.
               AlertNotifier.postAlertNotification(applicationContext, title, prioLabel, body, 1, sound, id & Integer.MAX_VALUE);
               result.success(null);
               return;
            }
            default:
               break;
            }
         }

         result.notImplemented();
         return;
      }
      // All settings screens are launched from the activity when present, otherwise from the
      // application context. Checks that need no UI always use the application context.
      case 23: {
         ActivityContextHolder holder = (ActivityContextHolder) target;
         Context context = holder.activity;
         Context appContext = holder.appContext;
         if (context == null) {
            context = appContext;
         }

         String method = call.method;
         if (method != null) {
            switch (method) {
            case "getAutostartHint": {
               String manufacturerValue = Build.MANUFACTURER;
               // Lower-casing with the root locale keeps the substring matches independent of the
               // device language.
               Locale locale = Locale.ROOT;
               // A null manufacturer or brand becomes an empty string, which matches no group and
               // leads to the generic hint.
               String manufacturer = (manufacturerValue == null ? "" : manufacturerValue).toLowerCase(locale);
               String brandValue = Build.BRAND;
               String brand = (brandValue == null ? "" : brandValue).toLowerCase(locale);
               String hint;
               // The checks run in a fixed order and the first match wins, so a device whose
               // manufacturer and brand fall into two groups gets the earlier hint. Any device
               // matching none gets the generic hint.
               if (!StringUtils.contains(manufacturer, "xiaomi") && !StringUtils.contains(brand, "redmi") && !StringUtils.contains(brand, "poco")) {
                  if (!StringUtils.contains(manufacturer, "huawei") && !StringUtils.contains(manufacturer, "honor") && !StringUtils.contains(brand, "huawei") && !StringUtils.contains(brand, "honor")) {
                     if (!StringUtils.contains(manufacturer, "oppo") && !StringUtils.contains(manufacturer, "realme") && !StringUtils.contains(brand, "oppo") && !StringUtils.contains(brand, "realme")) {
                        if (!StringUtils.contains(manufacturer, "vivo") && !StringUtils.contains(brand, "vivo") && !StringUtils.contains(brand, "iqoo")) {
                           if (!StringUtils.contains(manufacturer, "samsung") && !StringUtils.contains(brand, "samsung")) {
                              if (!StringUtils.contains(manufacturer, "oneplus") && !StringUtils.contains(brand, "oneplus")) {
                                 if (StringUtils.contains(manufacturer, "meizu")) {
                                    hint = "Meizu: Autostart erlauben und Akku-Management anpassen.";
                                 } else if (StringUtils.contains(manufacturer, "asus")) {
                                    hint = "ASUS: Autostart-Manager und Mobile Manager prüfen.";
                                 } else {
                                    hint = "Autostart/Hintergrund erlauben und Akku-Optimierung für Pager deaktivieren.";
                                 }
                              } else {
                                 hint = "OnePlus: Autostart und Akku-Optimierung deaktivieren.";
                              }
                           } else {
                              hint = "Samsung: Akku → Hintergrundnutzung → Uneingeschränkt; „Ruhemodus-Apps“ prüfen.";
                           }
                        } else {
                           hint = "Vivo/iQOO: Autostart und Hintergrund-High-Background-Power erlauben.";
                        }
                     } else {
                        hint = "OPPO/Realme: Autostart erlauben und Hintergrundaktivität erlauben.";
                     }
                  } else {
                     hint = "Huawei/Honor: App-Start verwalten → manuell verwalten → Autostart + Hintergrund.";
                  }
               } else {
                  hint = "Xiaomi/MIUI: Autostart erlauben und Akku → „Keine Einschränkungen“.";
               }

               result.success(hint);
               return;
            }
            case "ensureServiceIfDesired": {
               Boolean started = PagerWatchdog.ensureForegroundService(appContext, false);
               result.success(started);
               return;
            }
            case "isServiceRunning": {
               ActivityManager activityManager = (ActivityManager) appContext.getSystemService("activity");
               // Integer.MAX_VALUE asks for every entry. The service counts as running only when a
               // class name exactly matches the foreground service class.
               List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
               boolean running = false;
               for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                  if (Objects.equals(serviceInfo.service.getClassName(), ForegroundService.class.getName())) {
                     running = true;
                     break;
                  }
               }

               result.success(running);
               return;
            }
            case "cancelWatchdog":
               // The request codes and actions passed here must match those used when these ticks
               // were scheduled, or the cancellation will not hit the pending alarms.
               PagerWatchdog.cancelWatchdogCascade(appContext);
               PagerWatchdog.cancelWatchdog(PagerWatchdog.REQUEST_CODE_MIDNIGHT, appContext, "com.example.pager.MIDNIGHT_TICK");
               PagerWatchdog.cancelWatchdog(PagerWatchdog.REQUEST_CODE_MORNING, appContext, "com.example.pager.MORNING_TICK");
               Log.i("PagerPersistence", "Midnight/morning watchdog cancelled");
               result.success(Boolean.TRUE);
               return;
            case "scheduleWatchdog":
               PagerWatchdog.scheduleWatchdog(appContext);
               result.success(Boolean.TRUE);
               return;
            case "requestIgnoreBatteryOptimization": {
               try {
                  // `ok` stays true when the direct request screen opens. Only on failure does the
                  // result become that of the fallback settings screen.
                  Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                  intent.setData(Uri.parse("package:" + context.getPackageName()));
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  context.startActivity(intent);
               } catch (Exception e) {
                  Log.w("PagerPersistence", "requestIgnoreBatteryOptimization failed", e);
                  ok = PagerWatchdog.openBatteryOptimizationSettings(context);
               }

               result.success(ok);
               return;
            }
            case "openBatteryOptimizationSettings": {
               Boolean opened = PagerWatchdog.openBatteryOptimizationSettings(context);
               result.success(opened);
               return;
            }
            case "getManufacturer": {
               String manufacturer = Build.MANUFACTURER;
               result.success(manufacturer == null ? "" : manufacturer);
               return;
            }
            case "openAutostartSettings": {
               String packageName = context.getPackageName();
               // Candidates are tried in list order, so vendor screens come first. The two
               // platform settings screens at the end serve as fallbacks on any device.
               ArrayList<Intent> candidates = new ArrayList<>();
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.miui.securitycenter",
                     "com.miui.permcenter.autostart.AutoStartManagementActivity")));
               candidates.add(new Intent("miui.intent.action.OP_AUTO_START")
                     .addCategory("android.intent.category.DEFAULT"));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.miui.securitycenter",
                     "com.miui.powercenter.PowerSettings")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.huawei.systemmanager",
                     "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.huawei.systemmanager",
                     "com.huawei.systemmanager.optimize.process.ProtectActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.huawei.systemmanager",
                     "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.hihonor.systemmanager",
                     "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.coloros.safecenter",
                     "com.coloros.safecenter.permission.startup.StartupAppListActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.oppo.safe",
                     "com.oppo.safe.permission.startup.StartupAppListActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.coloros.safecenter",
                     "com.coloros.safecenter.startupapp.StartupAppListActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.oplus.safecenter",
                     "com.oplus.safecenter.startupapp.view.StartupAppListActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.iqoo.secure",
                     "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.vivo.permissionmanager",
                     "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.iqoo.secure",
                     "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.samsung.android.lool",
                     "com.samsung.android.sm.battery.ui.BatteryActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.samsung.android.sm",
                     "com.samsung.android.sm.battery.ui.BatteryActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.asus.mobilemanager",
                     "com.asus.mobilemanager.autostart.AutoStartActivity")));
               candidates.add(new Intent()
                     .setComponent(new ComponentName("com.asus.mobilemanager",
                     "com.asus.mobilemanager.entry.FunctionActivity"))
                     .putExtra("load_with_scroller_type", 1));
               candidates.add(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
               Intent detailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
               detailsIntent.setData(Uri.parse("package:" + packageName));
               candidates.add(detailsIntent);

               // Keep only intents whose target package is installed.
               ArrayList<Intent> installed = new ArrayList<>();
               // Only intents with an explicit component are checked against installed packages.
               // Action-only intents are kept and left to the resolve step below.
               for (Intent candidate : candidates) {
                  ComponentName component = candidate.getComponent();
                  if (component != null) {
                     try {
                        context.getPackageManager().getPackageInfo(component.getPackageName(), 0);
                     } catch (PackageManager.NameNotFoundException e) {
                        continue;
                     }
                  }

                  installed.add(candidate);
               }

               boolean launched = false;
               for (Intent intent : installed) {
                  // An installed package may still lack the activity or refuse to start it. Each
                  // candidate is therefore resolved and then tried, and a failed start moves on to
                  // the next one.
                  if (intent.resolveActivity(context.getPackageManager()) == null) {
                     continue;
                  }

                  try {
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     context.startActivity(intent);
                  } catch (Exception e) {
                     Log.w("PagerPersistence", "autostart intent failed: " + intent, e);
                     continue;
                  }

                  launched = true;
                  break;
               }

               // If no candidate started, the result is that of opening the app details. When one
               // did start, `ok` stays true.
               if (!launched) {
                  ok = PagerWatchdog.openAppDetails(context);
               }

               result.success(ok);
               return;
            }
            case "openNotificationSettings": {
               try {
                  Intent intent;
                  // From API 26 the per-app notification screen is opened; older releases open the
                  // app details screen instead.
                  if (Build.VERSION.SDK_INT >= 26) {
                     intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                     intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  } else {
                     intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                     intent.setData(Uri.parse("package:" + context.getPackageName()));
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  }

                  context.startActivity(intent);
               } catch (Exception e) {
                  Log.w("PagerPersistence", "openNotificationSettings failed", e);
                  ok = PagerWatchdog.openAppDetails(context);
               }

               result.success(ok);
               return;
            }
            case "canScheduleExactAlarms": {
               Boolean canSchedule = PagerWatchdog.canScheduleExactAlarms(appContext);
               result.success(canSchedule);
               return;
            }
            case "openAppDetails": {
               Boolean opened = PagerWatchdog.openAppDetails(context);
               result.success(opened);
               return;
            }
            case "openExactAlarmSettings": {
               try {
                  // The exact-alarm request screen exists only from API 31; older releases go
                  // straight to the app details screen.
                  if (Build.VERSION.SDK_INT >= 31) {
                     Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                     intent.setData(Uri.parse("package:" + context.getPackageName()));
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     context.startActivity(intent);
                  } else {
                     ok = PagerWatchdog.openAppDetails(context);
                  }
               } catch (Exception e) {
                  Log.w("PagerPersistence", "openExactAlarmSettings failed", e);
                  ok = PagerWatchdog.openAppDetails(context);
               }

               result.success(ok);
               return;
            }
            case "getBrand": {
               String brand = Build.BRAND;
               result.success(brand == null ? "" : brand);
               return;
            }
            case "isIgnoringBatteryOptimizations": {
               PowerManager powerManager = (PowerManager) appContext.getSystemService("power");
               Boolean ignoring = powerManager.isIgnoringBatteryOptimizations(appContext.getPackageName());
               result.success(ignoring);
               return;
            }
            default:
               break;
            }
         }

         result.notImplemented();
         return;
      }
      default: {
         TorController controller = (TorController) target;
         if (Objects.equals(call.method, "ensureStarted")) {
            // The flag is claimed with compareAndSet so only one caller starts the service. Later
            // callers, while a start is pending, only wait for readiness on the same controller.
            AtomicBoolean stopped = controller.stopped;
            Context appContext = controller.context;
            TorService service = controller.torService;
            int socksPort;
            if (service != null) {
               socksPort = service.getSocksPort();
            } else {
               socksPort = -1;
            }
            // A port from the bound service wins. When there is no service or its port is not
            // positive, the static port is the fallback, and a value of 0 or below counts as not
            // yet known.
            if (socksPort <= 0) {
               socksPort = TorService.socksPort;
            }
            // A known port is not enough: the controller must also report readiness before the
            // port is returned at once.
            if (socksPort > 0 && controller.isTorReady()) {
               result.success(socksPort);
            } else if (!stopped.compareAndSet(false, true)) {
               // The flag is already set, so a start is under way; this caller just waits for
               // readiness.
               controller.waitForTorReady(result);
            } else {
               try {
                  controller.bootstrapped.set(false);
                  EventChannel.EventSink statusListener = controller.statusListener;
                  if (statusListener != null) {
                     // The status listener is told before the service intent is sent, so the UI
                     // shows progress even if binding takes a while.
                     statusListener.success("Tor-Dienst wird gestartet …");
                  }
                  Intent intent = new Intent(appContext, TorService.class);
                  intent.setAction("org.torproject.android.intent.action.START");
                  intent.putExtra("org.torproject.android.intent.extra.PACKAGE_NAME", appContext.getPackageName());
                  // The service is bound only once, because repeated binds would register the
                  // connection callback again. Starting it as well keeps it running independently
                  // of the binding.
                  if (!controller.serviceBound) {
                     appContext.bindService(intent, controller.connectionCallback, Context.BIND_AUTO_CREATE);
                  }
                  appContext.startService(intent);
                  controller.waitForTorReady(result);
               } catch (Exception e) {
                  // The flag is released on failure so that a later call can try the start again
                  // rather than wait forever on a service that never came up.
                  stopped.set(false);
                  String message = e.getMessage();
                  result.error("tor_start_failed", message, null);
               }
            }
         } else {
            result.notImplemented();
         }
      }
      }
   }
}
