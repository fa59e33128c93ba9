// Stand-in for the dash camera's firmware state (not part of the app): its identity, session,
// settings, recording switch, SD card (a folder of files), events and mailbox, and the replies the
// camera's HTTP command API gives from that state.
package standin.camera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class CameraState {
    /** errcode of a command sent without a session the camera gave. */
    public static final int SESSION_ERROR = 1996488773;
    /** errcode of a command the camera does not know. */
    public static final int UNKNOWN_COMMAND = -1;
    /** The SD card's size in KB. */
    public static final long SD_CAPACITY_KB = 8L * 1024 * 1024;

    public final File sdDir;
    public String model = "SampleCam A1";
    public String nickname = "SampleCam";
    public String macAddr = "00:11:22:33:44:55";
    public String version = "v1.0.2.30";
    public boolean recording = true;
    /** The live stream the app asked for (1 main, 3 sub), 0 before it asked. */
    public int streamType;
    /** The time the app last set (yyyyMMddHHmmss), or null. */
    public String syncedDate;
    public final Map<String, Object> settings = new LinkedHashMap<>();
    /** Each event: imgname, svideoname, sstarttime, sendtime (seconds). */
    public final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> mailbox = new ArrayList<>();
    private final Set<String> sessions = new HashSet<>();
    private CameraStandIn.Pusher pusher;
    /** The GPS logger: its drives on the SD card and the GPS commands. */
    public final CameraGps gps;
    public final CameraPlayMode playMode = new CameraPlayMode();
    /** The loop recordings, the playback list, locked files and clips cut on request. */
    public final CameraRecordings recordings;
    /** Its Wi-Fi name and password, restarts and firmware update. */
    public final CameraMaintenance maintenance = new CameraMaintenance(this);
    /** A card is in the SD slot. */
    public boolean sdCardIn = true;
    /** A rear camera is plugged in (its live stream on the stand-in's rearStreamPort()). */
    public boolean rearCam;

    public CameraState(File sdDir) {
        this.sdDir = sdDir;
        sdDir.mkdirs();
        gps = new CameraGps(sdDir);
        recordings = new CameraRecordings(sdDir);
        try {
            writeFile("record.log", 64);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        settings.put("record_status", "on");
        settings.put("ifcan_set_eventTime", 1);
        settings.put("image_quality", "high");
        settings.put("video_download_mode", "single");
        settings.put("tar_download_mode", "na");
        settings.put("video_codec", "h264");
        settings.put("record_resolution", "1080P_720P");
        settings.put("mic_switch", "on");
        settings.put("osd_switch", "on");
        settings.put("event_before_time", 10);
        settings.put("event_after_time", 10);
        settings.put("system_run_time", 3600);
        // a G-sensor and a parking power manager (both off), and no power guard
        settings.put("gsensor_mode", 0);
        settings.put("parking_power_mgr", 0);
        settings.put("power_guard_value", "na");
    }

    void setPusher(CameraStandIn.Pusher pusher) {
        this.pusher = pusher;
    }

    public synchronized boolean hasSession(String id) {
        return sessions.contains(id);
    }

    /** Forgets every session, as the camera does when it restarts. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    /** A G-sensor event: a photo and a short clip land on the card and the app is told. */
    public JSONObject addEvent() throws IOException {
        return addEvent("G");
    }

    /**
     * An event of the type its files' prefix names (G a G-sensor event, I a snapshot event): its
     * photo (a JPEG) and its clip of the last 10 s (an MP4, as the recordings are) land on the
     * card and the app is told.
     */
    public synchronized JSONObject addEvent(String prefix) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(now * 1000));
        String img = prefix + "_" + stamp + ".JPG";
        String clip = prefix + "_" + stamp + "_10.mp4";
        ImageIO.write(picture(), "jpg", new File(sdDir, img));
        CameraRecordings.record(new File(sdDir, clip), 10, 50_000);
        thumb(img);
        thumb(clip);
        JSONObject event = new JSONObject();
        try {
            event.put("imgname", img).put("imgsize", new File(sdDir, img).length())
                    .put("svideoname", clip).put("svideosize", new File(sdDir, clip).length())
                    .put("sstarttime", now - 10).put("sendtime", now)
                    .put("bvideoname", "").put("bvideosize", 0).put("bstarttime", 0).put("bendtime", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        events.add(event);
        post("MSG_EventOccured", event);
        return event;
    }

    /**
     * Tells the app once: over its push channel when the app holds one open, else through the
     * mailbox that the app polls.
     */
    public synchronized void post(String msgid, JSONObject data) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("msgid", msgid).put("data", data.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (pusher == null || !pusher.push(msg.toString())) {
            mailbox.add(msg);
        }
    }

    /** A photo taken now (a JPEG of the live picture's size), named as the camera names captures. */
    public synchronized File capture(String name) throws IOException, JSONException {
        if (name == null) {
            name = "A_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".jpg";
        }
        File f = new File(sdDir, name);
        ImageIO.write(picture(), "jpg", f);
        post("MSG_CameraCaptureDone", new JSONObject().put("fpath", name));
        return f;
    }

    /** The small picture the camera keeps beside a photo or clip for the app's lists: NAME_T.jpg. */
    private void thumb(String name) throws IOException {
        BufferedImage small = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        small.createGraphics().drawImage(picture(), 0, 0, 160, 90, null);
        ImageIO.write(small, "jpg", new File(sdDir, thumbName(name)));
    }

    private static String thumbName(String name) {
        return name.substring(0, name.lastIndexOf('.')) + "_T.jpg";
    }

    /** The live picture (1280x720). */
    private static BufferedImage picture() {
        BufferedImage picture = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 1280; x++) {
                picture.setRGB(x, y, (x * 255 / 1280) << 16 | (y * 255 / 720) << 8 | ((x ^ y) & 0xff));
            }
        }
        return picture;
    }

    /**
     * The reply to one command: {"errcode":N,"data":{...}}. body is the request's parameter string
     * (a JSON object, or empty); sessionId the session the request carried.
     */
    public synchronized JSONObject answer(String cmd, String body, String sessionId) throws JSONException, IOException {
        JSONObject in = body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject data = new JSONObject();
        // the base info also answers a request that carries no session at all (the app's probe
        // for the camera on the phone's Wi-Fi); a session the camera no longer has is refused
        boolean probe = "API_GetBaseInfo".equals(cmd) && (sessionId == null || sessionId.isEmpty());
        // with a rear camera plugged in, a request without a session is the rear camera's (the app
        // never logs in to it: its commands go out on its own, empty session)
        probe |= rearCam && (sessionId == null || sessionId.isEmpty());
        if (!"query_devinfo".equals(cmd) && !"API_RequestSessionID".equals(cmd) && !probe && !sessions.contains(sessionId)) {
            return reply(SESSION_ERROR, data);
        }
        switch (cmd) {
            case "query_devinfo":
                data.put("mfr", "SampleCam").put("type", 0).put("model", model).put("p2p_uuid", "P2P-" + macAddr);
                break;
            case "API_RequestSessionID":
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                data.put("acSessionId", id);
                break;
            case "API_RequestCertificate":
                if (!"admin".equals(in.optString("user"))) {
                    return reply(1996488784, data);
                }
                break;
            case "API_Logout":
                sessions.remove(sessionId);
                break;
            case "API_SyncDate":
                syncedDate = in.optString("date");
                break;
            case "API_GetBaseInfo":
                long spare = spareKb();
                data.put("nickname", nickname).put("model", model).put("version", version).put("btnver", 1)
                        .put("ordernum", "SC-0001").put("edog_model", "").put("edog_version", "v0.0.0.0")
                        .put("edog_status", 0).put("sn", "SN0001").put("macaddr", macAddr)
                        .put("uuid", "uuid-" + macAddr).put("cid", "CID0001").put("default_user", "")
                        .put("totalruntime", 3600).put("is_neeed_update", 0).put("button_battery", 0)
                        .put("sdcapacity", sdCapacityKb()).put("sdspare", spare)
                        .put("hbbitrate", 8000).put("hsbitrate", 4000).put("mbbitrate", 6000)
                        .put("msbitrate", 3000).put("lbbitrate", 4000).put("lsbitrate", 2000);
                break;
            case "APP_AvCapReq":
                data.put("aud_pt", 0).put("bs_bitrat", 4000).put("bs_frmrate", 30).put("bs_pixel", "1920x1080")
                        .put("aud_samplerate", 16000);
                break;
            case "APP_AvCapSet":
                streamType = in.optInt("stream_type");
                break;
            case "API_SetLogonInfo":
            case "APP_ParkingEventListClear":
                break;
            case "API_GeneralQuery":
                JSONArray keys = in.optJSONArray("keys");
                JSONArray ints = new JSONArray();
                JSONArray strings = new JSONArray();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    Object v = settings.get(keys.getString(i));
                    if (v instanceof Integer) {
                        ints.put(new JSONObject().put("key", keys.getString(i)).put("value", v));
                    } else if (v != null) {
                        strings.put(new JSONObject().put("key", keys.getString(i)).put("value", v));
                    }
                }
                data.put("int_params", ints).put("string_params", strings);
                break;
            case "API_GeneralSave":
                saveParams(in.optJSONArray("int_params"));
                saveParams(in.optJSONArray("string_params"));
                break;
            case "API_RecordOpt":
                recording = "on".equals(in.optString("record_status"));
                settings.put("record_status", recording ? "on" : "off");
                post("MSG_RecordStatusChanged", new JSONObject().put("record_status", recording ? "on" : "off"));
                break;
            case "API_CameraCapture":
                data.put("fpath", capture(null).getName());
                break;
            case "API_GetStorageInfo":
                data.put("sdcapacity", sdCapacityKb()).put("sdspare", spareKb())
                        .put("n_num", count("N_")).put("g_num", count("G_")).put("smart_ok", 1)
                        .put("increasebadblock", 0).put("replaceblockleft", 100).put("totalruntime", 3600)
                        .put("runtime", 60).put("stmsize", usedKb()).put("playback_size", usedKb())
                        .put("cycle_record_space", spareKb());
                break;
            case "API_MmcFormat":
                File[] files = sdDir.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    files[i].delete();
                }
                events.clear();
                data.put("code", 0);
                formatEnds();
                break;
            case "APP_EventListReq":
            case "APP_ParkingEventListReq":
                data.put("event", new JSONArray(events));
                data.put("num", events.size());
                break;
            case "APP_DeleteEvent":
                deleteEvents(in.optJSONArray("file"));
                break;
            case "API_GetMailboxData":
                data.put("msg", new JSONArray(mailbox));
                mailbox.clear();
                break;
            // a camera without a rear camera knows neither of the rear camera's commands
            case "API_GetRearCamConnectInfo":
                if (!rearCam) {
                    return reply(UNKNOWN_COMMAND, data);
                }
                data.put("state", 1);
                break;
            case "API_GetRearCamBaseInfo":
                if (!rearCam) {
                    return reply(UNKNOWN_COMMAND, data);
                }
                data.put("nickname", nickname + " rear").put("model", model).put("version", version)
                        .put("ordernum", "SC-0002").put("macaddr", macAddr + "_ddp_rear")
                        .put("uuid", "uuid-" + macAddr + "_ddp_rear");
                break;
            case "API_GetModuleState":
                data.put("gps", "on").put("gsensor", "on");
                break;
            case "API_GetCamWifiCapacity":
                data.put("wifi", "ap");
                break;
            case "API_GetWifiNetWorkInfo":
                data.put("own", new JSONObject().put("relationship", 0)).put("other", new JSONArray());
                break;
            case "API_TrackInfoQuery":
                data.put("avg_speed", 0).put("total_time", 0).put("total_mileage", 0);
                break;
            case "API_GetTestdate":
                data.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
                break;
            case "API_GpsGsensorRefresh":
                data.put("gpsrefresh", 1).put("gsensorrefresh", 1);
                break;
            case "API_Get_ConnectAccStatus":
                data.put("connetc_acc_status", "on");
                break;
            default:
                JSONObject gpsData = gps.answer(cmd, in);
                if (gpsData == null) gpsData = playMode.answer(cmd, in);
                if (gpsData == null) gpsData = recordings.answer(cmd, in);
                if (gpsData == null) gpsData = maintenance.answer(cmd, in);
                return gpsData != null ? reply(0, gpsData) : reply(UNKNOWN_COMMAND, data);
        }
        return reply(0, data);
    }

    /**
     * The format runs on after the reply, about a second; then the camera reports its end as a card
     * warning (MSG_MMCWarning, error 5: formatted, and its recording state reset).
     */
    private void formatEnds() {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(1000);
                post("MSG_MMCWarning", new JSONObject().put("error", 5));
            } catch (InterruptedException | JSONException ignored) {
            }
        }, "camera-format");
        t.setDaemon(true);
        t.start();
    }

    /** The card's size in KB; 0 with no card in the slot. */
    private long sdCapacityKb() {
        return sdCardIn ? SD_CAPACITY_KB : 0;
    }

    private static JSONObject reply(int errcode, JSONObject data) throws JSONException {
        return new JSONObject().put("errcode", errcode).put("data", data);
    }

    private void saveParams(JSONArray params) throws JSONException {
        for (int i = 0; params != null && i < params.length(); i++) {
            JSONObject p = params.getJSONObject(i);
            settings.put(p.getString("key"), p.get("value"));
        }
    }

    private void deleteEvents(JSONArray names) throws JSONException {
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            new File(sdDir, name).delete();
            new File(sdDir, thumbName(name)).delete();
            for (int j = events.size() - 1; j >= 0; j--) {
                JSONObject e = events.get(j);
                if (name.equals(e.optString("imgname")) || name.equals(e.optString("svideoname"))) {
                    events.remove(j);
                }
            }
        }
    }

    private File writeFile(String name, int size) throws IOException {
        File f = new File(sdDir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) {
                bytes[i] = (byte) (i * 31 + name.length());
            }
            out.write(bytes);
        }
        return f;
    }

    /** The recordings (clips) whose names start with prefix. */
    private int count(String prefix) {
        String[] names = sdDir.list();
        int n = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(prefix) && names[i].endsWith(".mp4")) n++;
        }
        return n;
    }

    private long usedKb() {
        long bytes = 0;
        File[] files = sdDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            bytes += files[i].length();
        }
        return bytes / 1024;
    }

    private long spareKb() {
        return SD_CAPACITY_KB - usedKb();
    }
}
