package media;

import io.flutter.plugin.common.MethodChannel;

/**
 * Lets the sound channel ask the activity for an audio file; the answer goes to result.
 */
public interface FilePicker {
    void pick(int prio, MethodChannel.Result result);
}
