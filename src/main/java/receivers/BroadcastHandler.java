/*
 * Forwards each Tor STATUS broadcast's string extra to the event sink the controller holds at that
 * moment, so the Dart tor_status stream sees Tor's states while it listens.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alert.TorController;

import io.flutter.plugin.common.EventChannel;

/**
 * Hands Tor's STATUS broadcasts to the controller's status listener, when one listens.
 */
public final class BroadcastHandler extends BroadcastReceiver {
    public final int kind;
    public final TorController controller;

    public BroadcastHandler(int kind, TorController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra("org.torproject.android.intent.extra.STATUS");
        // The field is read once, so the null check and the send use the same sink; a broadcast
        // without the extra, or one after the stream was cancelled, is dropped.
        EventChannel.EventSink listener = controller.statusListener;
        if (listener != null && status != null) {
            listener.success(status);
        }
    }
}
