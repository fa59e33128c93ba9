package com.bririrex.app.sdk.bz.paiyouq.model;

import app.media.MediaItem;

/**
 * A media file attached to a drive story.
 */
public class ResObj {
    public String localPath;
    public String des;
    public int type;

    public static ResObj copyFromBaseFile(MediaItem item) {
        ResObj obj = new ResObj();
        obj.localPath = item.path;
        obj.des = item.des;
        obj.type = item.type;
        return obj;
    }
}
