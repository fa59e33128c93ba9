package com.bririrex.app.sdk.utils.thumb;

import app.media.VideoItem;

/** Makes the cover of a video into outFile another way (0 when made) when the video libraries can't. */
public interface ThumbCallBack {
    int thumbCall(VideoItem item, String outFile);
}
