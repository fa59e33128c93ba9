package app.download;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;

import errors.CodeException;
import listeners.DownloadListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file in blocks, one ParallelDownloadThread (an HTTP Range request) a block. A block
 * whose connection drops starts again from the bytes it already has. getBlockInfo gives what each
 * block has ("1,2,3" and "n1,n2,n3"), and a downloader made with it goes on from there.
 */
public class FwDownloader {
    private static final String TAG = "FwDownloader";
    /** Times a block is started again after its connection failed. */
    private static final int RETRIES = 3;

    private final URL url;
    private final File saveFile;
    private final int threadNum;
    private final long fileSize;
    private final long blockSize;
    private final long[] threadBytes;
    private long downloadedSize;
    private volatile boolean stopped;

    public FwDownloader(String downloadUrl, File saveFile, int threadNum) throws IOException {
        this(downloadUrl, null, null, saveFile, threadNum);
    }

    public FwDownloader(String downloadUrl, String blockId, String blockDownSize, File saveFile, int threadNum)
            throws IOException {
        this.url = new URL(downloadUrl);
        this.saveFile = saveFile;
        this.threadNum = Math.max(1, threadNum);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept-Encoding", "");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("response code " + conn.getResponseCode());
            }
            fileSize = conn.getContentLength();
        } finally {
            conn.disconnect();
        }
        if (fileSize <= 0) {
            throw new IOException("the content Length is null");
        }
        blockSize = (fileSize + this.threadNum - 1) / this.threadNum;
        threadBytes = new long[this.threadNum];
        if (saveFile.exists() && !StringUtils.isEmpty(blockId) && !StringUtils.isEmpty(blockDownSize)) {
            String[] ids = blockId.split(",");
            String[] sizes = blockDownSize.split(",");
            for (int i = 0; i < ids.length && i < sizes.length; i++) {
                int index = Integer.parseInt(ids[i].trim());
                if (index >= 1 && index <= this.threadNum) {
                    threadBytes[index - 1] = Long.parseLong(sizes[i].trim());
                    downloadedSize += threadBytes[index - 1];
                }
            }
        }
    }

    public long getTotalSize() {
        return fileSize;
    }

    /** {thread indexes, bytes each has}, both comma-separated. */
    public synchronized String[] getBlockInfo() {
        StringBuilder ids = new StringBuilder();
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < threadNum; i++) {
            if (i > 0) {
                ids.append(',');
                sizes.append(',');
            }
            ids.append(i + 1);
            sizes.append(threadBytes[i]);
        }
        return new String[]{ids.toString(), sizes.toString()};
    }

    synchronized void updateThreadProgress(int threadIndex, long bytes) {
        threadBytes[threadIndex - 1] = bytes;
    }

    synchronized void addDownloadedBytes(int bytes) {
        downloadedSize += bytes;
    }

    /** Runs the download on the calling thread and tells the listener how it went. */
    public void start(DownloadListener listener) throws IOException {
        FileUtils.createIfNoExists(saveFile.getParent());
        RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
        try {
            raf.setLength(fileSize);
        } finally {
            IoUtils.closeSilently(raf);
        }
        listener.onStart(fileSize);
        ParallelDownloadThread[] threads = new ParallelDownloadThread[threadNum];
        int[] retries = new int[threadNum];
        for (int i = 0; i < threadNum; i++) {
            threads[i] = startBlock(i);
        }
        while (true) {
            VThreadUtil.sleep(300);
            if (stopped || listener.isCancelled()) {
                for (ParallelDownloadThread t : threads) {
                    t.cancel();
                }
                listener.onCancel(url.toString());
                return;
            }
            boolean done = true;
            for (int i = 0; i < threadNum; i++) {
                ParallelDownloadThread t = threads[i];
                if (t.isAlive()) {
                    done = false;
                } else if (threadBytes[i] < blockLength(i)) {
                    // the connection failed or closed early: the block goes on from what it has
                    if (retries[i]++ >= RETRIES) {
                        for (ParallelDownloadThread other : threads) {
                            other.cancel();
                        }
                        listener.onError(new CodeException("block " + (i + 1) + " failed", 4097));
                        return;
                    }
                    VLog.w(TAG, "block " + (i + 1) + " goes on from " + threadBytes[i]);
                    threads[i] = startBlock(i);
                    done = false;
                }
            }
            listener.onProgress(downloadedSize);
            if (done) {
                listener.onSuccess(saveFile.getCanonicalPath());
                return;
            }
        }
    }

    /** Ends a running start() as if its listener had cancelled. */
    public void stop() {
        stopped = true;
    }

    private long blockLength(int i) {
        return Math.min(blockSize, fileSize - blockSize * i);
    }

    /** A block that has all its bytes gets a thread that is never started. */
    private synchronized ParallelDownloadThread startBlock(int i) {
        ParallelDownloadThread t = new ParallelDownloadThread(this, url, saveFile, blockSize, threadBytes[i], i + 1,
                fileSize);
        if (threadBytes[i] < blockLength(i)) {
            t.start();
        }
        return t;
    }
}
