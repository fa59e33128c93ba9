/*
 * Downloads one block of a file over HTTP on its own thread, resuming after bytes already fetched
 * and writing into the shared target file at that block's offset. Block numbers start at 1: the
 * range runs from blockSize*(threadIndex-1)+downloadedBytes to blockSize*threadIndex-1, capped at
 * fileSize-1. Each chunk read reports progress to the FwDownloader passed in. cancel, the read
 * loop and its error path set the flags completed, aborted and failed. finished is set once run's
 * cleanup ends, so callers can poll these flags.
 */
package app.download;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class ParallelDownloadThread extends Thread {

    /**
     * 1-based block number; 0 or less would give a negative start offset.
     */
    private int threadIndex = -1;
    private volatile boolean completed = false;
    public volatile boolean aborted = false;
    public volatile boolean failed = false;
    private volatile boolean cancelRequested = false;
    public boolean finished = false;
    /**
     * blockSize is the full block length. downloadedBytes counts this block's bytes written,
     * starting from the resume value, and is set to -1 after an error.
     */
    private long blockSize, downloadedBytes;
    private URL url;
    private File file;
    private FwDownloader downloader;
    /**
     * Total file length, used only to cap the last block's end offset.
     */
    private long fileSize = 0;

    public ParallelDownloadThread(FwDownloader downloader, URL url, File file,
                                    long blockSize, long downloadedBytes, int threadIndex, long fileSize) {
        this.url = url;
        this.file = file;
        this.blockSize = blockSize;
        this.downloader = downloader;
        this.threadIndex = threadIndex;
        this.downloadedBytes = downloadedBytes;
        this.fileSize = fileSize;
    }

    /**
     * True once run ends normally, or when the block was already fully fetched; after an error
     * downloadedBytes is -1, so this stays false unless completed was set.
     */
    public boolean isComplete() {
        return completed || this.downloadedBytes >= blockSize;
    }

    /**
     * Sets the flag that run checks before connecting, after opening the stream and before each
     * read. If run has already ended short of the block, the thread is marked aborted straight
     * away.
     */
    public void cancel() {
        cancelRequested = true;
        if (finished && !isComplete()) {
            aborted = true;
        }
        this.interrupt();
    }

    public void run() {
        // An already complete block skips the whole body, so finished stays false for it.
        if (downloadedBytes < blockSize) {
            HttpURLConnection conn = null;
            RandomAccessFile threadfile = null;
            InputStream inStream = null;
            try {
                if(cancelRequested){
                    aborted =true;
                    return;
                }
                // 打开网络连接
                conn = (HttpURLConnection) url.openConnection();
                // 设置
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept",
                        "*/*");
                conn.setRequestProperty("Referer", url.toString());
                conn.setRequestProperty("Charset", "UTF-8");
                // Example: blockSize 1000, threadIndex 2, downloadedBytes 300 and fileSize 1500
                // give start 1300 and end 1999, capped to 1499.
                long startPos = blockSize * (threadIndex - 1) + downloadedBytes;// 开始位置
                long endPos = blockSize * threadIndex - 1;// 结束位置
                if (endPos >= fileSize) {
                    endPos = fileSize - 1;
                }
                conn.setRequestProperty("Range", "bytes=" + startPos + "-"
                        + endPos);// 设置获取实体数据的范围

                conn.setRequestProperty(
                        "User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                conn.setRequestProperty("Connection", "Keep-Alive");

                inStream = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int offset = 0;
                VLog.v(ParallelDownloadThread.class.getSimpleName(), "Thread " + threadIndex
                        + " start download from position " + startPos+",end:"+endPos);
                // A cancel may arrive while the connection is being made; checking here returns
                // before the file is opened.
                if(cancelRequested){
                    aborted =true;
                    return;
                }
                // Mode rw creates the file when absent; seeking to startPos lets each block write
                // its own region of the same file.
                threadfile = new RandomAccessFile(this.file, "rw");
                threadfile.seek(startPos);
                while (!cancelRequested
                        && (offset = inStream.read(buffer, 0, 1024)) != -1) {
                    threadfile.write(buffer, 0, offset);
                    downloadedBytes += offset;
                    // Passes the running total for this block, then the size of this chunk alone.
                    downloader.updateThreadProgress(threadIndex, downloadedBytes);
                    downloader.addDownloadedBytes(offset);
                }
                if(cancelRequested){
                    aborted =true;
                } else {
                    completed = true;
                }
            } catch (Exception e) {
                if(cancelRequested){
                    aborted =true;
                } else {
                    failed = true;
                }
                // Marks the byte count unusable, so isComplete cannot report true from it.
                downloadedBytes = -1;
                VLog.e(ParallelDownloadThread.class.getSimpleName(), e);
            } finally {
                if(conn!=null){
                    conn.disconnect();
                }
                IoUtils.closeSilently(inStream);
                IoUtils.closeSilently(threadfile);
                // finished becomes true only after the connection and streams are closed and a 100
                // ms pause.
                VThreadUtil.sleep(100);
                finished = true;
            }
        }
    }
}
