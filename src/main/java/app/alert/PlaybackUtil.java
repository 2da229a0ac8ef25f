package app.alert;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.example.pager.PagerApplication;
import com.prireren.flutter_foreground_task.service.ForegroundService;

import java.io.File;
import java.util.ArrayList;

import tasks.TaskLifecycleListener;
import text.StringUtils;

// Quell-Aufloesung und Existenzpruefung fuer Media-Quellen (asset:- und Pfad-Handling).
public abstract class PlaybackUtil {

    private static final String ASSET_ROOT = "flutter_assets/assets/";

    // Asset-/Datei-Quelle an einen MediaPlayer binden.
    public static boolean setPlayerSource(Context context, MediaPlayer player, String uri) {
        // The method returns true only when setDataSource succeeds. A missing asset or file, or a
        // failing setDataSource, returns false.
        if (uri.startsWith("asset:")) {
            String assetName = toAssetPath(uri);
            AssetFileDescriptor descriptor = null;
            if (assetName != null) {
                try {
                    descriptor = context.getAssets().openFd(assetName);
                } catch (Exception unused) {
                }
            }
            if (descriptor != null) {
                try {
                    player.setDataSource(
                            descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(),
                            descriptor.getLength());
                    return true;
                } catch (Exception unused) {
                    return false;
                } finally {
                    try {
                        // The descriptor is closed in both outcomes, and the true or false already
                        // chosen in try or catch still stands.
                        descriptor.close();
                    } catch (Exception unused) {
                    }
                }
            }
        } else {
            File soundFile = new File(toFilePath(uri));
            if (soundFile.exists()) {
                try {
                    player.setDataSource(context, Uri.fromFile(soundFile));
                    return true;
                } catch (Exception unused) {
                    return false;
                }
            }
        }
        return false;
    }

    // Task-Lebenszyklus-Listener einmalig beim ForegroundService registrieren.
    public static void installLifecycleListener(Application application) {
        // The static flag on PagerApplication makes any later call return at once, so the listener
        // is added at most once per process.
        if (PagerApplication.isInitialized) {
            return;
        }
        PagerApplication.isInitialized = true;
        TaskLifecycleListener lifecycleListener = new TaskLifecycleListener(application);
        ArrayList<TaskLifecycleListener> listeners = ForegroundService.taskLifecycleListener.listeners;
        if (!listeners.contains(lifecycleListener)) {
            listeners.add(lifecycleListener);
        }
        Log.i("PagerApplication", "Task lifecycle listener installed");
    }

    /**
     * The result is null for non-asset strings. For example, if stripAssetPrefix yields
     * "//sounds/a.mp3", the loop skips both slashes and the result is
     * flutter_assets/assets/sounds/a.mp3.
     */
    public static String toAssetPath(String uri) {
        if (!uri.startsWith("asset:")) {
            return null;
        }
        String relative = StringUtils.stripAssetPrefix(uri);
        // Fuehrende Schraegstriche entfernen.
        int start = 0;
        while (start < relative.length() && relative.charAt(start) == '/') {
            start++;
        }
        return ASSET_ROOT + relative.substring(start);
    }

    public static String toFilePath(String value) {
        if (!value.startsWith("file://")) {
            return value;
        }
        String filePath = Uri.parse(value).getPath();
        return filePath != null ? filePath : value;
    }

    // Prueft, ob die Asset- bzw. Datei-Quelle vorhanden ist.
    public static boolean sourceExists(Context context, String uri) {
        // A blank source counts as absent, so no file or asset lookup happens.
        if (StringUtils.isBlank(uri)) {
            return false;
        }
        if (!uri.startsWith("asset:")) {
            return new File(toFilePath(uri)).exists();
        }
        String assetName = toAssetPath(uri);
        AssetFileDescriptor descriptor = null;
        if (assetName != null) {
            try {
                // Existence is proven by opening the descriptor. If openFd throws, descriptor
                // stays null and the method returns false.
                descriptor = context.getAssets().openFd(assetName);
                descriptor.close();
            } catch (Exception unused) {
            }
        }
        return descriptor != null;
    }
}
