package com.bririrex.app.sdk.bz.paiyouq.model;

import app.media.MediaItem;

/**
 * A photo or clip attached to a drive; type 1 for a video, 0 for a photo.
 */
public class ResObj {
    public String localPath;
    public String des;
    public int type;

    public static ResObj copyFromBaseFile(MediaItem item) {
        ResObj obj = new ResObj();
        obj.localPath = item.filePath;
        obj.type = item.isVideo() ? 1 : 0;
        return obj;
    }
}
