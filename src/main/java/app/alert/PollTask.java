/*
 * Runnable whose behaviour is fixed by the constructor used. Mode 0 polls a TorController until
 * Tor's SOCKS port is up and the controller reports ready, then answers a Flutter method-channel
 * result exactly once with the port or a timeout error. Mode 1 files an event record under its
 * type in an EventLogger and queues a LogTask on the shared executor when the logger allows. The
 * four Object fields hold different types per mode and are cast back in run.
 */
package app.alert;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.torproject.jni.TorService;

import concurrent.TaskExecutor;

import core.EventBatch;
import core.EventLogger;
import core.EventRecord;
import core.EventType;
import core.LogTask;

import events.EventSource;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runnable mit zwei Varianten: Modus 0 wartet (alle 500 ms) auf den fertigen
 * Tor-Start oder die Zeitüberschreitung, Modus 1 erfasst ein Ereignis und
 * stößt bei Bedarf dessen Protokollierung an.
 */
public final class PollTask implements Runnable {

  public final int mode;

  public final Object first;

  public final long deadline;

  public final Object second;

  public final Object third;

  public final Object fourth;

  public PollTask(EventLogger parent, EventType token, EventRecord points, long expiredAtMs, EventSource listener) {
    this.mode = 1;
    this.first = parent;
    this.second = token;
    this.third = points;
    this.deadline = expiredAtMs;
    this.fourth = listener;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        AtomicBoolean stopped = ((TorController) second).stopped;
        AtomicBoolean resolved = (AtomicBoolean) first;
        if (!resolved.get()) {
          // In this mode deadline is wall-clock time; compareAndSet lets only one path, timeout or
          // success, answer the result.
          if (System.currentTimeMillis() >= deadline) {
            if (resolved.compareAndSet(false, true)) {
              stopped.set(false);
              ((MethodChannel.Result) fourth)
                .error(
                  "tor_timeout",
                  "Tor konnte nicht gestartet werden (Zeit\u00fcberschreitung).",
                  null
                );
            }

            return;
          }

          TorService localSvc = ((TorController) second).torService;

          // The bound service's own port wins; with no service or no positive port, the static
          // TorService.socksPort is used.
          int socksPort = localSvc != null ? localSvc.getSocksPort() : -1;
          int finalSocks = socksPort > 0
            ? socksPort
            : TorService.socksPort;

          // Erst wenn Port und Circuit bereit sind, wird aufgelöst; sonst erneut prüfen.
          if (finalSocks <= 0 || !((TorController) second).isTorReady()) {
            ((Handler) third).postDelayed(this, 500);
            return;
          }

          if (resolved.compareAndSet(false, true)) {
            stopped.set(false);
            EventChannel.EventSink listener =
              ((TorController) second).statusListener;

            if (listener != null) {
              listener
                .success(
                  "Tor-Circuit steht (SOCKS 127.0.0.1:" + finalSocks + ")"
                );
            }

            ((MethodChannel.Result) fourth).success(finalSocks);
          }

          return;
        }

        // Once resolved, the task neither acts nor reposts itself, which ends the polling loop.
        break;

      default:
        EventLogger parent = (EventLogger) first;
        EventType token = (EventType) second;
        HashMap slots = parent.pendingEvents;
        // Creates the batch for a type on its first record; here deadline is the record's expiry,
        // which is handed to the batch.
        if (!slots.containsKey(token)) {
          slots.put(token, new EventBatch());
        }

        ((EventBatch) slots.get(token)).add((EventRecord) third, deadline);

        // Rate checks use elapsedRealtime, which ignores wall-clock changes. The time is stored
        // before the LogTask is queued, so the next record of this type is judged against it.
        long nowMs = SystemClock.elapsedRealtime();
        if (parent.shouldLog(token, nowMs)) {
          parent.lastLogTimes.put(token, nowMs);
          TaskExecutor.INSTANCE.execute(
            new LogTask(parent, token, (EventSource) fourth)
          );
        }

        break;
    }
  }

  public PollTask(AtomicBoolean resolved, long deadline, TorController owner, Handler handler, MethodChannel.Result callback) {
    this.mode = 0;
    this.first = resolved;
    this.deadline = deadline;
    this.second = owner;
    this.third = handler;
    this.fourth = callback;
  }
}
