package text;

/**
 * String checks shared by the channels, the alert screens and the sound code. A null string counts
 * as blank and as empty.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean contains(String value, String part) {
        return value.contains(part);
    }

    /** The part after the last delimiter, or missing when the delimiter does not occur. */
    public static String substringAfterLast(String value, char delimiter, String missing) {
        int index = value.lastIndexOf(delimiter);
        return index < 0 ? missing : value.substring(index + 1);
    }

    /** Drops a leading "asset:" and nothing else, so "asset://a.mp3" gives "//a.mp3". */
    public static String stripAssetPrefix(String value) {
        return value.startsWith("asset:") ? value.substring("asset:".length()) : value;
    }
}
