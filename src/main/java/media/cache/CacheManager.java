/*
 * Keeps one process-wide registry of cached media files and the worker pool that serves and
 * downloads them. getOrCreateCacheFile looks a file up by URL, stops the previous current file's
 * download and makes the match current, while finished downloads report back through addCacheFile.
 * With a playlist set, preloadNext finds the entry after the playing file, probes its size and
 * downloads it from the start beside the current file. clearCache stops the current download and
 * deletes every registered file from disk.
 */
package media.cache;

import android.util.Log;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.player.PlaybackState;
import app.player.PlayerConfig;

public class CacheManager {

    private String cacheDir = PlayerConfig.getCacheDir()+"cache/";
    private static CacheManager instance;
    /**
     * Equality goes by cache path, so each URL is held once.
     */
    protected Set<CacheFile> cacheFiles = new HashSet<CacheFile>();
    /**
     * The file being played; its download is stopped whenever another file becomes current.
     */
    private CacheFile currentFile;
    /**
     * Created by initExecutor; CacheFile.writeToSocket submits work to it, so it must exist before
     * reads start. With an unbounded queue the pool stays at its 4 core threads.
     */
    public ThreadPoolExecutor executor;
    /**
     * Playlist that preloadNext searches by name to find the following file.
     */
    private List<? extends PlaybackState> files;

    private CacheManager() {
        FileUtils.createIfNoExists(this.cacheDir);
    }

    /**
     * Returns the length from the response headers, or -1 when the request fails or the length is
     * unknown or above Integer.MAX_VALUE.
     */
    long fetchContentLength(String url){
        HttpURLConnection conn = null;
        try{
            URL mUrl = new URL(url);
            conn = (HttpURLConnection)mUrl.openConnection();
            conn.setConnectTimeout(10 * 1024);
            conn.setReadTimeout(10 * 1024);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Referer", mUrl.toString());
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
            conn.setRequestProperty("Connection", "Keep-Alive");
            return conn.getContentLength();
        }catch(Exception e){
            VLog.e("HttpMediaFileCacheMgr", e);
        }
        finally {
            if(conn != null)
                conn.disconnect();
        }
        return -1;
    }

    /**
     * Registers the previous current file and stops its download before making the new one
     * current; returns null when the cache path cannot be resolved.
     */
    private CacheFile openFile(String url, long size) {
        if (this.currentFile != null) {
            this.cacheFiles.add(this.currentFile);
            this.currentFile.stopDownload();
        }
        try {
            this.currentFile = createCacheFile(url, size);
            return this.currentFile;
        } catch (IOException exception) {
            return null;
        }
    }

    private CacheFile createCacheFile(String url, long size) throws IOException {
        return new CacheFile(this.cacheDir, url, size, this);
    }

    public static CacheManager getInstance(){
        synchronized (CacheManager.class) {
            if (instance == null){
                instance = new CacheManager();
            }
        }
        return instance;
    }

    /**
     * Deletes every registered file, logging and skipping any that fail; currentFile stays set.
     */
    public synchronized void clearCache() {
        if (this.currentFile != null) {
            this.currentFile.stopDownload();
        }
        Iterator localIterator = this.cacheFiles.iterator();
        while (localIterator.hasNext()) {
            try {
                CacheFile dp = (CacheFile) localIterator.next();
                FileUtils.deleteFile(dp.file.getCanonicalPath());
            } catch (Exception e) {
                VLog.e("HttpMediaFileCacheMgr", e);
            }
        }
        this.cacheFiles.clear();
    }

    public void setFiles(List<? extends PlaybackState> files) {
        this.files = files;
    }
    public void addCacheFile(CacheFile cacheFile){
        if(cacheFile != null)
            this.cacheFiles.add(cacheFile);
    }

    synchronized public CacheFile getCurrentFile() {
        return currentFile;
    }

    /**
     * Example: playing .../a.mp4 with playlist a.mp4, b.mp4 gives the next URL .../b.mp4. If the
     * playing name is not listed, i ends at files.size() and nothing is preloaded.
     */
    public void preloadNext(CacheFile cacheFile){
        String fileNameCurr = FileUtils.getFileName(cacheFile.url);
        if(files == null) return;
        int i = 0;
        for(; i< files.size(); ++i){
            if(files.get(i).name.equalsIgnoreCase(fileNameCurr))break;
        }
        if(i+1 < files.size()){
            String url = FileUtils.getFileUrlNoName(cacheFile.url)+"/"+files.get(i+1).name;
            long size = fetchContentLength(url);
            Log.v("HttpMediaFileCacheMgr", "the file size is :"+size);

            // Skips when the size is unknown or the current file is still downloading.
            if(size <= 0) return;
            if(this.currentFile != null && this.currentFile.downloading) return;

            // The next file is found or made beside the playing one, which stays current and
            // keeps its download.
            CacheFile newCacheFile = null;
            synchronized (this) {
                for (CacheFile known : this.cacheFiles) {
                    if (known.url.equalsIgnoreCase(url)) newCacheFile = known;
                }
                if (newCacheFile == null) {
                    try {
                        newCacheFile = createCacheFile(url, size);
                        this.cacheFiles.add(newCacheFile);
                    } catch (IOException exception) {
                        // As in openFile: without a cache path nothing is preloaded.
                    }
                }
            }
            if(newCacheFile != null && !newCacheFile.downloading){
                // Runs on the calling thread and returns only when the download chain ends.
                newCacheFile.startDownload(0);
            }
        }
    }

    /**
     * Matches URLs ignoring case; a new file is made through openFile, which already stops the old
     * current file.
     */
    synchronized public CacheFile getOrCreateCacheFile(String url, long size)  {
        VLog.v("HttpMediaFileCacheMgr", "getOrCreateCacheFile file:" + url);

        CacheFile file = null;
        for (CacheFile cacheFile : this.cacheFiles) {
            if (cacheFile.url.equalsIgnoreCase(url)) {
                VLog.v("HttpMediaFileCacheMgr", "find cached file:" + url);
                file = cacheFile;
                break;
            }
        }

        if(file == null){//创建文件
            file = openFile(url, size);
            if (file != null) cacheFiles.add(file);
        }

        // The file being returned may be the current one, so its own running download is stopped
        // too.
        if (currentFile != null) {
            currentFile.stopDownload();
        }

        currentFile = file;
        return currentFile;
    }

    public void initExecutor(){
        // Creates the pool only when none exists, so repeated calls keep one pool.
        if(executor == null)
        executor = new ThreadPoolExecutor(4, 8, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    }

    /**
     * Drops cancelled queued tasks and stops accepting new work while running tasks finish;
     * clearing the field lets initExecutor build a new pool.
     */
    public void shutdownExecutor(){
        if(executor != null){
            executor.purge();
            executor.shutdown();
            executor = null;
        }
    }

}
