// Stand-in for the app's native video-editing library (com.bririrex.app.sdk.utils.video.VideoLib),
// which has no Java body. Cuts and track drops are done by remuxing with the platform's
// MediaExtractor/MediaMuxer (no re-encoding, so "zip" keeps the size); frames come from
// MediaMetadataRetriever. Audio mixing and replacing are not available here: they return -1 and
// the callers report the failure. Results: 0 done, -1 failed.
package com.bririrex.app.sdk.utils.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class VideoLib {
    public static boolean isShowLog;
    static String tempPath;
    private static final VideoLib instance = new VideoLib();

    /** A job is running. */
    public volatile boolean isOprating;
    private volatile boolean stopRequested;

    public static void updateTemPath(String path) {
        tempPath = path;
    }

    public static VideoLib getInstance() {
        return instance;
    }

    /** Keeps the span of dur seconds from start. */
    public int splitVideo(float start, float dur, String in, String out) {
        return remux(in, out, (long) (start * 1e6), (long) ((start + dur) * 1e6), true, true);
    }

    /** Drops the span from start to end seconds. */
    public int delVideo(float start, float end, String in, String out) {
        return remux(in, out, (long) (start * 1e6), (long) (end * 1e6), false, true);
    }

    public int zipVideo(String in, String out) {
        return remux(in, out, 0, Long.MAX_VALUE, true, true);
    }

    public int muteVideo(String in, String out) {
        return remux(in, out, 0, Long.MAX_VALUE, true, false);
    }

    public int zipAndMuteVideo(String in, String out) {
        return muteVideo(in, out);
    }

    public int mixAudio(String in, String mix, String out, float maxSeconds) {
        return -1;
    }

    public int replaceAudio(String in, String mix, String out, float maxSeconds) {
        return -1;
    }

    public int zipAndMixAudio(String in, String mix, String out, float maxSeconds) {
        return -1;
    }

    public int zipAndReplaceAudio(String in, String mix, String out, float maxSeconds) {
        return -1;
    }

    /** The frame at the given second, scaled to "WxH", saved as a JPEG. */
    public int extractImgFromVideo(String in, String outImg, String resolution, float second) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(in);
            Bitmap frame = retriever.getFrameAtTime((long) (second * 1e6), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                return -1;
            }
            String[] size = resolution == null ? new String[0] : resolution.split("x");
            if (size.length == 2) {
                frame = Bitmap.createScaledBitmap(frame, Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()), true);
            }
            try (FileOutputStream os = new FileOutputStream(outImg)) {
                return frame.compress(Bitmap.CompressFormat.JPEG, 90, os) ? 0 : -1;
            }
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isStoppedConvert() {
        return !isOprating;
    }

    public void stopConvert() {
        stopRequested = true;
    }

    public void stopAsync() {
        stopRequested = true;
    }

    private static int readSample(MediaExtractor extractor, ByteBuffer buffer) {
        buffer.clear();
        return extractor.readSampleData(buffer, 0);
    }

    /**
     * Copies the samples inside (keep) or outside (!keep) the span [fromUs, toUs); samples after a
     * dropped span move back by its length. Without withAudio the audio tracks are left out.
     */
    private synchronized int remux(String in, String out, long fromUs, long toUs, boolean keep, boolean withAudio) {
        isOprating = true;
        stopRequested = false;
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            extractor.setDataSource(in);
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (!withAudio && mime != null && mime.startsWith("audio/")) {
                    tracks[i] = -1;
                    continue;
                }
                tracks[i] = muxer.addTrack(format);
                extractor.selectTrack(i);
            }
            muxer.start();
            started = true;
            ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long span = toUs - fromUs;
            int size;
            while (!stopRequested && (size = readSample(extractor, buffer)) >= 0) {
                int track = extractor.getSampleTrackIndex();
                long time = extractor.getSampleTime();
                boolean inside = time >= fromUs && time < toUs;
                if (track >= 0 && tracks[track] >= 0 && inside == keep) {
                    long outTime = keep ? time - fromUs : (time >= toUs ? time - span : time);
                    info.set(0, size, outTime, extractor.getSampleFlags());
                    muxer.writeSampleData(tracks[track], buffer, info);
                }
                extractor.advance();
            }
            return stopRequested ? -1 : 0;
        } catch (Exception e) {
            return -1;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    if (started) {
                        muxer.stop();
                    }
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            isOprating = false;
        }
    }
}
