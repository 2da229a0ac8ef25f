/*
 * Sends four alarm and launch broadcast actions to AlertLauncher.showCurrentAlert and drops any
 * other or missing action.
 */
package com.example.pager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alert.AlertLauncher;

public final class PagerAlertReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // A null intent, or one without an action, returns early because switching on a null
        // string would throw.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.example.pager.LAUNCH_PRIO1_ALERT":
            case "com.example.pager.PRIO1_ALARM_FIRE":
            case "com.example.pager.BRING_PRIO1_ALERT":
            case "com.example.pager.PRIO1_ALARM_CLOCK":
                AlertLauncher.showCurrentAlert(context);
                return;
            default:
                return;
        }
    }
}
