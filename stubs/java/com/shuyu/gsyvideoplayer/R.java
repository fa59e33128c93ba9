// Stand-in for GSYVideoPlayer's resource class (the library is not served): its two drawables
// the app names, kept in the app's res.
package com.shuyu.gsyvideoplayer;

public final class R {
    public static final class drawable {
        public static final int video_click_error_selector = com.cam.pelnoren_app.R.drawable.video_click_error_selector;
        public static final int video_click_play_selector = com.cam.pelnoren_app.R.drawable.video_click_play_selector;
    }
}
