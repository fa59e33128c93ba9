// Stand-in for the dash camera's GPS logger (not part of the app): it records drives into the SD
// card folder as the camera names them (<yyyyMMddHHmmss>_<seconds>.gpx, camera local time, plus
// current.gpx for the drive going on) and answers the GPS commands from that folder.
package standin.camera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class CameraGps {
    private final File sdDir;
    /** The track split time the app last set, in seconds. */
    public int divideTime = 900;

    public CameraGps(File sdDir) {
        this.sdDir = sdDir;
    }

    /**
     * Records a drive of the given seconds from start (ms), one fix a second heading north-east
     * from 30°12'N 120°00'E, the speed rising by one knot a second from knots; each fix has its
     * altitude and G-sensor line. It becomes current.gpx too. Returns the file.
     */
    public File record(long start, int seconds, float knots) throws IOException {
        String name = format("yyyyMMddHHmmss", TimeZone.getDefault(), start) + "_" + seconds + ".gpx";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < seconds; i++) {
            long t = start + i * 1000L;
            String time = format("HHmmss", TimeZone.getTimeZone("UTC"), t) + ".000";
            String lat = String.format(Locale.US, "%09.4f", 3012.0 + i * 0.01);
            String lon = String.format(Locale.US, "%010.4f", 12000.0 + i * 0.01);
            sb.append("$GPRMC,").append(time).append(",A,").append(lat).append(",N,").append(lon)
                    .append(",E,").append(String.format(Locale.US, "%.1f", knots + i)).append(",45.0,")
                    .append(format("ddMMyy", TimeZone.getTimeZone("UTC"), t)).append(",,,A*00\n");
            sb.append("$GPGGA,").append(time).append(',').append(lat).append(",N,").append(lon)
                    .append(",E,1,8,1.0,").append(20 + i).append(".0,M,0.0,M,,*00\n");
            sb.append("$GSENSOR,").append(100 + 10 * i).append(",-200,980,").append(t / 1000).append('\n');
        }
        File file = new File(sdDir, name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(sb.toString());
        }
        try (FileWriter w = new FileWriter(new File(sdDir, "current.gpx"))) {
            w.write(sb.toString());
        }
        return file;
    }

    private static String format(String pattern, TimeZone zone, long time) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(zone);
        return sdf.format(time);
    }

    /** The reply data of a GPS command, or null for a command that is not one. */
    JSONObject answer(String cmd, JSONObject in) throws JSONException {
        JSONObject data = new JSONObject();
        switch (cmd) {
            case "API_GetGpsState":
                return data.put("gpsstate", 2);
            case "API_TrackDivideTime":
                divideTime = in.optInt("divide_time", divideTime);
                return data;
            case "API_SetGpsDownloadInfo":
                return data;
            case "API_GpsFileListReq":
                return data.put("file", list(".git", ".gpx"));
            case "API_GsensorFileListReq":
                return data.put("file", list(".gst", ".gsx"));
            case "API_TrackList":
                return data.put("files", new JSONArray());
            default:
                return null;
        }
    }

    private JSONArray list(String... suffixes) throws JSONException {
        JSONArray files = new JSONArray();
        String[] names = sdDir.list();
        if (names == null) return files;
        Arrays.sort(names);
        for (String name : names) {
            for (String suffix : suffixes) {
                if (name.endsWith(suffix) && !name.startsWith("current")) {
                    files.put(new JSONObject().put("name", name));
                }
            }
        }
        return files;
    }
}
