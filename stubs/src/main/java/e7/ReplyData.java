// Stand-in for a firebase_messaging plugin reply value (plugin not served).
package e7;

public final class ReplyData {
}
