/*
 * Keeps the application context taken from the given context, plus an activity field that callers
 * fill in later.
 */
package app.alert;

import android.content.Context;

import com.example.pager.MainActivity;

public final class ActivityContextHolder {
    public final Context appContext;
    public MainActivity activity;

    public ActivityContextHolder(Context context, int kind) {
        this.appContext = context.getApplicationContext();
    }
}
