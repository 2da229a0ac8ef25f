// Stand-in for the event logger's event type (library not served).
package core;

public final class EventType {
    public final String name;

    public EventType(String name) {
        this.name = name;
    }
}
