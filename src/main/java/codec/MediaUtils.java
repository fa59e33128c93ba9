package codec;

import com.bririrex.app.sdk.utils.StringUtils;

/**
 * Checks on media addresses.
 */
public class MediaUtils {
    /** A recording the camera serves for playback: an http address of a video file. */
    public static boolean isHevcUrl(String url) {
        if (StringUtils.isEmpty(url) || !url.toLowerCase().startsWith("http")) {
            return false;
        }
        String path = url.toLowerCase();
        return path.endsWith(".mp4") || path.endsWith(".ts") || path.endsWith(".mov");
    }
}
