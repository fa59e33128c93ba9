package app.util;

/**
 * Firmware version checks.
 */
public class VersionUtils {
    /**
     * Whether version (for example "v3.0.2.30") starts with prefix; false for a null version.
     */
    public static boolean isVersionMatch(String version, String prefix) {
        return version != null && prefix != null && version.startsWith(prefix);
    }
}
