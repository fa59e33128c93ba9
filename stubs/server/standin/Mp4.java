// An MP4 file (ISO base media format) as a phone's media framework reads and writes it, and as a
// camera writes its recordings (the host's part and the camera stand-in's): its H.264 video tracks,
// their picture size and length, and each sample's place, time and key-frame flag. Samples are
// handed over in the form a phone's MediaExtractor and MediaMuxer use: NAL units behind start
// codes, with the SPS and PPS as csd-0 and csd-1.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Mp4 {
    private static final byte[] START = {0, 0, 0, 1};

    /** One track: its format and samples (offset, size, time in µs, 1 for a key frame). */
    public static class Track {
        public String mime = "video/avc";
        public int width, height;
        public byte[] sps = new byte[0], pps = new byte[0];
        public long durationUs;
        public final List<long[]> samples = new ArrayList<>();
        int nalLength = 4;

        public int maxSampleSize() {
            long max = 0;
            for (long[] s : samples) {
                max = Math.max(max, s[1]);
            }
            return (int) max + 64;
        }
    }

    public final List<Track> tracks = new ArrayList<>();
    public long durationUs;
    private final Source source;

    /** Where the file's bytes are read: a file, or a URL read by ranges as a phone streams one. */
    interface Source {
        byte[] read(long at, int n) throws IOException;

        long length() throws IOException;
    }

    private Mp4(Source source) {
        this.source = source;
    }

    /** The file's movie, or null when the file is no MP4 (no movie box). */
    public static Mp4 read(File file) throws IOException {
        return read(new Source() {
            @Override
            public byte[] read(long at, int n) throws IOException {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    byte[] b = new byte[(int) Math.max(0, Math.min(n, in.length() - at))];
                    in.seek(at);
                    in.readFully(b);
                    return b;
                }
            }

            @Override
            public long length() {
                return file.length();
            }
        });
    }

    /** The movie of an http URL, read by byte ranges; null when it is no MP4. */
    public static Mp4 read(URL url) throws IOException {
        return read(new Source() {
            long length = -1;

            @Override
            public byte[] read(long at, int n) throws IOException {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.setRequestProperty("Range", "bytes=" + at + "-" + (at + n - 1));
                try (InputStream in = c.getInputStream()) {
                    String range = c.getHeaderField("Content-Range");
                    if (range != null && range.contains("/")) {
                        length = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
                    } else {
                        length = c.getContentLengthLong();
                        in.skipNBytes(at); // a server that sends the whole file
                    }
                    return in.readNBytes(n);
                } finally {
                    c.disconnect();
                }
            }

            @Override
            public long length() throws IOException {
                if (length < 0) {
                    read(0, 1);
                }
                return length;
            }
        });
    }

    private static Mp4 read(Source in) throws IOException {
        Mp4 movie = new Mp4(in);
        long length = in.length();
        long at = 0;
        while (at + 8 <= length) {
            ByteBuffer head = ByteBuffer.wrap(in.read(at, 16));
            if (head.remaining() < 8) {
                return null;
            }
            long size = head.getInt() & 0xffffffffL;
            int type = head.getInt();
            int header = 8;
            if (size == 1 && head.remaining() >= 8) {
                size = head.getLong();
                header = 16;
            } else if (size == 0) {
                size = length - at;
            }
            if (size < header) {
                return null;
            }
            if (type == fourcc("moov")) {
                movie.parseMoov(ByteBuffer.wrap(in.read(at + header, (int) (size - header))));
                return movie;
            }
            at += size;
        }
        return null;
    }

    private void parseMoov(ByteBuffer b) {
        for (ByteBuffer box; (box = next(b)) != null; ) {
            int type = box.getInt();
            if (type == fourcc("mvhd")) {
                int version = box.get();
                box.position(box.position() + 3 + (version == 1 ? 16 : 8));
                long scale = box.getInt() & 0xffffffffL;
                long duration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
                durationUs = duration * 1_000_000 / Math.max(1, scale);
            } else if (type == fourcc("trak")) {
                Track t = new Track();
                parseTrak(box, t, new long[1]);
                if (t.width > 0) {
                    tracks.add(t);
                }
            }
        }
    }

    /** The next child box (positioned after its size, at its type), or null at the end. */
    private static ByteBuffer next(ByteBuffer b) {
        if (b.remaining() < 8) {
            return null;
        }
        int size = b.getInt(b.position());
        ByteBuffer box = b.slice();
        box.limit(Math.min(size < 8 ? b.remaining() : size, b.remaining()));
        b.position(b.position() + box.limit());
        box.position(4);
        return box;
    }

    /** Reads a track's boxes; scale[0] is its media's time scale. */
    private void parseTrak(ByteBuffer b, Track t, long[] scale) {
        List<long[]> stts = new ArrayList<>(), stsc = new ArrayList<>();
        long[] sizes = null, chunks = null, sync = null;
        for (ByteBuffer box; (box = next(b)) != null; ) {
            int type = box.getInt();
            if (type == fourcc("mdia") || type == fourcc("minf") || type == fourcc("stbl")) {
                parseTrak(box, t, scale);
            } else if (type == fourcc("mdhd")) {
                int version = box.get();
                box.position(box.position() + 3 + (version == 1 ? 16 : 8));
                scale[0] = box.getInt() & 0xffffffffL;
                long duration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
                t.durationUs = duration * 1_000_000 / Math.max(1, scale[0]);
            } else if (type == fourcc("stsd")) {
                box.position(box.position() + 8);
                ByteBuffer entry = next(box);
                if (entry != null && entry.getInt() == fourcc("avc1")) {
                    entry.position(entry.position() + 24);
                    t.width = entry.getShort() & 0xffff;
                    t.height = entry.getShort() & 0xffff;
                    entry.position(entry.position() + 50);
                    for (ByteBuffer c; (c = next(entry)) != null; ) {
                        if (c.getInt() == fourcc("avcC")) {
                            c.position(c.position() + 4);
                            t.nalLength = (c.get() & 3) + 1;
                            c.get();
                            t.sps = new byte[c.getShort() & 0xffff];
                            c.get(t.sps);
                            c.get();
                            t.pps = new byte[c.getShort() & 0xffff];
                            c.get(t.pps);
                        }
                    }
                }
            } else if (type == fourcc("stts") || type == fourcc("stsc")) {
                box.position(box.position() + 4);
                List<long[]> into = type == fourcc("stts") ? stts : stsc;
                for (int n = box.getInt(); n > 0; n--) {
                    into.add(new long[] {box.getInt() & 0xffffffffL, box.getInt() & 0xffffffffL});
                    if (type == fourcc("stsc")) {
                        box.getInt();
                    }
                }
            } else if (type == fourcc("stsz")) {
                box.position(box.position() + 4);
                int same = box.getInt();
                sizes = new long[box.getInt()];
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = same != 0 ? same : box.getInt() & 0xffffffffL;
                }
            } else if (type == fourcc("stco") || type == fourcc("co64")) {
                box.position(box.position() + 4);
                chunks = new long[box.getInt()];
                for (int i = 0; i < chunks.length; i++) {
                    chunks[i] = type == fourcc("co64") ? box.getLong() : box.getInt() & 0xffffffffL;
                }
            } else if (type == fourcc("stss")) {
                box.position(box.position() + 4);
                sync = new long[box.getInt()];
                for (int i = 0; i < sync.length; i++) {
                    sync[i] = box.getInt() & 0xffffffffL;
                }
            }
        }
        if (sizes == null || chunks == null) {
            return;
        }
        // the samples' places: chunk by chunk (stsc), each chunk's samples back to back
        int sample = 0;
        for (int c = 0; c < chunks.length && sample < sizes.length; c++) {
            long perChunk = 0;
            for (long[] run : stsc) {
                if (run[0] <= c + 1) {
                    perChunk = run[1];
                }
            }
            long offset = chunks[c];
            for (int i = 0; i < perChunk && sample < sizes.length; i++, sample++) {
                t.samples.add(new long[] {offset, sizes[sample], 0, sync == null ? 1 : 0});
                offset += sizes[sample];
            }
        }
        long time = 0;
        int i = 0;
        for (long[] run : stts) {
            for (long n = 0; n < run[0] && i < t.samples.size(); n++, i++) {
                t.samples.get(i)[2] = time * 1_000_000 / Math.max(1, scale[0]);
                time += run[1];
            }
        }
        for (int k = 0; sync != null && k < sync.length; k++) {
            if (sync[k] >= 1 && sync[k] <= t.samples.size()) {
                t.samples.get((int) sync[k] - 1)[3] = 1;
            }
        }
    }

    /** A sample's data, its NAL units behind start codes. */
    public byte[] sample(Track t, long[] s) throws IOException {
        byte[] raw = source.read(s[0], (int) s[1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at + t.nalLength <= raw.length; ) {
            int n = 0;
            for (int k = 0; k < t.nalLength; k++) {
                n = (n << 8) | (raw[at + k] & 0xff);
            }
            at += t.nalLength;
            if (n < 0 || at + n > raw.length) {
                return raw;
            }
            out.write(START);
            out.write(raw, at, n);
            at += n;
        }
        return out.toByteArray();
    }

    private static int fourcc(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }

    /**
     * Writes an MP4 file: samples go into its media data as they come, and the movie box that
     * indexes them follows on close.
     */
    public static class Writer implements AutoCloseable {
        private final RandomAccessFile out;
        private final List<Track> tracks = new ArrayList<>();

        public Writer(File file) throws IOException {
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'a', 'v', 'c', '1'});
            out.writeInt(1);
            out.writeInt(fourcc("mdat"));
            out.writeLong(0);
        }

        /** A video track of this picture size; its SPS and PPS without start codes. */
        public int addTrack(int width, int height, byte[] sps, byte[] pps) {
            Track t = new Track();
            t.width = width;
            t.height = height;
            t.sps = sps;
            t.pps = pps;
            tracks.add(t);
            return tracks.size() - 1;
        }

        /** A sample: NAL units behind start codes (data without one is a single NAL unit). */
        public void sample(int track, byte[] data, int offset, int size, long timeUs, boolean key) throws IOException {
            long at = out.getFilePointer();
            List<int[]> nals = nals(data, offset, size);
            for (int[] nal : nals) {
                out.writeInt(nal[1]);
                out.write(data, nal[0], nal[1]);
            }
            tracks.get(track).samples.add(new long[] {at, out.getFilePointer() - at, timeUs, key ? 1 : 0});
        }

        /** The NAL units (offset, length) behind the start codes in data; all of it when it has none. */
        static List<int[]> nals(byte[] data, int offset, int size) {
            List<int[]> nals = new ArrayList<>();
            int end = offset + size;
            int start = -1;
            for (int i = offset; i + 2 < end; i++) {
                if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                    if (start >= 0) {
                        int last = i;
                        while (last > start && data[last - 1] == 0) {
                            last--;
                        }
                        nals.add(new int[] {start, last - start});
                    }
                    start = i + 3;
                    i += 2;
                }
            }
            if (start < 0) {
                nals.add(new int[] {offset, size});
            } else {
                nals.add(new int[] {start, end - start});
            }
            return nals;
        }

        @Override
        public void close() throws IOException {
            long end = out.getFilePointer();
            out.seek(32);
            out.writeLong(end - 24);
            out.seek(end);
            long duration = 0;
            for (Track t : tracks) {
                t.durationUs = durationUs(t);
                duration = Math.max(duration, t.durationUs);
            }
            ByteArrayOutputStream moov = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(moov);
            m.write(box("mvhd", full(0), ints(0, 0, 1000, (int) (duration / 1000), 0x00010000), shorts(0x0100, 0),
                    ints(0, 0), matrix(), new byte[24], ints(tracks.size() + 1)));
            for (int i = 0; i < tracks.size(); i++) {
                m.write(trak(tracks.get(i), i + 1));
            }
            out.write(box("moov", moov.toByteArray()));
            out.close();
        }

        private static long durationUs(Track t) {
            int n = t.samples.size();
            if (n == 0) {
                return 0;
            }
            long last = t.samples.get(n - 1)[2];
            return last + (n > 1 ? (last - t.samples.get(0)[2]) / (n - 1) : 40_000);
        }

        private static byte[] trak(Track t, int id) throws IOException {
            int n = t.samples.size();
            ByteArrayOutputStream stts = new ByteArrayOutputStream(), stsz = new ByteArrayOutputStream(),
                    stco = new ByteArrayOutputStream(), stss = new ByteArrayOutputStream();
            int keys = 0;
            for (int i = 0; i < n; i++) {
                long[] s = t.samples.get(i);
                long next = i + 1 < n ? t.samples.get(i + 1)[2] : t.durationUs;
                stts.write(ints(1, (int) ((next - s[2]) * 90 / 1000)));
                stsz.write(ints((int) s[1]));
                stco.write(ints((int) s[0]));
                if (s[3] != 0) {
                    stss.write(ints(i + 1));
                    keys++;
                }
            }
            byte[] avcC = cat(new byte[] {1, t.sps.length > 3 ? t.sps[1] : 66, t.sps.length > 3 ? t.sps[2] : 0,
                    t.sps.length > 3 ? t.sps[3] : 31, (byte) 0xff, (byte) 0xe1}, shorts(t.sps.length), t.sps,
                    new byte[] {1}, shorts(t.pps.length), t.pps);
            byte[] avc1 = box("avc1", new byte[6], shorts(1), new byte[16], shorts(t.width, t.height),
                    ints(0x00480000, 0x00480000, 0), shorts(1), new byte[32], shorts(0x18, -1), box("avcC", avcC));
            byte[] stbl = box("stbl", box("stsd", full(0), ints(1), avc1),
                    box("stts", full(0), ints(n), stts.toByteArray()),
                    box("stss", full(0), ints(keys), stss.toByteArray()),
                    box("stsc", full(0), ints(1, 1, 1, 1)),
                    box("stsz", full(0), ints(0, n), stsz.toByteArray()),
                    box("stco", full(0), ints(n), stco.toByteArray()));
            byte[] minf = box("minf", box("vmhd", full(1), new byte[8]),
                    box("dinf", box("dref", full(0), ints(1), box("url ", full(1)))), stbl);
            byte[] mdia = box("mdia", box("mdhd", full(0), ints(0, 0, 90000, (int) (t.durationUs * 90 / 1000)),
                    shorts(0x55c4, 0)), box("hdlr", full(0), ints(0, fourcc("vide"), 0, 0, 0), new byte[] {0}), minf);
            byte[] tkhd = box("tkhd", full(3), ints(0, 0, id, 0, (int) (t.durationUs / 1000), 0, 0), shorts(0, 0, 0, 0),
                    matrix(), ints(t.width << 16, t.height << 16));
            return box("trak", tkhd, mdia);
        }

        private static byte[] matrix() {
            return ints(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000);
        }

        private static byte[] full(int flags) {
            return ints(flags);
        }

        private static byte[] box(String type, byte[]... parts) {
            byte[] body = cat(parts);
            return cat(ints(body.length + 8, fourcc(type)), body);
        }

        private static byte[] ints(int... values) {
            ByteBuffer b = ByteBuffer.allocate(values.length * 4);
            for (int v : values) {
                b.putInt(v);
            }
            return b.array();
        }

        private static byte[] shorts(int... values) {
            ByteBuffer b = ByteBuffer.allocate(values.length * 2);
            for (int v : values) {
                b.putShort((short) v);
            }
            return b.array();
        }

        private static byte[] cat(byte[]... parts) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] p : parts) {
                all.write(p, 0, p.length);
            }
            return all.toByteArray();
        }
    }
}
