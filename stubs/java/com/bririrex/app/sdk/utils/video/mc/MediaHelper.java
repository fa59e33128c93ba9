// Stand-in for the media-probing helper of the app's MediaCodec video library
// (com.bririrex.app.sdk.utils.video.mc), which has no Java body: size and length from
// MediaMetadataRetriever; a file is supported when the platform's extractor finds a video track
// in it (the stand-in VideoMcLib takes frames from such files; its processing entries fail, and
// the callers then use VideoLib).
package com.bririrex.app.sdk.utils.video.mc;

import android.media.MediaExtractor;
import android.media.MediaFormat;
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
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            extractor.release();
        }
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
