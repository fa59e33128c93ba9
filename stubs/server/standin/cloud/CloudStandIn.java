// The cloud stand-in: stands in for the vendor's cloud service, which can't be had. A small HTTP
// server of our own answers the REST calls the app makes (log-on with a known user and password,
// user info, grade/points/tasks, feedback sent and its replies, alarm events, the 4G cameras, the
// Wi-Fi cameras the app binds to the user, and
// remote live view) from
// CloudState, and an MQTT broker from the served io.moquette:moquette-broker carries the app's
// commands to the 4G cameras (CameraSide) and their answers back. Both listen on free loopback
// ports; start() starts them in-process (tests, the start launcher), main() runs them alone.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.camera.CameraRecordings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandIn {
    public static final int ERR_SESSION_TIMEOUT = 629144;
    public static final int ERR_WRONG_PASSWORD = 10010;
    public static final int ERR_AUTHORIZED_ELSEWHERE = 629143;

    public final CloudState state = new CloudState();
    public final CameraSide cameras = new CameraSide(state);
    /** The user's drive tracks. */
    public final CloudTracks tracks = new CloudTracks();
    /** The app's and the cameras' releases. */
    public final CloudUpdates updates = new CloudUpdates();
    /** Every request as "<METHOD> <path>", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer http;
    private Server broker;
    private int httpPort;
    private int mqttPort;

    public static void main(String[] args) throws Exception {
        CloudStandIn s = new CloudStandIn();
        s.start();
        System.out.println("cloud stand-in: api " + s.apiPrefix() + "  mqtt " + s.brokerUri()
                + "  user " + CloudState.USER + " / " + CloudState.PASSWORD);
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        httpPort = http.getAddress().getPort();
        mqttPort = freePort();
        startBroker();
    }

    public void stop() {
        stopBroker();
        if (http != null) {
            http.stop(0);
        }
    }

    /** Starts (again) the broker on the same port and connects the cameras to it. */
    public void startBroker() throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(mqttPort));
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p), null, null, (clientId, user, password) -> {
            String pw = password == null ? "" : new String(password);
            return (CloudState.CLOUD_NAME.equals(user) && CloudState.CLOUD_PASSWORD.equals(pw))
                    || (state.cameras.containsKey(user) && CameraSide.CAMERA_PASSWORD.equals(pw));
        }, new PermitAllAuthorizatorPolicy());
        cameras.connect(brokerUri(), httpPort);
    }

    /** Stops the broker: every MQTT client loses its connection. */
    public void stopBroker() {
        cameras.disconnect();
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
    }

    public String apiPrefix() {
        return "http://127.0.0.1:" + httpPort;
    }

    public String brokerUri() {
        return "tcp://127.0.0.1:" + mqttPort;
    }

    public int httpPort() {
        return httpPort;
    }

    public int mqttPort() {
        return mqttPort;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private static final class Req {
        String method, path, body, cookie;
        Map<String, String> headers = new HashMap<>();
        Matcher m;

        JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        Map<String, String> form() throws IOException {
            Map<String, String> f = new HashMap<>();
            for (String kv : body.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            return f;
        }
    }

    private static final class Rsp {
        final int code;
        final byte[] body;
        final String type;

        Rsp(int code, String body) {
            this(code, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json;charset=utf-8");
        }

        Rsp(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.cookie = ex.getRequestHeaders().getFirst("Cookie");
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase().endsWith("-openapi-token") && !h.getValue().isEmpty()) {
                r.headers.put("token", h.getValue().get(0));
            }
        }
        r.body = read(ex.getRequestBody());
        requests.add(r.method + " " + r.path);
        Rsp rsp;
        try {
            rsp = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            rsp = new Rsp(500, "{\"error_code\":500}");
        }
        ex.getResponseHeaders().set("Content-Type", rsp.type);
        ex.sendResponseHeaders(rsp.code, rsp.body.length == 0 ? -1 : rsp.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(rsp.body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toString("UTF-8");
    }

    private static boolean at(Req r, String method, String regex) {
        if (!r.method.equals(method)) {
            return false;
        }
        Matcher m = Pattern.compile(regex).matcher(r.path);
        if (m.matches()) {
            r.m = m;
            return true;
        }
        return false;
    }

    private static Rsp ok(Object errorInfo) throws Exception {
        JSONObject o = new JSONObject().put("error_code", 0);
        if (errorInfo != null) {
            o.put("error_info", errorInfo);
        }
        return new Rsp(200, o.toString());
    }

    private static Rsp err(int httpCode, int errorCode, String info) throws Exception {
        return new Rsp(httpCode, new JSONObject().put("error_code", errorCode).put("error_info", info).toString());
    }

    private Rsp route(Req r) throws Exception {
        synchronized (state) {
            if (at(r, "POST", "/api/user/logon")) {
                Map<String, String> f = r.form();
                String sid = state.logon(f.get("username"), f.get("password"));
                if (sid == null) {
                    return err(200, ERR_WRONG_PASSWORD, "wrong user name or password");
                }
                return ok(new JSONObject().put("session_timeout", "1800").put("session", sid)
                        .put("user_id", CloudState.USER_ID).toString());
            }
            if (at(r, "POST", "/api/userfeedback/save")) {
                // the user's feedback (the app's account API); support answers at once
                JSONObject p = r.json();
                CloudState.Feedback f = state.addFeedback(p.optString("content"));
                state.replyFeedback(f.id, "Thank you, we have received your feedback: " + p.optString("content"));
                return new Rsp(200, new JSONObject().put("code", 200).put("msg", "ok")
                        .put("data", new JSONObject().put("id", f.id)).toString());
            }
            if (at(r, "POST", "/api/update/check")) {
                return new Rsp(200, updates.check(r.body, apiPrefix()));
            }
            if (at(r, "GET", "/file/update/(.+)")) {
                byte[] pkg = updates.file(r.m.group(1));
                return pkg == null ? err(404, 404, "no such package") : new Rsp(200, pkg, "application/octet-stream");
            }
            if (r.path.startsWith("/files/")) {
                return r.path.endsWith(".mp4") ? new Rsp(200, clip(), "video/mp4") : new Rsp(200, PIXEL_PNG, "image/jpeg");
            }
            // the openapi calls carry a token header, the others the session cookie
            if (r.path.startsWith("/api/event/") || r.path.matches("/api/vod/(online|server|carnum/.*|device/[^/]+/cloud)")) {
                if (r.headers.get("token") == null) {
                    return err(401, 401, "no token");
                }
                return routeOpenApi(r);
            }
            Long user = state.sessionUser(r.cookie);
            if (user == null) {
                return err(401, ERR_SESSION_TIMEOUT, "session timeout");
            }
            return routeUser(r, user);
        }
    }

    private Rsp routeUser(Req r, long user) throws Exception {
        if (at(r, "GET", "/api/user/info/(\\d+)")) {
            return new Rsp(200, userJson().toString());
        }
        if (at(r, "GET", "/api/grade/levels")) {
            JSONArray a = new JSONArray();
            for (int i = 1; i <= 3; i++) {
                a.put(new JSONObject().put("level", i).put("minExp", (i - 1) * 100).put("maxExp", i * 100 - 1).put("des", "Lv" + i));
            }
            return new Rsp(200, a.toString());
        }
        if (at(r, "GET", "/api/grade/rules") || at(r, "GET", "/api/task/rules/.*")) {
            return new Rsp(200, new JSONArray().put(new JSONObject().put("code", 1).put("name", "daily logon")
                    .put("exp", 5).put("gold", 1).put("limitNum", 1)).toString());
        }
        if (at(r, "GET", "/api/grade/privileges")) {
            return new Rsp(200, new JSONArray().put(new JSONObject().put("id", 1).put("level", 2).put("name", "hd share")).toString());
        }
        if (at(r, "GET", "/api/task/user")) {
            String tasks = new JSONArray().put(new JSONObject().put("code", 1).put("name", "daily logon").put("num", 1)
                    .put("finishNum", 1).put("status", 1)).toString();
            return new Rsp(200, new JSONObject().put("id", 1).put("userId", user).put("gold", 12).put("loginDays", 3)
                    .put("task", tasks).put("uniqueTask", "[]").toString());
        }
        if (at(r, "POST", "/api/task/complete")) {
            return ok(null);
        }
        if (at(r, "GET", "/api/points/(total|week)/(\\d+)")) {
            return new Rsp(200, new JSONArray().put(pointsJson().put("user", new JSONObject().put("id", user)
                    .put("name", CloudState.NICK).put("loginName", CloudState.USER).put("coverPath", ""))).toString());
        }
        if (at(r, "GET", "/api/feedback/msgs")) {
            JSONArray a = new JSONArray();
            for (CloudState.Feedback f : state.feedbacks.values()) {
                for (CloudState.FeedbackMsg m : f.msgs) {
                    a.put(new JSONObject().put("id", m.id).put("feedbackId", m.feedbackId).put("msg", m.msg)
                            .put("commitDate", m.commitDate).put("isNew", m.isNew)
                            .put("user", new JSONObject().put("id", m.fromUserId))
                            .put("replyToUser", new JSONObject().put("id", m.toUserId)));
                    m.isNew = false;
                }
            }
            return new Rsp(200, a.toString());
        }
        if (at(r, "GET", "/api/feedback/(\\d+)")) {
            CloudState.Feedback f = state.feedbacks.get(Long.parseLong(r.m.group(1)));
            if (f == null) {
                return err(404, 404, "no such feedback");
            }
            return new Rsp(200, new JSONObject().put("id", f.id).put("type", f.type).put("status", f.status)
                    .put("feedbackDes", f.des).put("feedbackDate", f.date).put("msgCount", f.msgs.size()).toString());
        }
        if (at(r, "GET", "/api/vod/user/(\\d+)/devices")) {
            JSONArray a = new JSONArray();
            for (CloudState.Camera c : state.cameras.values()) {
                a.put(new JSONObject().put("devType", 1).put("deviceName", c.name).put("macAddr", c.bssid)
                        .put("uuid", c.uuid).put("ipAddrStr", "").put("wifiPwd", "").put("bssid", c.bssid)
                        .put("ssid", c.ssid).put("cid", c.cid).put("model", c.model).put("version", c.version)
                        .put("lastUseDate", System.currentTimeMillis()).put("sn", c.cid).put("simIccid", c.iccid)
                        .put("simState", "ACTIVATED_NAME").put("simAssistantflag", 0).put("simDate", 0).put("category", 1));
            }
            for (JSONObject d : state.bound.values()) {
                a.put(d);
            }
            return new Rsp(200, a.toString());
        }
        if (at(r, "POST", "/api/vod/devices/bind")) {
            JSONArray list = r.json().optJSONArray("devList");
            for (int i = 0; list != null && i < list.length(); i++) {
                state.bound.put(list.getJSONObject(i).optString("uuid"), list.getJSONObject(i));
            }
            return ok(null);
        }
        if (at(r, "POST", "/api/vod/devices/delete")) {
            JSONArray list = r.json().optJSONArray("uuids");
            for (int i = 0; list != null && i < list.length(); i++) {
                state.bound.remove(list.getJSONObject(i).optString("uuid"));
            }
            return ok(null);
        }
        if (at(r, "POST", "/api/vod/devices/unbind")) {
            JSONArray list = r.json().optJSONArray("cids");
            for (int i = 0; list != null && i < list.length(); i++) {
                state.bound.remove(list.getString(i));
            }
            return ok(null);
        }
        if (at(r, "POST", "/api/vod/devices/authorize") || at(r, "POST", "/api/vod/device/action")) {
            return ok(null);
        }
        if (at(r, "POST", "/api/vod/device/auth")) {
            String uuid = r.json().optString("uuid");
            Long holder = state.authorizedBy.get(uuid);
            if (holder != null && holder != user) {
                return new Rsp(200, new JSONObject().put("error_code", ERR_AUTHORIZED_ELSEWHERE).put("error_info",
                        new JSONObject().put("preAuthUserId", holder).put("preAuthUserNickName", "someone").toString()).toString());
            }
            state.authorizedBy.put(uuid, user);
            return ok(null);
        }
        if (at(r, "POST", "/api/vod/device/line")) {
            CloudState.Camera c = state.cameras.get(r.json().optString("uuid"));
            if (c == null) {
                return err(200, 404, "no such device");
            }
            return new Rsp(200, new JSONObject().put("mqtt", c.online ? c.mqtt : 0).put("status", c.online ? c.workStatus : 0).toString());
        }
        if (at(r, "GET", "/api/vod/device/([^/]+)/(link|watchers|state|public|status)")) {
            CloudState.Camera c = findCamera(r.m.group(1));
            if (c == null) {
                return err(404, 404, "no such device");
            }
            switch (r.m.group(2)) {
                case "link":
                    return new Rsp(200, new JSONObject().put("latitude", c.latitude).put("longitude", c.longitude)
                            .put("speed", c.speed).put("isOnline", c.online).put("workStatus", c.workStatus)
                            .put("onlinePerson", 0).put("totalWatcher", 0).toString());
                case "watchers":
                    return new Rsp(200, "[]");
                case "state":
                    return new Rsp(200, new JSONObject().put("isShare", 0).put("isPublic", 0).toString());
                case "public":
                    return new Rsp(200, new JSONObject().put("totalWatcher", 0).toString());
                default:
                    return new Rsp(200, new JSONObject().put("status", c.workStatus).put("isOnline", c.online).toString());
            }
        }
        String track = tracks.answer(r.method, r.path, r.json());
        if (track != null) {
            return new Rsp(200, track);
        }
        return err(404, 404, "unknown " + r.method + " " + r.path);
    }

    private Rsp routeOpenApi(Req r) throws Exception {
        JSONObject p = r.json();
        if (at(r, "POST", "/api/event/count")) {
            int n = 0;
            for (CloudState.Event e : state.events) {
                if (e.uuid.equals(p.optString("uuid")) && !e.read) {
                    n++;
                }
            }
            return ok(new JSONObject().put("eventCount", n).toString());
        }
        if (at(r, "POST", "/api/event/page")) {
            List<CloudState.Event> mine = eventsOf(p.optString("uuid"), p.optInt("eventType"));
            int size = Math.max(1, p.optInt("pageSize", 20));
            int page = Math.max(1, p.optInt("pageNum", 1));
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
                CloudState.Event e = mine.get(i);
                data.put(new JSONObject().put("id", e.id).put("time", e.time).put("serverTime", e.serverTime)
                        .put("eventType", e.eventType).put("uuid", e.uuid).put("latitude", e.latitude)
                        .put("longitude", e.longitude).put("latd", 0).put("changeReason", 0)
                        .put("detail", new JSONObject().put("videourl", apiPrefix() + e.video).put("hdurl", apiPrefix() + e.hd)
                                .put("thumbnailurl", apiPrefix() + e.thumb).put("status", 1).put("speed", 0)));
            }
            int pages = (mine.size() + size - 1) / size;
            return ok(new JSONObject().put("total", mine.size()).put("totalPage", pages).put("data", data.toString()).toString());
        }
        if (at(r, "POST", "/api/event/read")) {
            JSONArray ids = p.optJSONArray("ids");
            for (CloudState.Event e : state.events) {
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (ids.getLong(i) == e.id) {
                        e.read = true;
                    }
                }
            }
            return ok(null);
        }
        if (at(r, "POST", "/api/event/list")) {
            JSONArray data = new JSONArray();
            for (CloudState.Event e : eventsOf(p.optString("uuid"), p.optInt("eventType"))) {
                data.put(new JSONObject().put("id", e.id).put("time", e.time).put("thumbUrl", apiPrefix() + e.thumb)
                        .put("hdUrl", apiPrefix() + e.hd));
            }
            return ok(new JSONObject().put("data", data));
        }
        if (at(r, "POST", "/api/event/delete")) {
            JSONArray ids = p.optJSONArray("ids");
            List<CloudState.Event> gone = new ArrayList<>();
            for (CloudState.Event e : state.events) {
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (ids.getLong(i) == e.id) {
                        gone.add(e);
                    }
                }
            }
            state.events.removeAll(gone);
            return ok(null);
        }
        if (at(r, "POST", "/api/vod/online")) {
            JSONArray result = new JSONArray();
            JSONArray ids = p.optJSONArray("clientIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                CloudState.Camera c = state.cameras.get(ids.getString(i));
                if (c != null) {
                    result.put(new JSONObject().put("clientId", c.uuid).put("status", c.online && c.mqtt == 1 ? 1 : 0));
                }
            }
            return ok(new JSONObject().put("result", result));
        }
        if (at(r, "POST", "/api/vod/server")) {
            return ok(new JSONObject().put("ip", "127.0.0.1").put("tcpPort", String.valueOf(mqttPort))
                    .put("username", CloudState.CLOUD_NAME).put("password", CloudState.CLOUD_PASSWORD));
        }
        if (at(r, "POST", "/api/vod/carnum/save")) {
            state.carNumber = p.optString("carNum");
            return ok(null);
        }
        if (at(r, "POST", "/api/vod/carnum/status")) {
            return ok(new JSONObject().put("carNumStatus", 1));
        }
        if (at(r, "GET", "/api/vod/device/([^/]+)/cloud")) {
            CloudState.Camera c = findCamera(r.m.group(1));
            if (c == null || !c.live) {
                return err(200, 404, "no live stream");
            }
            return ok(new JSONObject().put("playUrl", c.playUrl()).toString());
        }
        return err(404, 404, "unknown " + r.method + " " + r.path);
    }

    private List<CloudState.Event> eventsOf(String uuid, int type) {
        List<CloudState.Event> l = new ArrayList<>();
        for (CloudState.Event e : state.events) {
            if (e.uuid.equals(uuid) && e.eventType == type) {
                l.add(e);
            }
        }
        return l;
    }

    private CloudState.Camera findCamera(String id) {
        for (CloudState.Camera c : state.cameras.values()) {
            if (id.equals(c.uuid) || id.equals(c.cid) || id.equals(c.iccid) || id.equals(c.bssid)) {
                return c;
            }
        }
        return null;
    }

    private static JSONObject pointsJson() throws Exception {
        return new JSONObject().put("id", 1).put("totalPoints", 120).put("lastSyncPoints", 100)
                .put("lastWeekPoints", 20).put("curWeekPoints", 8).put("curWeekSort", 3);
    }

    private static JSONObject userJson() throws Exception {
        return new JSONObject().put("id", CloudState.USER_ID).put("name", CloudState.NICK).put("loginName", CloudState.USER)
                .put("location", "Shanghai").put("sex", 1).put("phoneNo", "").put("temporaryContact", "").put("des", "")
                .put("coverPath", "").put("backgroundPath", "").put("lastLoginDate", System.currentTimeMillis())
                .put("points", 120).put("fromWhere", 0).put("loginDays", 3).put("status", 0).put("lockTime", 0)
                .put("cloudName", CloudState.CLOUD_NAME).put("cloudPassword", CloudState.CLOUD_PASSWORD)
                .put("roles", new JSONArray().put(new JSONObject().put("id", 1).put("role", "user").put("roleDes", "user")))
                .put("designation", new JSONArray())
                .put("pointsObj", pointsJson())
                .put("grade", new JSONObject().put("level", 2).put("experience", 150).put("gold", 12).put("totalGold", 30)
                        .put("weekGold", 4).put("weekUseGold", 0).put("weekGetExp", 20));
    }

    /** An event's clip: 10 s of a recording, an MP4 as the camera stand-in writes one. */
    private static byte[] clip() throws IOException {
        File f = File.createTempFile("event", ".mp4");
        try {
            CameraRecordings.writeRecording(f, 250, 250 * 64);
            return Files.readAllBytes(f.toPath());
        } finally {
            f.delete();
        }
    }

    /** A 1x1 PNG served for every thumbnail and picture. */
    private static final byte[] PIXEL_PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
}
