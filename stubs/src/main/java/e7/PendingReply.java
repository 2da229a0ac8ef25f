// Stand-in for the firebase_messaging plugin's pending Pigeon reply (plugin not served): the
// values to send after the result and the channel reply; a failure is replied as an error list.
package e7;

import java.util.ArrayList;

public final class PendingReply {
    public final int kind;
    public final ArrayList<Object> values;
    public final Channel channel;

    public PendingReply(int kind, ArrayList<Object> values, Channel channel) {
        this.kind = kind;
        this.values = values;
        this.channel = channel;
    }

    public void fail(Throwable error) {
        ArrayList<Object> reply = new ArrayList<>();
        reply.add(String.valueOf(error));
        channel.reply(reply);
    }

    public interface Channel {
        void reply(Object reply);
    }
}
