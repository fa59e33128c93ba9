package standin.dvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Kotlin camera module's dash camera (a device, not rebuilt): answers
 * GET /?custom=1&amp;cmd=N[&amp;par=][&amp;str=] in XML from its own state, serves its files over
 * HTTP (Content-Length, Range; ?custom=1&amp;cmd=4001 gives a file's thumbnail), and pushes
 * status messages on its TCP port. Its disks are drive letters A:, B: ... in the files' paths;
 * cmd 8015 copies or moves a file between them and pushes 8015 progress. It signs nothing, so
 * the app's device authorization refuses it. Both servers listen on free loopback ports.
 */
public class DvrCamera {
    public static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
    /** The commands the camera says it supports (its CMD_QRY reply). */
    public static final String[] SUPPORTED = {"1001", "2001", "2002", "2007", "2015", "2016", "2017", "2019", "3001", "3003",
            "3004", "3005", "3006", "3010", "3011", "3012", "3014", "3015", "3016", "3017", "3018", "3024", "3028", "3029",
            "3031", "4003", "8011", "8015", "8018", "8020"};

    /** One file on the camera's card. */
    public static class CamFile {
        public final String fpath;
        public final String time;
        public final byte[] data;
        public int attr = 32;

        CamFile(String fpath, String time, byte[] data) {
            this.fpath = fpath;
            this.time = time;
            this.data = data;
        }

        String name() {
            return fpath.substring(fpath.lastIndexOf('\\') + 1);
        }

        String urlPath() {
            return "/" + fpath.substring(3).replace('\\', '/');
        }
    }

    public final List<CamFile> files = new CopyOnWriteArrayList<>();
    /** Setting code to current value, as CMD_STATUS reports it. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** Setting code to its options (index to label), as QUERY_MENUITEM reports them. */
    public final Map<String, String[]> menu = new LinkedHashMap<>();
    /** Every request's cmd, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean recording = true;
    public volatile String mode = "1";
    public volatile String ssid = "DVR-STANDIN";
    public volatile String password = "12345678";
    public volatile boolean formatted;
    /** The storage the camera reports (8018): one card, or more disks. */
    public volatile int disks = 1;

    private final HttpServer http;
    private final ServerSocket push;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private int photoCount;

    public DvrCamera() throws IOException {
        settings.put("2002", "0");
        settings.put("2007", "1");
        settings.put("8020", "0");
        menu.put("2002", new String[]{"1080P", "720P"});
        menu.put("2007", new String[]{"OFF", "ON"});
        addFile("A:\\CARDV\\MOVIE\\20240102_101112_0001.MP4", "2024/01/02 10:11:12", new byte[4096]);
        addFile("A:\\CARDV\\PHOTO\\20240102_101500_0002.JPG", "2024/01/02 10:15:00", JPEG);
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        push = new ServerSocket(0, 5, lo);
        Thread accept = new Thread(() -> {
            while (!push.isClosed()) {
                try {
                    clients.add(push.accept());
                } catch (IOException e) {
                    return;
                }
            }
        }, "dvr-push");
        accept.setDaemon(true);
        accept.start();
    }

    public CamFile addFile(String fpath, String time, byte[] data) {
        CamFile f = new CamFile(fpath, time, data);
        files.add(f);
        return f;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int pushPort() {
        return push.getLocalPort();
    }

    /** Sends one status message to every connected client. */
    public void push(String cmd, String status) throws IOException {
        byte[] msg = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>"
                + status + "</Status>\n</Function>\n").getBytes(StandardCharsets.UTF_8);
        for (Socket s : clients) {
            s.getOutputStream().write(msg);
            s.getOutputStream().flush();
        }
    }

    /** Pushes a status message from another thread, after the reply that caused it. */
    private void pushLater(String cmd, String status) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(50);
                push(cmd, status);
            } catch (IOException | InterruptedException ignored) {
            }
        }, "dvr-push-status");
        t.setDaemon(true);
        t.start();
    }

    /** Pushes a copy or move's progress (Value in percent, String the file's path) after its reply. */
    private void pushProgress(String fpath) {
        Thread t = new Thread(() -> {
            try {
                for (int value : new int[]{50, 100}) {
                    Thread.sleep(50);
                    byte[] msg = (fn("8015", "0", "<Value>" + value + "</Value>\n<String>" + fpath + "</String>\n")
                            + "\n").getBytes(StandardCharsets.UTF_8);
                    for (Socket s : clients) {
                        s.getOutputStream().write(msg);
                        s.getOutputStream().flush();
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }, "dvr-push-progress");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        push.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        if ("/".equals(path) && q.containsKey("cmd")) {
            received.add(q.get("cmd"));
            reply(ex, 200, command(q.get("cmd"), q.getOrDefault("par", ""), q.getOrDefault("str", "")).getBytes(StandardCharsets.UTF_8), "text/xml");
            return;
        }
        for (CamFile f : files) {
            if (f.urlPath().equals(path)) {
                if ("4001".equals(q.get("cmd"))) {
                    reply(ex, 200, JPEG, "image/jpeg");
                } else {
                    serveFile(ex, f.data);
                }
                return;
            }
        }
        reply(ex, 404, new byte[0], "text/plain");
    }

    private void serveFile(HttpExchange ex, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            start = Integer.parseInt(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) {
                end = Math.min(end, Integer.parseInt(r[1]));
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] part = java.util.Arrays.copyOfRange(data, start, end + 1);
        reply(ex, range == null ? 200 : 206, part, "application/octet-stream");
    }

    private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static String fn(String cmd, String status, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status
                + "</Status>\n" + extra + "</Function>";
    }

    private String fileList(List<CamFile> list) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        for (CamFile f : list) {
            sb.append("<ALLFile><File>\n<NAME>").append(f.name()).append("</NAME>\n<FPATH>").append(f.fpath)
                    .append("</FPATH>\n<SIZE>").append(f.data.length).append("</SIZE>\n<TIMECODE>0</TIMECODE>\n<TIME>")
                    .append(f.time).append("</TIME>\n<ATTR>").append(f.attr).append("</ATTR></File>\n</ALLFile>\n");
        }
        return sb.append("</LIST>").toString();
    }

    private CamFile find(String fpath) {
        for (CamFile f : files) {
            if (f.fpath.equals(fpath)) {
                return f;
            }
        }
        return null;
    }

    private synchronized String command(String cmd, String par, String str) {
        switch (cmd) {
            case "3029":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<SSID>" + ssid + "</SSID>\n<PASSPHRASE>"
                        + password + "</PASSPHRASE>\n</LIST>";
            case "8006":
                return fn(cmd, "0", "<MAC>02:00:00:00:00:01</MAC>\n<Chip>NT96670</Chip>\n<CustCode>1</CustCode>\n"
                        + "<BrandCode>1</BrandCode>\n<CmdVer>1</CmdVer>\n");
            case "8004":
                return fn(cmd, "0", "<String>UNSIGNED</String>\n");
            case "3002": {
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n");
                for (String c : SUPPORTED) {
                    sb.append("<Cmd>").append(c).append("</Cmd>\n");
                }
                return sb.append("</Function>").toString();
            }
            case "3012":
                return fn(cmd, "0", "<String>STANDIN_V1.0</String>\n<versionCode>1</versionCode>\n");
            case "2001": {
                boolean was = recording;
                recording = "1".equals(par);
                if (was != recording) {
                    pushLater("3020", recording ? "1" : "2");
                }
                return fn(cmd, "0", "");
            }
            case "2016":
                return fn(cmd, "0", "<Value>" + (recording ? 3600 : 0) + "</Value>\n");
            case "1001":
            case "2017":
                photoCount++;
                addFile("A:\\CARDV\\PHOTO\\20240102_1200" + String.format("%02d", photoCount % 60) + "_" + (100 + photoCount) + ".JPG",
                        "2024/01/02 12:00:" + String.format("%02d", photoCount % 60), JPEG);
                return fn(cmd, "0", "");
            case "3001":
                mode = par;
                return fn(cmd, "0", "");
            case "2019":
                return fn(cmd, "0", "<MovieLiveViewLink>rtsp://127.0.0.1/xxx.mov</MovieLiveViewLink>\n");
            case "3024":
                return fn(cmd, "0", "<Value>1</Value>\n");
            case "3017":
                return fn(cmd, "0", "<Value>1000000000</Value>\n");
            case "8002":
                return fn(cmd, "0", "<Value>1</Value>\n");
            case "3014": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    sb.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(e.getValue()).append("</Status>\n");
                }
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + sb + "</Function>";
            }
            case "3031": {
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
                for (Map.Entry<String, String[]> e : menu.entrySet()) {
                    sb.append("<Item>\n<Cmd>").append(e.getKey()).append("</Cmd>\n<Name>S").append(e.getKey()).append("</Name>\n<MenuList>\n");
                    for (int i = 0; i < e.getValue().length; i++) {
                        sb.append("<Option>\n<Index>").append(i).append("</Index>\n<Id>").append(e.getValue()[i]).append("</Id>\n</Option>\n");
                    }
                    sb.append("</MenuList>\n</Item>\n");
                }
                return sb.append("</LIST>").toString();
            }
            case "3015":
            case "11119":
                return fileList(files);
            case "11115":
                return fn(cmd, "0", "<Value>" + files.size() + "</Value>\n");
            case "11116": {
                String[] be = str.replace("Begin:", "").replace("End:", "").split("&");
                List<CamFile> page = new ArrayList<>();
                for (int i = Integer.parseInt(be[0]); i <= Integer.parseInt(be[1]) && i < files.size(); i++) {
                    page.add(files.get(i));
                }
                return fileList(page);
            }
            case "8013": {
                // the parking-monitor captures: the card's files under a PARK folder
                List<CamFile> parked = new ArrayList<>();
                for (CamFile f : files) {
                    if (f.fpath.contains("\\PARK\\")) {
                        parked.add(f);
                    }
                }
                return fileList(parked);
            }
            case "4003": {
                CamFile f = find(str);
                if (f == null || f.attr == 33) {
                    return fn(cmd, "-1", "");
                }
                files.remove(f);
                return fn(cmd, "0", "");
            }
            case "8011": {
                CamFile f = find(str);
                if (f == null) {
                    return fn(cmd, "-1", "");
                }
                f.attr = f.attr == 33 ? 32 : 33;
                return fn(cmd, "0", "");
            }
            case "8015": {
                // op-target-cur-path: 1 copies, 2 moves, 0 stops (nothing runs after the reply here)
                String[] p = str.split("-", 4);
                if ("0".equals(p[0])) {
                    return fn(cmd, "0", "");
                }
                CamFile f = p.length == 4 ? find(p[3]) : null;
                if (f == null || !f.fpath.startsWith(p[2] + ":")) {
                    return fn(cmd, "-1", "");
                }
                addFile(p[1] + f.fpath.substring(p[2].length()), f.time, f.data).attr = f.attr;
                if ("2".equals(p[0])) {
                    files.remove(f);
                }
                pushProgress(f.fpath);
                return fn(cmd, "0", "");
            }
            case "8018": {
                StringBuilder sb = new StringBuilder("<List>\n");
                for (int i = 0; i < disks; i++) {
                    sb.append("<Option><Index>").append(i).append("</Index><Type>").append(i).append("</Type><Driver>").append((char) ('A' + i))
                            .append("</Driver><Name>SD").append(i == 0 ? "" : String.valueOf(i + 1)).append("</Name>")
                            .append("<FreeSize>1000000000</FreeSize><TotalSize>4000000000</TotalSize></Option>\n");
                }
                return fn(cmd, "0", sb.append("</List>\n").toString());
            }
            case "3010":
                files.clear();
                formatted = true;
                return fn(cmd, "0", "");
            case "3003":
                ssid = str;
                return fn(cmd, "0", "");
            case "3004":
                password = str;
                return fn(cmd, "0", "");
            case "2015":
            case "3005":
            case "3006":
            case "3011":
            case "3016":
            case "3018":
            case "3028":
            case "11112":
            case "12000":
                return fn(cmd, "0", "");
            default:
                if (settings.containsKey(cmd)) {
                    settings.put(cmd, par);
                    return fn(cmd, "0", "");
                }
                return fn(cmd, "-256", "");
        }
    }
}
