// Stand-in for firebase-messaging's wakeful-intent completion (package-private in the served jar):
// an intent marked wakeful is marked done.
package app.dispatch;

import android.content.Intent;

public final class IntentHandler {
    public static final String EXTRA_WAKEFUL = "app.dispatch.wakeful";

    private IntentHandler() {
    }

    public static void handle(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_WAKEFUL, false)) {
            intent.putExtra(EXTRA_WAKEFUL, false);
        }
    }
}
