// Stand-in for the app's native video-editing library (com.bririrex.app.sdk.utils.video.VideoLib),
// which has no Java body: the log switch and the temporary-files folder the player settings set.
package com.bririrex.app.sdk.utils.video;

public class VideoLib {
    public static boolean isShowLog;
    static String tempPath;

    public static void updateTemPath(String path) {
        tempPath = path;
    }
}
