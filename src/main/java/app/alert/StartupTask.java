/*
 * A single Runnable whose mode selects a step. Mode 0 removes the alert overlay. Mode 1 posts a
 * mode-2 task to the main thread after 5000 to 5999 ms. Mode 2 hands a mode-3 task to a new
 * executor with at most one thread. Mode 3, or any other mode, writes the app's compilation
 * profile and ignores the diagnostics. Taken together, the chain runs the profile write off the
 * main thread after a randomized delay.
 */
package app.alert;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final int mode;
    public final Context appContext;

    /** Diagnostics for the profile writer that ignore what they are told. */
    private static final ProfileInstaller.DiagnosticsCallback EMPTY_DIAGNOSTICS =
            new ProfileInstaller.DiagnosticsCallback() {
                @Override
                public void onDiagnosticReceived(int code, Object data) {
                }

                @Override
                public void onResultReceived(int code, Object data) {
                }
            };

    /**
     * The initializer argument is not stored; this constructor only fixes the mode at 1.
     */
    public StartupTask(ProfileInstallerInitializer initializer, Context context) {
        this.mode = 1;
        this.appContext = context;
    }

    public StartupTask(Context context, int mode) {
        this.mode = mode;
        this.appContext = context;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Context context = this.appContext;

        switch (mode) {
            case 0: {
                AlertOverlay.remove(context.getApplicationContext());
                break;
            }
            case 1: {
                // Naechsten Schritt mit zufaelliger Verzoegerung auf dem Hauptthread einplanen.
                Handler mainHandler;
                // Handler.createAsync exists from API 28 and posts messages that are not held back
                // by synchronization barriers; older versions use a plain Handler on the main
                // looper.
                if (Build.VERSION.SDK_INT >= 28) {
                    mainHandler = Handler.createAsync(Looper.getMainLooper());
                } else {
                    mainHandler = new Handler(Looper.getMainLooper());
                }

                int jitter = new Random().nextInt(1000);

                mainHandler.postDelayed(new StartupTask(context, 2), jitter + 5000);
                break;
            }
            case 2: {
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                // With core size 0, a maximum of 1 and an unbounded queue, execute starts one
                // worker thread for the task. With a keep-alive of 0, that thread may end once it
                // is idle.
                ThreadPoolExecutor executor =
                        new ThreadPoolExecutor(
                                0,
                                1,
                                0L,
                                TimeUnit.MILLISECONDS,
                                queue);

                executor.execute(new StartupTask(context, 3));
                break;
            }
            default: {
                // Runnable::run makes the installer's follow-up work run directly on the calling
                // executor thread.
                ProfileInstaller.writeProfile(context, Runnable::run, EMPTY_DIAGNOSTICS);
                break;
            }
        }
    }
}
