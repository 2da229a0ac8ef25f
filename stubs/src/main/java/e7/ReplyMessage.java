// Stand-in for a firebase_messaging plugin reply message (plugin not served).
package e7;

public final class ReplyMessage {
}
