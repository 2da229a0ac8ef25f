package app.alert;

import android.app.Service;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Posted by PagerAlertService once per entry of its vibration pattern: each run is one pulse.
 */
public final class VibrationPulse implements Runnable {
    public final int kind;
    public final Service service;

    public VibrationPulse(int kind, Service service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        Vibrator vibrator = service.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(300L, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
