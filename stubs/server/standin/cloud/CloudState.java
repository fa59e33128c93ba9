// Part of the cloud stand-in (stands in for the vendor's cloud service, which can't be had): the
// service's own state — accounts and sessions, the 4G cameras, their alarm events, and the
// feedback threads. The HTTP side (CloudStandIn) and the cameras' MQTT side (CameraSide) read and
// change it.
package standin.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudState {
    /** The known account: the name and password the app logs on with at start (AppConfig.loginName). */
    public static final String USER = "pelnoren_user";
    public static final String PASSWORD = "123456";
    public static final long USER_ID = 1001;
    public static final String NICK = "Driver";
    /** MQTT credentials handed to the app (user info and the broker query). */
    public static final String CLOUD_NAME = "cloud-user";
    public static final String CLOUD_PASSWORD = "cloud-pass";
    public static final long SUPPORT_ID = 9;

    public static class Camera {
        public String uuid, cid, iccid, name, model, ssid, bssid, version = "1.0.0";
        public boolean online;
        /** 1 normal, 2 standby, 3 parking, 4 power off, 0 offline */
        public int workStatus;
        public int mqtt;
        public boolean live;
        public int cam;
        public double latitude = 31.2304, longitude = 121.4737;
        public int speed;

        public String playUrl() {
            return "rtmp://127.0.0.1/live/" + uuid + "_" + cam;
        }
    }

    public static class Event {
        public long id, time, serverTime;
        public int eventType;
        public String uuid;
        public double latitude, longitude;
        public boolean read;
        public String thumb, hd, video;
    }

    public static class FeedbackMsg {
        public long id, feedbackId, commitDate, fromUserId, toUserId;
        public String msg;
        public boolean isNew;
    }

    public static class Feedback {
        public long id, date;
        public int type, status;
        public String des;
        public final List<FeedbackMsg> msgs = new ArrayList<>();
    }

    public final Map<String, Long> sessions = new LinkedHashMap<>();
    public final Map<String, Camera> cameras = new LinkedHashMap<>();
    public final List<Event> events = new ArrayList<>();
    public final Map<Long, Feedback> feedbacks = new LinkedHashMap<>();
    public final Map<String, Long> authorizedBy = new LinkedHashMap<>();
    /** The Wi-Fi cameras the app bound to the user, as it sent them, by uuid. */
    public final Map<String, org.json.JSONObject> bound = new LinkedHashMap<>();
    public int logons;
    public String carNumber = "";
    private long nextId = 100;

    public CloudState() {
        Camera c = new Camera();
        c.uuid = "4G0001A1B2C3";
        c.cid = "CID0001";
        c.iccid = "89860012345678901234";
        c.name = "G4 Cam front";
        c.model = "G4CAM";
        c.ssid = "G4CAM_0001";
        c.bssid = "02:00:00:00:4a:01";
        c.online = true;
        c.workStatus = 1;
        c.mqtt = 1;
        cameras.put(c.uuid, c);
        Camera p = new Camera();
        p.uuid = "4G0002D4E5F6";
        p.cid = "CID0002";
        p.iccid = "89860012345678905678";
        p.name = "G4 Cam parked";
        p.model = "G4CAM";
        p.ssid = "G4CAM_0002";
        p.bssid = "02:00:00:00:4a:02";
        p.online = true;
        p.workStatus = 3;
        p.mqtt = 1;
        cameras.put(p.uuid, p);

        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            addEvent(c.uuid, 7, now - (i + 1) * 3600_000L);
        }
    }

    public synchronized long nextId() {
        return ++nextId;
    }

    public synchronized Event addEvent(String uuid, int type, long time) {
        Event e = new Event();
        e.id = nextId();
        e.uuid = uuid;
        e.eventType = type;
        e.time = time;
        e.serverTime = time + 2000;
        e.latitude = 31.2304;
        e.longitude = 121.4737;
        e.thumb = "/files/event_" + e.id + "_T.jpg";
        e.hd = "/files/event_" + e.id + ".jpg";
        e.video = "/files/event_" + e.id + ".mp4";
        events.add(0, e);
        return e;
    }

    public synchronized FeedbackMsg addFeedbackMsg(Feedback f, long from, long to, String text, boolean isNew) {
        FeedbackMsg m = new FeedbackMsg();
        m.id = nextId();
        m.feedbackId = f.id;
        m.fromUserId = from;
        m.toUserId = to;
        m.msg = text;
        m.commitDate = System.currentTimeMillis();
        m.isNew = isNew;
        f.msgs.add(m);
        return m;
    }

    /** A new feedback thread opened by the user with its first message. */
    public synchronized Feedback addFeedback(String text) {
        Feedback f = new Feedback();
        f.id = nextId();
        f.type = 1;
        f.des = text;
        f.date = System.currentTimeMillis();
        feedbacks.put(f.id, f);
        addFeedbackMsg(f, USER_ID, SUPPORT_ID, text, false);
        return f;
    }

    /** Support answers a feedback thread: the reply is new for the user until read. */
    public FeedbackMsg replyFeedback(long feedbackId, String text) {
        return addFeedbackMsg(feedbacks.get(feedbackId), SUPPORT_ID, USER_ID, text, true);
    }

    public synchronized String logon(String name, String password) {
        if (!USER.equals(name) || !PASSWORD.equals(password)) {
            return null;
        }
        logons++;
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, USER_ID);
        return sid;
    }

    /** The user behind a "JSESSIONID=..." cookie, or null when the session is unknown or expired. */
    public synchronized Long sessionUser(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("JSESSIONID=")) {
                return sessions.get(p.substring("JSESSIONID=".length()));
            }
        }
        return null;
    }

    /** Every session ends, as when the server's session timeout passes. */
    public synchronized void expireSessions() {
        sessions.clear();
    }
}
