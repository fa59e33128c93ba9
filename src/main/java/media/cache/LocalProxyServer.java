package media.cache;

import com.bririrex.app.sdk.utils.VLog;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Loopback HTTP server that feeds a player from the cache. A request for /---<name> is the file
 * http://<host>/<name>; it is served from that file's CacheFile, which downloads the ranges it
 * lacks. The player's Range header is honoured (206 with Content-Range).
 */
public class LocalProxyServer {
    private static final String TAG = "LocalProxyServer";
    private ServerSocket server;
    private String host = "";
    private volatile boolean running;

    public void init() {
        CacheManager.getInstance().initExecutor();
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void start() {
        try {
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            VLog.e(TAG, e);
            return;
        }
        running = true;
        Thread accept = new Thread(this::acceptLoop, "local_proxy");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        running = false;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    public int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** The source URL of a request path (the part after the first slash). */
    protected String sourceUrl(String path) {
        return "http://" + host + "/" + (path.startsWith("---") ? path.substring(3) : path);
    }

    /**
     * The cache that serves the source: a file already cached is served as it is, a new one is
     * sized by the source. Null when the source gives no length.
     */
    protected CacheFile openCache(String url) {
        CacheManager manager = CacheManager.getInstance();
        long size = -1;
        synchronized (manager) {
            for (CacheFile known : manager.cacheFiles) {
                if (known.url.equalsIgnoreCase(url)) size = known.fileSize;
            }
        }
        if (size <= 0) size = manager.fetchContentLength(url);
        return size <= 0 ? null : manager.getOrCreateCacheFile(url, size);
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "local_proxy_client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) VLog.e(TAG, e);
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String[] request = readLine(in).split(" ");
            String range = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.US).equals("range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            if (request.length < 2 || !request[1].startsWith("/")) {
                respond(client, "400 Bad Request");
                return;
            }
            CacheFile cache = openCache(sourceUrl(URLDecoder.decode(request[1].substring(1), "UTF-8")));
            if (cache == null) {
                respond(client, "502 Bad Gateway");
                return;
            }
            long size = cache.fileSize;
            long from = 0;
            long to = size - 1;
            if (range != null && range.startsWith("bytes=")) {
                String[] r = range.substring(6).split("-", -1);
                from = r[0].isEmpty() ? Math.max(0, size - Long.parseLong(r[1])) : Long.parseLong(r[0]);
                if (!r[0].isEmpty() && !r[1].isEmpty()) to = Math.min(Long.parseLong(r[1]), size - 1);
                if (from > to) {
                    respond(client, "416 Range Not Satisfiable\r\nContent-Range: bytes */" + size);
                    return;
                }
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ")
                    .append(range == null ? "200 OK" : "206 Partial Content")
                    .append("\r\nContent-Type: video/mp4\r\nAccept-Ranges: bytes\r\nConnection: close")
                    .append("\r\nContent-Length: ").append(to - from + 1);
            if (range != null) head.append("\r\nContent-Range: bytes ").append(from).append('-').append(to).append('/').append(size);
            OutputStream out = client.getOutputStream();
            out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            if (!"HEAD".equals(request[0])) {
                cache.writeToSocket(new RangeSocket(client, to - from + 1), from);
            }
        } catch (IOException e) {
            VLog.e(TAG, e);
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void respond(Socket client, String status) throws IOException {
        client.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    /**
     * The client's socket as CacheFile writes to it: once the requested range is sent, further
     * writes end the transfer.
     */
    private static class RangeSocket extends Socket {
        private final Socket client;
        private final OutputStream out;

        RangeSocket(Socket client, long length) throws IOException {
            this.client = client;
            this.out = new FilterOutputStream(client.getOutputStream()) {
                long left = length;

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (left <= 0) throw new IOException("range sent");
                    int n = (int) Math.min(len, left);
                    out.write(b, off, n);
                    left -= n;
                }
            };
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        @Override
        public boolean isClosed() {
            return client.isClosed();
        }
    }
}
