// Stand-in for a Firebase plugin's pending channel (not served): its sender is told once the task
// is done.
package app.dispatch;

public final class PendingChannel {
    public final Sender sender;

    public PendingChannel(Sender sender) {
        this.sender = sender;
    }

    public interface Sender {
        void send(Object message);
    }
}
