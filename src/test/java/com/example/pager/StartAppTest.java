package com.example.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would: Robolectric creates PagerApplication from the manifest, then
 * MainActivity comes up from the launcher intent and its engine registers the channels. With
 * -Dchannel, -Dmethod and -Dargs=key=value,... it sends that one call and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void appStartsAndAnswersOnItsChannels() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PagerApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        String channel = System.getProperty("channel", "com.example.pager/persistence");
        String method = System.getProperty("method", "getManufacturer");
        List<Object> arguments = new ArrayList<>();
        for (String pair : System.getProperty("args", "").split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                arguments.add(key);
                arguments.add(value.matches("-?\\d+") ? (Object) Integer.valueOf(value)
                        : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
            }
        }
        Reply reply = Reply.call(activity.getFlutterEngine().getBinaryMessenger(), channel, method, arguments.toArray());
        System.out.println(channel + " " + method + " -> " + reply);
        assertTrue(reply.answered);

        // Each channel the app registers answers one of its own methods.
        String[][] calls = {{"sound", "title"}, {"foreground", "bringToForeground"}, {"alert", "canDrawOverlays"},
                {"notifications", "preparePrio1Alert"}, {"persistence", "getBrand"}, {"tor_status", "listen"}};
        for (String[] call : calls) {
            Reply answer = Reply.call(activity.getFlutterEngine().getBinaryMessenger(), "com.example.pager/" + call[0], call[1]);
            assertTrue(call[0], answer.answered && !answer.notImplemented && answer.errorCode == null);
        }
        if (System.getProperty("channel") == null) {
            assertEquals(Build.MANUFACTURER, reply.value);
        }
    }
}
