package handlers;

import app.alert.TorController;

import io.flutter.plugin.common.EventChannel;

/**
 * The tor_status stream: while the Dart side listens, the controller's status listener is its sink.
 */
public final class StatusStreamHandler implements EventChannel.StreamHandler {
    public final int kind;
    public final TorController controller;

    public StatusStreamHandler(int kind, TorController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        controller.statusListener = events;
    }

    @Override
    public final void onCancel(Object arguments) {
        controller.statusListener = null;
    }
}
