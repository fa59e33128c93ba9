// Stand-in for the dash camera's loop recordings (not part of the app): the recordings on its SD
// card (N_<yyyyMMddHHmmss>_<secs>.mp4, MP4 files), the playback list and the locked files the app asks for,
// the clips (L_<yyyyMMddHHmmss>_<secs>[_<secs>][_A][_S].mp4) it cuts out of the recordings when
// the app fetches one by that name, and a connection that drops or stalls partway through a file.
package standin.camera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Mp4;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraRecordings {
    static final Pattern RECORDING = Pattern.compile("N_(\\d{14})_(\\d+)\\.mp4");
    static final Pattern CLIP = Pattern.compile("L_(\\d{14})_(\\d+)(_\\d+)?(_A)?(_S)?\\.(mp4|flv)");

    private final File sdDir;
    public final Set<String> locked = new LinkedHashSet<>();
    public boolean superDownload;
    /** Range headers of the file requests, in order ("" for a request without one). */
    public final List<String> ranges = new ArrayList<>();
    /** How many times the app has asked for the playback list. */
    public volatile int listed;
    private long dropAfter = -1;
    private long stallAfter = -1;
    private Thread stalled;

    CameraRecordings(File sdDir) {
        this.sdDir = sdDir;
    }

    private static SimpleDateFormat stamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    /**
     * A recording of secs seconds that starts at start, bytesPerSec bytes for each second: an MP4
     * of the live picture's size, 25 key frames a second, whose frames leave room for its header.
     */
    public synchronized File record(Date start, int secs, int bytesPerSec) throws IOException {
        return record(new File(sdDir, "N_" + stamp().format(start) + "_" + secs + ".mp4"), secs, bytesPerSec);
    }

    /** A recording as above, written to f (an event's clip, too). */
    static File record(File f, int secs, int bytesPerSec) throws IOException {
        int frames = secs * 25;
        long header = writeRecording(f, frames, 0) - frames * 5L; // the file's size with 1-byte frames
        writeRecording(f, frames, (long) secs * bytesPerSec - header);
        return f;
    }

    /** Writes the frames (NAL units, with a 4-byte length each) in bytes in all; returns the file's size. */
    public static long writeRecording(File f, int frames, long bytes) throws IOException {
        try (Mp4.Writer out = new Mp4.Writer(f)) {
            int track = out.addTrack(1280, 720, new byte[] {0x67, 0x42, 0, 0x1f}, new byte[] {0x68, (byte) 0xce, 0x3c, (byte) 0x80});
            for (int i = 0; i < frames; i++) {
                byte[] frame = new byte[(int) Math.max(1, (bytes * (i + 1) / frames - bytes * i / frames) - 4)];
                frame[0] = 0x65;
                for (int k = 1; k < frame.length; k++) {
                    frame[k] = (byte) (k * 7 + i + 1);
                }
                out.sample(track, frame, 0, frame.length, i * 40_000L, true);
            }
        }
        return f.length();
    }

    /** The next file request ends after this many bytes, with the rest unsent. */
    public synchronized void dropNextAfter(long bytes) {
        dropAfter = bytes;
    }

    /** The next file request by range sends this many bytes, and then nothing until the stand-in stops. */
    public synchronized void stallNextAfter(long bytes) {
        stallAfter = bytes;
    }

    /** How much of a length-byte answer to send; requested by range. */
    synchronized int bytesToSend(int length, String range) {
        ranges.add(range == null ? "" : range);
        if (range != null && stallAfter >= 0 && stallAfter < length) {
            stalled = Thread.currentThread();
            int n = (int) stallAfter;
            stallAfter = -1;
            return n;
        }
        if (dropAfter < 0 || dropAfter >= length) {
            return length;
        }
        int n = (int) dropAfter;
        dropAfter = -1;
        return n;
    }

    /**
     * Sends n bytes of the file named name (size bytes in all): a clip as the camera cuts it, eight
     * seconds of it a second, as its Wi-Fi carries a video; another file at once.
     */
    void send(OutputStream out, String name, long size, byte[] bytes, int n) throws IOException, InterruptedException {
        Matcher m = CLIP.matcher(name);
        if (!m.matches()) {
            out.write(bytes, 0, n);
            return;
        }
        long perSecond = Math.max(10, size * 8 / Math.max(1, Long.parseLong(m.group(2))));
        long start = System.currentTimeMillis();
        for (int at = 0; at < n; ) {
            int chunk = (int) Math.min(n - at, perSecond / 10);
            out.write(bytes, at, chunk);
            out.flush();
            at += chunk;
            Thread.sleep(Math.max(0, start + at * 1000L / perSecond - System.currentTimeMillis()));
        }
    }

    /** Holds a stalled answer's connection open, at most 30 s. */
    synchronized void holdIfStalled() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (stalled == Thread.currentThread() && System.currentTimeMillis() < end) {
            wait(1000);
        }
    }

    synchronized void release() {
        stalled = null;
        notifyAll();
    }

    private List<File> recordingFiles() {
        File[] files = sdDir.listFiles((dir, name) -> RECORDING.matcher(name).matches());
        List<File> list = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    /** Start and end (epoch seconds) of the recording named name. */
    private static long[] span(String name) {
        Matcher m = RECORDING.matcher(name);
        if (!m.matches()) {
            return null;
        }
        try {
            long start = stamp().parse(m.group(1)).getTime() / 1000;
            return new long[]{start, start + Long.parseLong(m.group(2))};
        } catch (ParseException e) {
            return null;
        }
    }

    /** The reply data of a recordings command, or null for another command. */
    public synchronized JSONObject answer(String cmd, JSONObject in) throws JSONException {
        switch (cmd) {
            case "APP_PlaybackListReq":
            case "APP_PlaybackListReq_RearCam": {
                listed++;
                JSONArray files = new JSONArray();
                for (File f : recordingFiles()) {
                    long[] span = span(f.getName());
                    files.put(new JSONObject().put("name", f.getName()).put("starttime", String.valueOf(span[0]))
                            .put("endtime", String.valueOf(span[1])).put("matchval", 1));
                }
                return new JSONObject().put("num", files.length()).put("file", files);
            }
            case "API_SetLockFile":
                if ("lock".equals(in.optString("switch"))) {
                    locked.add(in.optString("filename"));
                } else {
                    locked.remove(in.optString("filename"));
                }
                return new JSONObject();
            case "APP_LockedListReq": {
                JSONArray files = new JSONArray();
                for (String name : locked) {
                    files.put(new JSONObject().put("filename", name));
                }
                return new JSONObject().put("file", files);
            }
            case "API_SuperDownload":
                superDownload = in.optBoolean("switch", !superDownload);
                return new JSONObject();
            default:
                return null;
        }
    }

    /**
     * The clip named name, cut now out of the recordings that cover its time: an MP4 of their
     * frames in that time, as the camera's own cut is a video of it. A name that is no clip, or a
     * time no recording covers, gives a file that does not exist.
     */
    public synchronized File makeClip(String name) throws IOException {
        File clip = new File(sdDir, name);
        Matcher m = CLIP.matcher(name);
        if (!m.matches()) {
            return clip;
        }
        long from;
        try {
            from = stamp().parse(m.group(1)).getTime() / 1000;
        } catch (ParseException e) {
            return clip;
        }
        long to = from + Long.parseLong(m.group(2));
        int frames = 0;
        try (Mp4.Writer out = new Mp4.Writer(clip)) {
            int track = -1;
            for (File f : recordingFiles()) {
                long[] span = span(f.getName());
                if (Math.max(from, span[0]) >= Math.min(to, span[1])) {
                    continue;
                }
                Mp4 movie = Mp4.read(f);
                Mp4.Track t = movie.tracks.get(0);
                if (track < 0) {
                    track = out.addTrack(t.width, t.height, t.sps, t.pps);
                }
                for (long[] sample : t.samples) {
                    long at = (span[0] - from) * 1_000_000L + sample[2];
                    if (at >= 0 && at < (to - from) * 1_000_000L) {
                        byte[] data = movie.sample(t, sample);
                        out.sample(track, data, 0, data.length, at, sample[3] == 1);
                        frames++;
                    }
                }
            }
        }
        if (frames == 0) {
            clip.delete();
        }
        return clip;
    }
}
