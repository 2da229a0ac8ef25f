// Stand-in for the event logger's log task (library not served): takes the type's pending batch
// and hands it to the source's listener.
package core;

import events.EventSource;

public final class LogTask implements Runnable {
    private final EventLogger logger;
    private final EventType type;
    private final EventSource source;

    public LogTask(EventLogger logger, EventType type, EventSource source) {
        this.logger = logger;
        this.type = type;
        this.source = source;
    }

    @Override
    public void run() {
        EventBatch batch;
        synchronized (logger.pendingEvents) {
            batch = logger.pendingEvents.remove(type);
        }
        if (batch != null) {
            source.log(type, batch);
        }
    }
}
