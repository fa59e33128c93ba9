/*
 * Downloads a URL into a file over HttpURLConnection, copying the body through buffered streams
 * and telling an optional DownloadListener about start, progress, cancellation, success and
 * errors. download opens and registers an ActiveConnection and rejects a non-positive content
 * length. It then hands the streams to copyStream, whose result code picks the listener callback.
 * copyStream throttles with short sleeps unless unthrottled is set, and checks for cancellation
 * and reports progress at most once per sleepInterval window. closeConnection unregisters and
 * disconnects on each exit after the connection is opened.
 */
package app.download.http;

import android.net.Uri;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import errors.CodeException;

import listeners.DownloadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A simple http downloader that saves a URL to a file.
 */
public class HttpDownloader {
    private static final String TAG = "HttpDownloader";
    /**
     * if NOT unthrottled, download stream reading thread will have a sleep
     * waiting to reduce cpu load
     */
    private boolean unthrottled;
    /**
     * this will use a (sleep progressInterval, a block progressInterval) method to reduce cpu
     * heat when downloading
     */
    private int sleepInterval = 100;
    /**
     * Specifies the URL channel progress callback is called this times during
     * download
     */
    private int progressSteps;
    /**
     * buffer mode; 1 selects a big buffer (may cause oom)
     */
    public int bufferMode = 2;

    public HttpDownloader() {
        this(false, 100);
    }

    /**
     * progressSteps is clamped to 10..500, so 1000 becomes 500 and 5 becomes 10.
     */
    public HttpDownloader(boolean unthrottled, int progressSteps) {
        this.unthrottled = unthrottled;
        if (progressSteps > 500)
            progressSteps = 500;
        if (progressSteps < 10)
            progressSteps = 10;
        this.progressSteps = progressSteps;
    }

    /**
     * Returns 0 when the stream ends with at least contentSize bytes read, 4097 when it ends
     * short, and 4100 when the listener reports cancellation; an IOException from read or write
     * propagates.
     */
    private int copyStream(final ActiveConnection conn,
                           final InputStream is, final OutputStream os, final int contentSize,
                           final int bufferSize, File file,DownloadListener listener) throws IOException {
        int allCount = 0, count;
        byte[] buffer = new byte[bufferSize];
        long writeblock = 0;
        int lastProgress = -1;
        conn.contentLength = contentSize;
        long nowTime, lastTime;
        lastTime = System.currentTimeMillis();
        do {
            nowTime = System.currentTimeMillis();
            // lastTime resets only after a chunk once 100 ms have passed, so this 10 ms sleep
            // happens about once per 100 ms window.
            if (!unthrottled && (nowTime - lastTime) >= sleepInterval) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                }
            }

            count = is.read(buffer, 0, bufferSize);
            if (count == -1) {
                // End of stream counts as complete when allCount >= contentSize, so with size
                // 1000 a total of 1000 returns 0. Anything shorter returns 4097.
                if (allCount >= contentSize) {
                    return 0;
                } else {
                    VLog.v(TAG, "contentLength:" + contentSize + "allCount:"
                            + allCount);
                    return 4097;
                }
            }
            allCount += count;
            os.write(buffer, 0, count);
            writeblock += count;
            nowTime = System.currentTimeMillis();
            // Progress and cancellation are checked only once sleepInterval ms have passed since
            // the last check, so a cancel is noticed only at these checkpoints.
            if ((nowTime - lastTime) < sleepInterval) {
                continue;
            } else {
                lastTime = System.currentTimeMillis();
            }
            if (listener != null) {
                // cancelled
                if (listener.isCancelled()) {
                    return 4100;
                }
                int i  = 0;
                if(contentSize <=0) i = 0;
                else  i = (progressSteps * allCount) / contentSize;
                if (i != lastProgress) {
                    lastProgress = i;
                    // total bytes written so far
                    listener.onProgress(writeblock);
                }
            }
            VLog.v(TAG, "contentLength:" + contentSize + "allCount:"+ allCount + " count:" + count + " "+ file.getName());
        } while (true);
    }

    /**
     * Unregisters first, then reads the response code and disconnects, ignoring failures from
     * either step so cleanup never throws.
     */
    private void closeConnection(ActiveConnection conn) {
        conn.unregister();
        try {
            conn.connection.getResponseCode();
        } catch (Exception exx) {
        }

        try {
            conn.connection.disconnect();
        } catch (Exception exx) {
        }
    }

    protected ActiveConnection openConnection(String urlstr)
            throws IOException {
        // Characters in the allow list, including '%', are left as they are, so existing escapes
        // survive while others, such as spaces, are percent-encoded.
        String encoded = Uri.encode(urlstr, "@#&=*+-_.,:!?()/~'%");
        URL url = new URL(encoded);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        // An empty Accept-Encoding asks for an uncompressed body, so getContentLength can be
        // compared with the bytes read.
        conn.setRequestProperty("Accept-Encoding", "");
        return new ActiveConnection(urlstr, conn).register();
    }

    public void download(String url, File fileName, DownloadListener listener,
                         boolean useExtraBuffer) throws IOException {
        InputStream is = null;
        BufferedOutputStream ostream = null;
        ActiveConnection conn = null;
        int bufferSize;

        // Mode 1 uses 800 KiB buffers and any other value 8 KiB; useExtraBuffer doubles either, so
        // 8192 becomes 16384.
        switch (bufferMode) {
            case 1:
                bufferSize = 800 * 1024;
                break;
            default:
                bufferSize = 8 * 1024;
        }
        if (useExtraBuffer)
            bufferSize *= 2;

        FileUtils.createIfNoExists(fileName.getParent());
        conn = openConnection(url);
        try {
            is = conn.connection.getInputStream();
        } catch (IOException e) {
            closeConnection(conn);
            throw e;
        }
        int size = conn.connection.getContentLength();
        VLog.v(TAG,url+"::content Length--:" + size);
        // getContentLength returns -1 when the length is unknown, so a missing length fails here
        // with 4098 and an IOException.
        if (size <= 0) {
            closeConnection(conn);
            if(listener != null){
                CodeException err = new CodeException("the content Length is null.", 4098);
                listener.onError(err);
            }
            throw new IOException("the content Length is null"+size);
        }
        try {
            is = new BufferedInputStream(is, bufferSize);
            if(listener != null){
                listener.onStart(size);
            }
            ostream = new BufferedOutputStream(new FileOutputStream(fileName),bufferSize);
            int n = copyStream(conn ,is, ostream, size, bufferSize, fileName,listener);
            IoUtils.closeSilently(ostream);
            IoUtils.closeSilently(is);
            // copyStream returns 4100 only inside its listener check, so the listener is non-null
            // here.
            if(n == 4100){
                listener.onCancel(url);
            }
            else if(n == 0){
                if(listener != null){
                    listener.onSuccess(fileName.getCanonicalPath());
                }
            }
            else {
                if(listener != null){
                    CodeException err = new CodeException("the download size is not equal contentLength:"+size, n);
                    listener.onError(err);
                }
                throw new IOException("the download size is not equal contentLength:"+size);
            }
        } finally {
            closeConnection(conn);
            IoUtils.closeSilently(ostream);
            IoUtils.closeSilently(is);
        }
    }
}
