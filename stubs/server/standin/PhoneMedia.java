// The phone's media framework for video files (the host's part): Robolectric's own reads no file,
// while a phone reads a video's length, picture size and samples from the file's own header (an
// MP4's movie box, Mp4) and writes a cut or remuxed video as an MP4. MediaMetadataRetriever,
// MediaExtractor and MediaMuxer, and the media player's length. The phone has no video decoder
// here: a frame is a plain picture of the video's size, coloured as the player shows it.
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneMedia {
    /** The media player learns a file's length from its header; the media store answers. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(PhoneMedia::mediaInfo);
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The movies the media player has read, by source. */
    private static final Map<String, Mp4> played = new ConcurrentHashMap<>();

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        Mp4 movie = movie(path(source));
        if (movie == null) {
            return null;
        }
        played.put(path(source), movie);
        return new ShadowMediaPlayer.MediaInfo((int) (movie.durationUs / 1000), 0);
    }

    /** The movie of a media player's source: a file's header, or what the player read of a stream. */
    static Mp4 played(DataSource source) {
        String path = path(source);
        return path == null ? null : path.startsWith("http") ? played.get(path) : movie(path);
    }

    /** The path or URI of a media player's source. */
    static String path(DataSource source) {
        return ReflectionHelpers.getField(source, "dataSource");
    }

    /** The movie of a file path, a file:// URI or an http URL, or null when it is none. */
    static Mp4 movie(String path) {
        if (path == null) {
            return null;
        }
        try {
            if (path.startsWith("http:")) {
                return Mp4.read(new URL(path));
            }
            File file = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
            return file.isFile() ? Mp4.read(file) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Mp4 open(String path) {
        Mp4 movie = movie(path);
        if (movie == null || movie.tracks.isEmpty()) {
            throw new IllegalArgumentException("setDataSource failed: no video in " + path);
        }
        return movie;
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private Mp4 movie;

        @Implementation
        protected void setDataSource(String path) {
            movie = open(path);
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) {
            movie = open(path);
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            movie = open(uri.toString());
        }

        @Implementation
        protected String extractMetadata(int key) {
            if (movie == null) {
                return null;
            }
            Mp4.Track video = movie.tracks.get(0);
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return String.valueOf(movie.durationUs / 1000);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return String.valueOf(video.width);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return String.valueOf(video.height);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                    return "0";
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                    return "yes";
                case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                    return "video/mp4";
                default:
                    return null;
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            if (movie == null || timeUs > movie.durationUs) {
                return null;
            }
            Mp4.Track video = movie.tracks.get(0);
            Bitmap frame = Bitmap.createBitmap(video.width, video.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(VideoSizeShadow.picture(movie, video, timeUs));
            return frame;
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            return getFrameAtTime(timeUs, option);
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
            Bitmap frame = getFrameAtTime(timeUs, option);
            return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                MediaMetadataRetriever.BitmapParams params) {
            return getScaledFrameAtTime(timeUs, option, width, height);
        }

        @Implementation
        protected void release() {
            movie = null;
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private Mp4 movie;
        private final Set<Integer> selected = new HashSet<>();
        /** The next sample of each track. */
        private int[] next = new int[0];
        private int current = -1;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            movie = open(path);
            next = new int[movie.tracks.size()];
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) throws IOException {
            setDataSource(path);
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            setDataSource(uri.toString());
        }

        @Implementation
        protected int getTrackCount() {
            return movie == null ? 0 : movie.tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            Mp4.Track t = movie.tracks.get(index);
            MediaFormat format = MediaFormat.createVideoFormat(t.mime, t.width, t.height);
            format.setLong(MediaFormat.KEY_DURATION, t.durationUs);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, t.maxSampleSize());
            format.setByteBuffer("csd-0", ByteBuffer.wrap(withStart(t.sps)));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(withStart(t.pps)));
            return format;
        }

        private static byte[] withStart(byte[] nal) {
            byte[] b = Arrays.copyOf(new byte[] {0, 0, 0, 1}, 4 + nal.length);
            System.arraycopy(nal, 0, b, 4, nal.length);
            return b;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
            pick();
        }

        @Implementation
        protected void unselectTrack(int index) {
            selected.remove(index);
            pick();
        }

        /** The selected track whose next sample comes first. */
        private void pick() {
            current = -1;
            for (int i : selected) {
                Mp4.Track t = movie.tracks.get(i);
                if (next[i] < t.samples.size() && (current < 0
                        || t.samples.get(next[i])[2] < movie.tracks.get(current).samples.get(next[current])[2])) {
                    current = i;
                }
            }
        }

        private long[] sample() {
            return current < 0 ? null : movie.tracks.get(current).samples.get(next[current]);
        }

        /** Each selected track goes to the key frame at or before timeUs, or the next or closest one, as asked. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            for (int i : selected) {
                java.util.List<long[]> samples = movie.tracks.get(i).samples;
                int before = 0;
                int after = -1;
                for (int k = 0; k < samples.size(); k++) {
                    if (samples.get(k)[3] != 0 && samples.get(k)[2] <= timeUs) {
                        before = k;
                    } else if (samples.get(k)[3] != 0 && after < 0) {
                        after = k;
                    }
                }
                boolean later = after >= 0 && (mode == MediaExtractor.SEEK_TO_NEXT_SYNC
                        || (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC
                        && samples.get(after)[2] - timeUs < timeUs - samples.get(before)[2]));
                next[i] = later ? after : before;
            }
            pick();
        }

        @Implementation
        protected boolean advance() {
            if (current < 0) {
                return false;
            }
            next[current]++;
            pick();
            return current >= 0;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            long[] s = sample();
            if (s == null) {
                return -1;
            }
            byte[] data;
            try {
                data = movie.sample(movie.tracks.get(current), s);
            } catch (IOException e) {
                return -1;
            }
            buffer.position(offset);
            buffer.put(data);
            buffer.position(offset);
            buffer.limit(offset + data.length);
            return data.length;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return current;
        }

        @Implementation
        protected long getSampleTime() {
            long[] s = sample();
            return s == null ? -1 : s[2];
        }

        @Implementation
        protected long getSampleSize() {
            long[] s = sample();
            return s == null ? -1 : s[1];
        }

        @Implementation
        protected int getSampleFlags() {
            long[] s = sample();
            return s == null || s[3] == 0 ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected long getCachedDuration() {
            return -1;
        }

        @Implementation
        protected void release() {
            movie = null;
            current = -1;
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private Mp4.Writer writer;

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            writer = new Mp4.Writer(new File(path));
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            return writer.addTrack(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                    nal(format, "csd-0"), nal(format, "csd-1"));
        }

        /** A parameter set without its start code. */
        private static byte[] nal(MediaFormat format, String key) {
            ByteBuffer b = format.getByteBuffer(key);
            if (b == null) {
                return new byte[0];
            }
            byte[] all = new byte[b.remaining()];
            b.duplicate().get(all);
            int[] nal = Mp4.Writer.nals(all, 0, all.length).get(0);
            return Arrays.copyOfRange(all, nal[0], nal[0] + nal[1]);
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
        }

        @Implementation
        protected void setLocation(float latitude, float longitude) {
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            byte[] data = new byte[info.size];
            ByteBuffer b = buffer.duplicate();
            b.position(info.offset);
            b.get(data);
            try {
                writer.sample(track, data, 0, data.length, info.presentationTimeUs,
                        (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void stop() {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                writer = null;
            }
        }

        @Implementation
        protected void release() {
            stop();
        }
    }
}
