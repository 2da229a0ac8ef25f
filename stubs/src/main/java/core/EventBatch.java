// Stand-in for the event logger's batch of one type (library not served): records in order, each
// with the time it expires at.
package core;

import java.util.ArrayList;

public final class EventBatch {
    public final ArrayList<EventRecord> records = new ArrayList<>();
    public final ArrayList<Long> expiresAtMs = new ArrayList<>();

    public void add(EventRecord record, long expiredAtMs) {
        records.add(record);
        expiresAtMs.add(expiredAtMs);
    }
}
