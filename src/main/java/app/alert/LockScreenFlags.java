/*
 * Switches the alert activity's show-over-lock-screen and turn-screen-on behaviour on and off.
 * applyLockScreenFlags sets both properties from API 27 and disables inheritance from API 29.
 * releaseLockScreenFlags resets both properties from API 27 and clears a set of window flags on
 * every version.
 */
package app.alert;

import android.app.Activity;
import android.os.Build;

import com.example.pager.Prio1AlertActivity;

// Ueber den Sperrbildschirm zeigen und Bildschirm einschalten fuer die Alarm-Activity ein-/ausschalten.
public abstract class LockScreenFlags {

    public static void releaseLockScreenFlags(Activity activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(false);
            activity.setTurnScreenOn(false);
        }
        activity.getWindow().clearFlags(6815873);
    }

    public static void applyLockScreenFlags(Prio1AlertActivity activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            activity.setInheritShowWhenLocked(false);
        }
    }
}
