package media.cache;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import app.status.StorageManager;

/**
 * Loopback caching proxy for one network video. The player opens http://127.0.0.1:<port>/<url>;
 * the video is fetched, by the ranges the player asks for, into a part file, and once it is whole
 * it is kept as StorageManager.videoCacheDir + md5(url), the file the players open directly the
 * next time. The listener hears the size, the progress, the end, a stop and an error; the callback
 * hears that the source could not be had.
 */
public class ProxyDownloader extends LocalProxyServer {
    private static final String TAG = "ProxyDownloader";

    public interface ProxyDownCallback {
        void onError();
    }

    public interface ProxyDownListener {
        void onStart(String url, long fileSize);

        void onProgress(String url, long progress);

        /** reuse: the file was already cached before this proxy. */
        void onFinish(String url, String fileName, boolean reuse);

        void onStop(String url);

        void onError(String msg);
    }

    private final String url;
    private final ProxyDownCallback callback;
    private ProxyDownListener listener;
    private CacheFile cache;
    private volatile boolean stopped;
    private volatile boolean finished;

    public ProxyDownloader(String url, ProxyDownCallback callback) {
        this.url = url;
        this.callback = callback;
        init();
        start();
    }

    public void setListener(ProxyDownListener listener) {
        this.listener = listener;
    }

    @Override
    protected String sourceUrl(String path) {
        return url;
    }

    @Override
    protected synchronized CacheFile openCache(String source) {
        if (stopped) {
            return null;
        }
        if (cache == null) {
            long size = CacheManager.getInstance().fetchContentLength(url);
            if (size <= 0) {
                VLog.e(TAG, "no length for " + url);
                if (listener != null) listener.onError("no length for " + url);
                if (callback != null) callback.onError();
                return null;
            }
            String partDir = StorageManager.videoCacheDir + "part/";
            FileUtils.createIfNoExists(partDir);
            try {
                cache = new CacheFile(partDir, url, size, CacheManager.getInstance());
            } catch (java.io.IOException e) {
                VLog.e(TAG, e);
                return null;
            }
            if (listener != null) listener.onStart(url, size);
            Thread watch = new Thread(this::watch, "proxy_watch");
            watch.setDaemon(true);
            watch.start();
        }
        return cache;
    }

    /** Reports progress and keeps the part file as the cache file once it is whole. */
    private void watch() {
        long reported = -1;
        while (!stopped && !finished) {
            long done = 0;
            try {
                for (CacheFile.Split split : new ArrayList<>(cache.splits)) {
                    done += split.position - split.start;
                }
            } catch (ConcurrentModificationException e) {
                done = reported;
            }
            if (done != reported) {
                reported = done;
                if (listener != null) listener.onProgress(url, done);
            }
            if (cache.complete) {
                File kept = new File(StorageManager.videoCacheDir + StringUtils.md5hash(url));
                if (cache.file.renameTo(kept)) {
                    cache.file = kept;
                    finished = true;
                    if (listener != null) listener.onFinish(url, kept.getAbsolutePath(), false);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Stops the proxy and its download; what is cached so far stays a part file. */
    public void onStop() {
        if (stopped) {
            return;
        }
        stopped = true;
        stop();
        final CacheFile c = cache;
        if (c != null && !finished) {
            CacheManager.getInstance().executor.execute(c::stopDownload);
        }
        if (!finished && listener != null) listener.onStop(url);
    }

    /**
     * The player leaves the video at timeMs: the download for it ends here, and the part had so far
     * from the start of the video is the file the listener gets through onFinish.
     */
    public void onSeek(long timeMs) {
        final CacheFile c = cache;
        if (stopped || finished || c == null) {
            onStop();
            return;
        }
        stopped = true;
        stop();
        new Thread(() -> {
            c.stopDownload();
            CacheFile.Split first = c.splits.isEmpty() ? null : c.splits.get(0);
            try (RandomAccessFile raf = new RandomAccessFile(c.file, "rw")) {
                raf.setLength(first == null || first.start > 0 ? 0 : first.position);
            } catch (java.io.IOException e) {
                VLog.e(TAG, e);
            }
            if (listener != null) listener.onFinish(url, c.file.getAbsolutePath(), false);
        }, "proxy_seek").start();
    }
}
