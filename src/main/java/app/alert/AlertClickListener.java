/*
 * Handles a view click according to the kind fixed at construction. Kind 0 stops the secondary
 * sound player. Kind 1 schedules overlay removal and brings the main activity forward. Any other
 * kind treats the context as the full-screen alert activity: it clears that activity's lock-screen
 * state, brings the main activity forward and finishes the alert activity.
 */
package app.alert;

import android.content.Context;
import android.view.View;

import com.example.pager.Prio1AlertActivity;

// Klick-Handler fuer Ton-Stopp, Overlay und die Vollbild-Alarm-Activity.
public final class AlertClickListener implements View.OnClickListener {
    public final int kind;
    public final Context context;

    public AlertClickListener(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Context context = this.context;

        switch (kind) {
            case 0: {
                context.getClass();
                SoundPlayer.secondary.stop();
                break;
            }

            case 1: {
                context.getClass();
                AlertOverlay.removeLater(context);
                AlertLauncher.wakeAndLaunch(context);
                break;
            }

            default: {
                // This cast throws ClassCastException unless the context given for this kind is
                // the alert activity.
                Prio1AlertActivity activity = (Prio1AlertActivity) context;

                AlertOverlay.removeLater(activity);

                LockScreenFlags.releaseLockScreenFlags(activity);
                AlertLauncher.wakeAndLaunch(activity);
                activity.finish();
                break;
            }
        }
    }
}
