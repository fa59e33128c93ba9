// Stand-in for GSYVideoPlayer's GSYSampleCallBack (the library is not served): the player's
// events, each a no-op to override. Only the members this app calls.
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack {
    public void onPrepared(String url, Object... objects) {
    }

    public void onPlayError(String url, Object... objects) {
    }

    public void onClickStartError(String url, Object... objects) {
    }

    public void onQuitFullscreen(String url, Object... objects) {
    }
}
