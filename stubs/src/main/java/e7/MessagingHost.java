// Stand-in for the firebase_messaging plugin's host (plugin not served): its instances by name.
package e7;

import java.util.HashMap;

public final class MessagingHost {
    public static final HashMap<String, Object> instances = new HashMap<>();

    private MessagingHost() {
    }
}
