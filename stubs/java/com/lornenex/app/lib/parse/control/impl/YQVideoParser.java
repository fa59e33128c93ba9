// Stand-in for the module's native video parser (its library is not in the project), which reads
// the GPS and sensor tracks recorded inside the camera's videos: it finds none, and reads a
// video's width from its metadata.
package com.lornenex.app.lib.parse.control.impl;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.lornenex.app.lib.parse.control.entity.HDM7Message;
import com.lornenex.app.lib.parse.control.entity.VideoTrackInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YQVideoParser {
    public YQVideoParser(Context context) {
    }

    public List<HDM7Message> parseHDM7Messages(String path) {
        return new ArrayList<>();
    }

    public List<VideoTrackInfo> parseMp4Track(String path) {
        return new ArrayList<>();
    }

    public List<VideoTrackInfo> parseMp4RmcTrack(String path) {
        return new ArrayList<>();
    }

    public List<VideoTrackInfo> parseRmcTrack(String path) {
        return new ArrayList<>();
    }

    public int getVideoWidth(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.contains("://")) {
                retriever.setDataSource(url, new HashMap<>());
            } else {
                retriever.setDataSource(url);
            }
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            return w == null ? 0 : Integer.parseInt(w);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
