// Stand-in for one event of the event logger (library not served).
package core;

public final class EventRecord {
    public final String name;

    public EventRecord(String name) {
        this.name = name;
    }
}
