// Stand-in for the app's MediaCodec video-processing library (com.bririrex.app.sdk.utils.video),
// which has no Java body. It has no transcoder: its processing entries return -1 and the callers
// then use VideoLib. Frames come from MediaMetadataRetriever.
package com.bririrex.app.sdk.utils.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bririrex.app.sdk.utils.video.mc.VideoResampler;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoMcLib {
    public interface OnExtractImgListener {
        void onExtractImg(Bitmap bitmap);
    }

    private static final VideoMcLib instance = new VideoMcLib();
    private Bitmap overlay;
    private volatile boolean stopped;

    public static VideoMcLib getInstance() {
        return instance;
    }

    /** The frame at timeUs saved as a JPEG: 0, or -3 when there is none. */
    public static int getImgFromVideo(String in, String outImg, long timeUs) {
        Bitmap frame = instance.frameAt(in, timeUs);
        if (frame == null) {
            return -3;
        }
        try (FileOutputStream os = new FileOutputStream(outImg)) {
            return frame.compress(Bitmap.CompressFormat.JPEG, 90, os) ? 0 : -3;
        } catch (Exception e) {
            return -3;
        }
    }

    public Bitmap extractImgFromVideo(String path, float second) {
        return frameAt(path, (long) (second * 1e6));
    }

    /** One frame every `second` seconds, each also handed to the listener as it comes. */
    public List<Bitmap> extractImgsFromVideo(float second, String path, boolean keyFrames, OnExtractImgListener listener) {
        List<Bitmap> frames = new ArrayList<>();
        stopped = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationUs = length == null ? 0 : Long.parseLong(length) * 1000;
            long step = Math.max(1, (long) (second * 1e6));
            for (long t = 0; t < durationUs && !stopped; t += step) {
                Bitmap frame = retriever.getFrameAtTime(t, keyFrames ? MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                        : MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    frames.add(frame);
                    if (listener != null) listener.onExtractImg(frame);
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return frames;
    }

    public void setAddOverlayBitmap(Bitmap bitmap) {
        overlay = bitmap;
    }

    public int zipVideo(String in, String out, boolean addOverlay, VideoResampler.VideoResamplerListener l) {
        return -1;
    }

    public int zipAndMuteVideo(String in, String out, boolean addOverlay, VideoResampler.VideoResamplerListener l) {
        return -1;
    }

    public int muteVideo(String in, String out, boolean addOverlay, VideoResampler.VideoResamplerListener l) {
        return -1;
    }

    public int keepVideo(String in, String out, boolean addOverlay, VideoResampler.VideoResamplerListener l) {
        return -1;
    }

    public int replaceAudio(String in, String mix, String out, float maxSeconds, boolean addOverlay,
                            VideoResampler.VideoResamplerListener l) {
        return -1;
    }

    public int zipAndMixAudio(String in, String mix, String out, long maxMs, boolean addOverlay,
                              VideoResampler.VideoResamplerListener l) {
        return -1;
    }

    public int zipAndReplaceAudio(String in, String mix, String out, long maxMs, boolean addOverlay,
                                  VideoResampler.VideoResamplerListener l) {
        return -1;
    }

    public int transcodingVideoInner(String in, String out, VideoResampler.VideoResamplerListener l) {
        return -1;
    }

    public void stop() {
        stopped = true;
    }

    public void stopAsync() {
        stopped = true;
    }

    private Bitmap frameAt(String path, long timeUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
