// Stand-in for the event logger's listener (library not served): is given each logged batch.
package events;

import core.EventBatch;
import core.EventType;

public interface EventSource {
    void log(EventType type, EventBatch batch);
}
