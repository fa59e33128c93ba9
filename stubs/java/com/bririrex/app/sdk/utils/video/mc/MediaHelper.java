// Stand-in for the media-probing helper of the app's MediaCodec video library
// (com.bririrex.app.sdk.utils.video.mc), which has no Java body: size and length from
// MediaMetadataRetriever; no file is "supported" for MediaCodec processing, as the stand-in
// VideoMcLib has none.
package com.bririrex.app.sdk.utils.video.mc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class MediaHelper {
    public static int GetDuration(Uri uri) {
        return read(uri, MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    public static int GetWidth(Uri uri) {
        return read(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    public static int GetHeight(Uri uri) {
        return read(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    public static boolean isSupport(String path) {
        return false;
    }

    private static int read(Uri uri, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            String value = retriever.extractMetadata(key);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
