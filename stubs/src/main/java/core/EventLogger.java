// Stand-in for the event logger (library not served): pending batches by type, when each type was
// last logged, and the least time between two logs of one type.
package core;

import java.util.HashMap;

public final class EventLogger {
    public final HashMap<EventType, EventBatch> pendingEvents = new HashMap<>();
    public final HashMap<EventType, Long> lastLogTimes = new HashMap<>();
    public final long intervalMs;

    public EventLogger(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public boolean shouldLog(EventType type, long nowMs) {
        Long last = lastLogTimes.get(type);
        return last == null || nowMs - last >= intervalMs;
    }
}
