// Stand-in for GSYVideoPlayer's GSYVideoManager (the library is not served): keeps the player that
// last started and pauses, resumes or releases it. Only the members this app calls.
package com.shuyu.gsyvideoplayer;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoManager {
    private static StandardGSYVideoPlayer sCurrent;

    public static void setCurrent(StandardGSYVideoPlayer player) {
        if (sCurrent != null && sCurrent != player) {
            sCurrent.release();
        }
        sCurrent = player;
    }

    public static void releaseAllVideos() {
        if (sCurrent != null) {
            sCurrent.release();
            sCurrent = null;
        }
    }

    public static void onPause() {
        if (sCurrent != null) {
            sCurrent.onVideoPause();
        }
    }

    public static void onResume() {
        onResume(true);
    }

    public static void onResume(boolean seek) {
        if (sCurrent != null) {
            sCurrent.onVideoResume();
        }
    }

    /** No full-screen window is ever opened by the stand-in. */
    public static boolean backFromWindowFull(Context context) {
        return false;
    }
}
