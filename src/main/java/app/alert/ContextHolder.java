/*
 * Wraps a single context reference, stored exactly as it was passed in.
 */
package app.alert;

import android.content.Context;

public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
