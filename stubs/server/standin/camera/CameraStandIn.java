// Stand-in for the dash camera (a device, not rebuilt): a small server on loopback that answers
// what the app sends it. One TCP port carries the HTTP API (GET /?query_devinfo,
// /vcam/cmd.cgi?cmd=API_..., the SD card's files with Content-Length and Range) and the push
// channel (a client that sends nothing gets NUL-separated JSON messages); a second TCP port streams
// live video (H.264 NAL units), a third the rear camera's; a UDP port answers discovery. Answers
// come from CameraState. Off the camera's Wi-Fi (setReachable(false)) the camera is out of the
// phone's reach: its open connections drop, new ones fail and discovery goes unanswered.
package standin.camera;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraStandIn {
    /** How long a new connection may stay silent before it counts as a push-channel client. */
    static final int PUSH_SNIFF_MS = 1500;
    static final String CMD_PATH = "/vcam/cmd.cgi";

    public final CameraState state;
    public final String host;
    /** A discovery probe must carry this text; the answer is "payload:host". */
    public final String udpPayload;
    private final ServerSocket http;
    private final ServerSocket stream;
    private final ServerSocket rearStream;
    /** Live-view clients the camera's stream and its rear camera's stream have had. */
    public volatile int viewers, rearViewers;
    private final DatagramSocket udp;
    private final List<OutputStream> pushClients = new CopyOnWriteArrayList<>();
    /** When set, commands are answered with this HTTP status and no body. */
    public volatile int failStatus;
    /** When set, requests are read and never answered. */
    public volatile boolean silent;
    private volatile boolean stopped;
    /** The phone is on the camera's Wi-Fi. */
    private volatile boolean reachable = true;
    /** The connections the phone has open. */
    private final java.util.Set<Socket> open = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Pushes a message to every push-channel client; false when there is none. */
    interface Pusher {
        boolean push(String json);
    }

    public CameraStandIn(File sdDir, String udpPayload) throws IOException {
        this.host = "127.0.0.1";
        this.udpPayload = udpPayload;
        InetAddress lo = InetAddress.getByName(host);
        http = new ServerSocket(0, 50, lo);
        stream = new ServerSocket(0, 5, lo);
        rearStream = new ServerSocket(0, 5, lo);
        // The app's discovery socket binds the same port on every address and sends to the subnet's
        // .255; bound to that address, this socket is the one that gets the probe.
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.255"), 0));
        state = new CameraState(sdDir);
        state.setPusher(this::push);
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    public int streamPort() {
        return stream.getLocalPort();
    }

    /** The rear camera's live stream (the same picture). */
    public int rearStreamPort() {
        return rearStream.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /**
     * The phone joins the camera's Wi-Fi (true) or leaves it (false): off it, the phone's open
     * connections drop and new ones fail until it joins again.
     */
    public void setReachable(boolean on) {
        reachable = on;
        if (on) {
            return;
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The next connection the phone makes while the camera is in its reach. */
    private Socket accept(ServerSocket server) throws IOException {
        while (true) {
            Socket s = server.accept();
            if (reachable) {
                open.removeIf(Socket::isClosed);
                open.add(s);
                return s;
            }
            s.close();
        }
    }

    public CameraStandIn start() {
        thread("camera-http", () -> {
            while (!stopped) {
                Socket s = accept(http);
                thread("camera-conn", () -> serve(s));
            }
        });
        thread("camera-stream", () -> {
            while (!stopped) {
                Socket s = accept(stream);
                viewers++;
                thread("camera-stream-conn", () -> streamVideo(s, false));
            }
        });
        thread("camera-rear-stream", () -> {
            while (!stopped) {
                Socket s = accept(rearStream);
                rearViewers++;
                thread("camera-stream-conn", () -> streamVideo(s, true));
            }
        });
        thread("camera-udp", this::answerDiscovery);
        return this;
    }

    public void stop() {
        stopped = true;
        state.recordings.release();
        try {
            http.close();
            stream.close();
            rearStream.close();
        } catch (IOException ignored) {
        }
        udp.close();
        for (OutputStream out : pushClients) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private interface Body {
        void run() throws Exception;
    }

    private void thread(String name, Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                if (!stopped) System.err.println(name + ": " + e);
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private boolean push(String json) {
        byte[] bytes = (json + '\0').getBytes(StandardCharsets.UTF_8);
        boolean told = false;
        for (OutputStream out : pushClients) {
            try {
                out.write(bytes);
                out.flush();
                told = true;
            } catch (IOException e) {
                pushClients.remove(out);
            }
        }
        return told;
    }

    private void serve(Socket s) throws Exception {
        PushbackInputStream in = new PushbackInputStream(s.getInputStream(), 1);
        s.setSoTimeout(PUSH_SNIFF_MS);
        int first;
        try {
            first = in.read();
        } catch (SocketTimeoutException e) {
            // a push client until the app closes the channel
            OutputStream out = s.getOutputStream();
            pushClients.add(out);
            s.setSoTimeout(0);
            try (Socket sock = s) {
                while (in.read() >= 0) {
                }
            } catch (IOException closed) {
            }
            pushClients.remove(out);
            return;
        }
        if (first < 0) {
            s.close();
            return;
        }
        in.unread(first);
        s.setSoTimeout(10000);
        try (Socket sock = s) {
            handleHttp(in, sock.getOutputStream());
        }
    }

    private void handleHttp(InputStream in, OutputStream out) throws Exception {
        String requestLine = readLine(in);
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        String sessionId = null;
        String range = null;
        String contentType = null;
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-length")) length = Integer.parseInt(value);
            else if (name.equals("sessionid")) sessionId = value;
            else if (name.equals("range")) range = value;
            else if (name.equals("content-type")) contentType = value;
        }
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r < 0) break;
            n += r;
        }
        if (silent) {
            Thread.sleep(5000);
            return;
        }
        if (target.equals("/?query_devinfo") || target.startsWith(CMD_PATH + "?cmd=")) {
            if (failStatus != 0) {
                respond(out, failStatus, "text/plain", new byte[0], null);
                return;
            }
            String cmd = target.startsWith("/?") ? "query_devinfo" : target.substring(CMD_PATH.length() + 5);
            String params = new String(body, StandardCharsets.UTF_8);
            int json = cmd.indexOf("%7B");
            if (json >= 0) {
                // a GET carries its parameters URL-encoded right after the command name
                params = URLDecoder.decode(cmd.substring(json), "UTF-8");
                cmd = cmd.substring(0, json);
            }
            JSONObject reply = state.answer(cmd, params, sessionId);
            respond(out, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8), null);
        } else if (method.equals("POST") && target.startsWith("/UploadFile")) {
            boolean applied = state.maintenance.upload(body, contentType);
            respond(out, applied ? 200 : 400, "text/plain", new byte[0], null);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            serveFile(out, URLDecoder.decode(target.substring(1), "UTF-8"), range, method.equals("HEAD"));
        } else {
            respond(out, 405, "text/plain", new byte[0], null);
        }
    }

    /** A file of the SD card; a capture name (A_/B_<time>.jpg) not yet taken is taken now. */
    private void serveFile(OutputStream out, String name, String range, boolean headOnly) throws Exception {
        File f = new File(state.sdDir, name);
        if (!f.isFile() && name.matches("[AB]_\\d{14}\\.jpg")) {
            f = state.capture(name);
        }
        if (!f.isFile() && CameraRecordings.CLIP.matcher(name).matches()) {
            f = state.recordings.makeClip(name);
        }
        if (name.contains("..") || !f.isFile()) {
            respond(out, 404, "text/plain", new byte[0], null);
            return;
        }
        long size = f.length();
        long from = 0;
        long to = size - 1;
        int status = 200;
        String contentRange = null;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            if (!r[1].isEmpty()) to = Math.min(Long.parseLong(r[1]), size - 1);
            if (from > to) {
                respond(out, 416, "text/plain", new byte[0], "bytes */" + size);
                return;
            }
            status = 206;
            contentRange = "bytes " + from + "-" + to + "/" + size;
        }
        byte[] bytes = new byte[headOnly ? 0 : (int) (to - from + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            raf.readFully(bytes);
        }
        writeHead(out, status, "application/octet-stream", to - from + 1, contentRange);
        state.recordings.send(out, name, size, bytes, state.recordings.bytesToSend(bytes.length, range));
        out.flush();
        state.recordings.holdIfStalled();
    }

    private static void respond(OutputStream out, int status, String type, byte[] body, String contentRange)
            throws IOException {
        writeHead(out, status, type, body.length, contentRange);
        out.write(body);
        out.flush();
    }

    private static void writeHead(OutputStream out, int status, String type, long length, String contentRange)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error")
                .append("\r\nContent-Type: ").append(type)
                .append("\r\nContent-Length: ").append(length)
                .append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
        if (contentRange != null) head.append("Content-Range: ").append(contentRange).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    /**
     * Live view: the SD card's live.h264 if there is one, else a few NAL units, sent in a loop; the
     * rear camera's picture is another (its slice's first byte differs).
     */
    private void streamVideo(Socket s, boolean rear) throws IOException, InterruptedException {
        byte[] frames;
        File sample = new File(state.sdDir, "live.h264");
        if (sample.isFile()) {
            frames = new byte[(int) sample.length()];
            try (InputStream in = new FileInputStream(sample)) {
                new java.io.DataInputStream(in).readFully(frames);
            }
        } else {
            frames = new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,
                    0, 0, 0, 1, 0x65, rear ? 0x28 : (byte) 0x88, (byte) 0x84, 0, 0x33, (byte) 0xff};
        }
        try (Socket sock = s; OutputStream out = sock.getOutputStream()) {
            while (!stopped) {
                out.write(frames);
                out.flush();
                Thread.sleep(40);
            }
        }
    }

    /** Discovery on a third-party network: a probe carrying udpPayload is answered "udpPayload:host". */
    private void answerDiscovery() throws IOException {
        byte[] buf = new byte[1024];
        while (!stopped) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            if (reachable && text.startsWith(udpPayload) && !text.contains(":")) {
                byte[] reply = (udpPayload + ":" + host).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            }
        }
    }
}
