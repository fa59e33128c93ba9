/*
 * Caches one remote media file on disk while serving it to a local socket reader. The cache file
 * is named by the MD5 hash of its URL and is preallocated to its full size. A list of Split ranges
 * records which byte spans were requested and how far each has been written. startDownload fetches
 * the first missing span with an HTTP Range request, and saveStream writes it in place and then
 * chains to the next gap until the file is covered. writeToSocket streams bytes from a read
 * position, polling the splits until each chunk is written, and can restart downloading at that
 * position or ask the manager to preload the next file.
 */
package media.cache;

import android.util.Log;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.MD5Utils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CacheFile {

    public File file;

    /**
     * 是否已全部下载完成
     */
    public boolean complete = false;
    /**
     * Kept ordered by start: findSplit inserts at the matching index and mergeSplits sorts before
     * joining.
     */
    protected List<Split> splits = new LinkedList();
    /**
     * Set by stopDownload to make saveStream's read loop exit; saveStream clears it again when a
     * new download begins.
     */
    public boolean stopping = false;
    /**
     * True while startDownload holds a connection; stopDownload polls it, and writeToSocket and
     * CacheManager read it to avoid starting more work.
     */
    public boolean downloading = false;
    public long fileSize = 0;
    public String url;

    private CacheManager manager = null;
    /**
     * Readers wait here up to 15 seconds for the cache file to appear; saveStream notifies once it
     * has created the file at full length.
     */
    private Object fileLock = new Object();
    /**
     * Held for a whole startDownload, so one CacheFile runs at most one download at a time; a
     * chained download from saveStream re-enters it on the same thread.
     */
    private Object downloadLock = new Object();
    /**
     * Guards the split list while it is searched, extended or replaced.
     */
    private Object splitsLock = new Object();

    public CacheFile(String cacheDir, String url, long size, CacheManager manager)
            throws IOException {
        // Same URL gives the same path, which equals and hashCode rely on.
        this.file = new File(cacheDir, MD5Utils.md5hash(url));
        this.fileSize = size;
        this.url = url;
        this.manager = manager;
        VLog.v("CacheFile", "created new cache file:" + file.getCanonicalPath()+",size:"+fileSize);
    }

    /**
     * 查找或创建需要下载的split，没有需要下载的数据时返回null
     */
    private Split findSplit(long pos) {
        // Walks the splits in start order. Example with fileSize 1000 and one split [0,100): pos
        // 50 falls inside it, its limit is not the file end, so the search restarts at 100, passes
        // every split and appends a new split [100,1000).
        for (int i = 0; i < this.splits.size(); i++) {
            Split s = (Split) this.splits.get(i);
            long splitStart = s.start;
            long splitLimit = s.limit;
            // pos lies in the gap before this split, so the new split fills only that gap and
            // never overlaps data already requested.
            if (pos < splitStart) {
                Split split = new Split();
                split.start = pos;
                split.position = pos;
                split.limit = splitStart;
                splits.add(i, split);
                return split;
            }
            if (pos < splitLimit) {
                // A split that reaches the file end means everything from pos on is already
                // covered, so there is nothing to download.
                if (splitLimit == fileSize) {
                    return null;
                } else {
                    return this.findSplit(splitLimit);
                }
            }
        }

        Split split = null;
        if (splits.size() > 0) {
            // Past the last split, a position at or beyond the end needs nothing; with no splits
            // at all, the first split always runs from pos to the end.
            if (pos >= fileSize) {
                return null;
            }
            split = new Split();
        } else {
            split = new Split();
        }
        split.start = pos;
        split.position = pos;
        split.limit = fileSize;
        splits.add(split);
        return split;
    }

    /**
     * Copies the HTTP body into the cache file from the split's start, advancing split.position
     * after each block so readers can see progress.
     */
    private void saveStream(InputStream is, Split split) {
        this.stopping = false;
        byte[] buffer = new byte[1024 * 1024];
        int count;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            // Preallocating the full length lets any offset be written and lets readers open and
            // seek before data arrives; waiting readers are woken right after.
            raf.setLength(fileSize);
            synchronized (fileLock) {
                fileLock.notifyAll();
            }
            raf.seek(split.start);
            Log.v("CacheFile", "down seekPos:" + split.start);
            // stopping is checked both before and after the blocking read, so a stop request takes
            // effect within one block.
            while (!stopping && (count = is.read(buffer, 0, buffer.length)) != -1) {
                if (stopping) {
                    break;
                }
                raf.write(buffer, 0, count);
                split.position += count;
                Log.v("CacheFile", "write pos:" + split.position + ",file point:" + raf.getFilePointer());
            }
            Log.v("CacheFile", "download end seekPos.");
        } catch (IOException e) {
            VLog.e("CacheFile", e);
        } finally {//不管怎样都更新split并关闭流
            if (split.position > fileSize) {
                split.position = fileSize;
            }
            // Shrinks the split to the bytes actually written, so an interrupted range leaves a
            // gap that findSplit can request again.
            split.limit = split.position;
            mergeSplits();

            IoUtils.closeRandomAccessFile(raf);
            IoUtils.closeSilently(is);

            // Chains to the next missing range from where this one ended; when stopped or
            // complete, the file is registered with the manager instead.
            if (!stopping && !this.complete) {
                Log.v("CacheFile", "start to download next split.");
                startDownload(split.limit);
            }else{
                manager.addCacheFile(this);
                Log.v("CacheFile", "end download.");
            }
        }
    }

    private void logSplits(List<Split> tmp) {
        Log.v("CacheFile", "-------------------------");
        int i = 0;
        for (Split splits2 : tmp) {
            Split s = splits2;
            Log.v("CacheFile", i + "----" + s.start + "/" + s.position + "/" + s.limit);
            i++;
        }
        Log.v("CacheFile", "-------------------------");
    }

    private boolean isFullyDownloaded() {
        // Only a single split running from 0 to the file size counts, which mergeSplits produces
        // once all gaps are joined.
        return splits.size() == 1 && splits.get(0).start == 0 && splits.get(0).limit == fileSize;
    }

    /**
     * Counts only written bytes (start to position) of each split when deciding whether size bytes
     * from startPos can be read.
     */
    private boolean isRangeReady(long startPos, int size) {
        synchronized (splitsLock) {
            logSplits(splits);

            int i = 0;
            for (Split split : splits) {
                long splitStart = split.start;
                long splitLimit = split.position;
                if (startPos >= splitStart && startPos < splitLimit) {
                    long end = startPos + size;
                    // A written run that reaches the file end is enough even if end goes past it,
                    // since the read stops at end of file. Example: split [0,5000) with position
                    // 3000, startPos 1000, size 20480 gives end 21480, beyond 3000, so this fails
                    // unless 3000 is the file size.
                    if (end <= splitLimit || splitLimit == fileSize) {//当前split包含需要数据
                        Log.v("CacheFile", "true split:" + splitStart + "/" + splitLimit + "-----startPos:" + startPos + ",end:" + end);
                        return true;
                    } else {
                        // A fully written split may be followed by one starting exactly at its
                        // limit; the read may then run into that next split's written part.
                        if (splitLimit == split.limit && i < splits.size() - 1) {//当前有多个split，本次数据在下一个split中
                            if (splits.get(i + 1).start == split.limit
                                    && (end <= splits.get(i + 1).position || splits.get(i + 1).position == fileSize)) {
                                Log.v("CacheFile", "true split:" + splitStart + "/" + splitLimit + "-----startPos:" + startPos + ",end:" + end);
                                return true;
                            }
                        }
                    }

                }
                i++;
            }
            // Reading at or past the end reports ready, so the caller's read returns -1 and its
            // loop ends.
            if (startPos >= fileSize) {
                Log.v("CacheFile", "file read end,startPos:" + startPos + ",filesize:" + fileSize);
                return true;//空数据
            }
            Log.v("CacheFile", "false :-----startPos:" + startPos + ",end:" + (startPos + size));
            return false;
        }
    }

    private void mergeSplits() {
        // Sorting first lets one pass join each split whose start equals the previous limit. A
        // split is joined only when the previous one is fully written, and keeps its own written part.
        synchronized (splitsLock) {
            Collections.sort(splits);
            List<Split> tmp = new ArrayList();
            int i = 0;
            for (Split splits2 : splits) {
                Split s = splits2;
                if (i == 0 || ((Split) tmp.get(tmp.size() - 1)).limit != s.start
                        || ((Split) tmp.get(tmp.size() - 1)).position != s.start) {
                    tmp.add(s);
                } else {
                    Split last = (Split) tmp.get(tmp.size() - 1);
                    last.limit = s.limit;
                    last.position = s.position;
                }
                i++;
            }
            if (tmp.size() > 0) {
                splits = tmp;
            }
            complete = isFullyDownloaded();
        }
    }

    /**
     * Ready only when startPos is written and that written run reaches the file end; any other
     * position makes writeToSocket restart downloading there.
     */
    private boolean isPositionReady(long startPos) {
        synchronized (splitsLock) {
            logSplits(splits);

            for (Split split : splits) {
                long splitStart = split.start;
                long splitLimit = split.position;
                if (startPos >= splitStart && startPos < splitLimit && splitLimit == fileSize) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * 将缓存文件中从readPos开始的数据写到socket的输出流中
     */
    public void writeToSocket(Socket socket, final long readPos) {
        //如果没有当前的position数据则需要立即下载
        if (!isPositionReady(readPos) ) {
            Log.d("CacheFile", "start Read ,need down data ,pos:" + readPos);

            // Runs on the executor so the reader is not blocked while stopDownload waits for the
            // current download to end.
            CacheManager.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    stopDownload();//停止正在下载的下载操作
                    startDownload(readPos);
                }
            });
        }

        Log.d("CacheFile", "start Read Data,pos:" + readPos);
        RandomAccessFile file = null;
        OutputStream os = null;
        try {
            // The file exists only after saveStream preallocates it; the wait ends on its notify
            // or after 15 seconds.
            if (!this.file.exists()) {
                synchronized (fileLock) {
                    try {
                        fileLock.wait(15000L);
                    } catch (InterruptedException e) {
                    }
                }
            }

            file = new RandomAccessFile(this.file, "r");

            file.seek(readPos);
            os = socket.getOutputStream();
            byte[] buffer = new byte[20480];
            long size = 0;
            while (true) {
                String msg;
                int count = 0;
                // Polls every 20 ms; 500 failed checks (about 10 seconds) or a closed socket end
                // the response.
                while (!isRangeReady(size + readPos, buffer.length)) {
                    Log.v("CacheFile", "data is not ready");
                    VThreadUtil.sleep(20L);
                    ++count;
                    if (count >= 500 || socket.isClosed()) {
                        msg = "data check time out or socket is closed.: "+count;
                        Log.v("CacheFile", msg);
                        return;
                    }
                }
                count = file.read(buffer, 0, buffer.length);
                if (-1 != count) {
                    size += count;
                    Log.v("CacheFile", "rsp player size:" + size + ",file point:" + file.getFilePointer());
                    os.write(buffer, 0, count);
                    // Flushes only when the total sent is a multiple of 40960 bytes; a short read
                    // moves the total off that grid until later reads realign it.
                    if (size % (buffer.length * 2) == 0) {
                        os.flush();
                    }
                    //当剩余文件大小少于10MB且没有下载文件时进行预下载
                    if (downloading == false && !preDownloading && this.fileSize - file.getFilePointer() < 10 * 1024 * 1024) {
                        // The flag limits this to one preload request per writeToSocket call; the
                        // finally block clears it.
                        preDownloading = true;
                        CacheManager.getInstance().executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.v("", "pre download ....");
                                manager.preloadNext(CacheFile.this);
                            }
                        });
                    }

                    continue;
                }
                msg = "read data from file error -1.";
                Log.v("CacheFile", msg);
                break;
            }

        } catch (IOException e) {
            VLog.e("CacheFile", e);
        } finally {
            IoUtils.closeSilently(os);
            IoUtils.closeRandomAccessFile(file);
            preDownloading = false;
            Log.d("CacheFile", "end Read Data,pos:" + readPos);
        }
    }

    /**
     * Signals stop and waits for the download to end, checking every 500 ms against a 5120 ms
     * budget: 11 sleeps, about 5.5 seconds, before it returns even if downloading is still true.
     */
    public synchronized void stopDownload() {
        VLog.v("", "download stopped start.");
        stopping = true;
        int t = 1024 * 5;

        while (downloading) {
            if (t > 0) {
                stopping = true;
                VThreadUtil.sleep(500L);
                t -= 500;
                continue;
            }
            break;
        }
        VLog.v("", "download stopped end.");
    }

    /**
     * Set while a preload request from writeToSocket is pending, so the 10 MB check does not
     * submit another.
     */
    private boolean preDownloading = false;

    /**
     * 通过Range请求下载from所在或之后第一个未下载的split，
     * 下载完成后继续下载下一个split
     */
    public void startDownload(long from) {
        // Callers block here while another download of this file runs, then look for the next
        // missing range.
        synchronized (downloadLock) {
            // Returns here only when complete and downloading are both true; a complete idle file
            // goes on, and findSplit then returns null.
            if (complete && this.downloading) {
                Log.d("CacheFile", "all down or is downing.");
                return;
            }
            //查找第一个位置起始大于等于from的，且起始与能取到的split不同的split
            Split split;
            synchronized (splitsLock) {
                split = findSplit(from);
                // Nothing left from there to the end: the gaps before it (a player that read the tail
                // first leaves one), until the file is complete.
                if (split == null && !complete) {
                    split = findSplit(0);
                }
            }
            if (split == null) {
                VLog.d("CacheFile", "nothing need to be downed in file:" + url);
                return;
            }
            long startPos = split.start;
            long endPos = split.limit;

            Log.d("CacheFile", "start download,startPos:" + startPos + "/endpos:" + endPos + "/" + fileSize + "---request pos:" + from);
            if (startPos < 0) return;
            this.downloading = true;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(this.url);
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 10240 milliseconds.
                conn.setConnectTimeout(10 * 1024);
                conn.setReadTimeout(10 * 1024);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Referer", url.toString());
                conn.setRequestProperty("Charset", "UTF-8");
                // The Range end is inclusive, hence limit minus one: split [100,1000) asks for
                // bytes=100-999.
                conn.setRequestProperty("Range", "bytes=" + startPos + "-" + (endPos - 1));
                conn.setRequestProperty("Connection", "keep-alive");

                Log.d("CacheFile", "download http input stream.");
                // saveStream runs on this thread and, through its chained startDownload, can fetch
                // every remaining gap before this call returns.
                saveStream(conn.getInputStream(), split);//save start;
            } catch (Exception e) {
                VLog.e("CacheFile", e);
                // Keeps what was written before the failure and leaves the rest as a gap for a
                // later request.
                split.limit = split.position;
                mergeSplits();
            } finally {
                this.downloading = false;
                if (conn != null) conn.disconnect();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when both point to the same cache path, which comes from the same URL and cache
        // folder.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (CacheFile.class != obj.getClass())
            return false;
        CacheFile other = (CacheFile) obj;
        if (this.file == null) {
            if (other.file != null)
                return false;
        } else if (!this.file.equals(other.file))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Derived from file alone, matching equals, so a HashSet holds one CacheFile per path.
        int i = 0;
        if (this.file == null) {
            i = 0;
        } else {
            i = this.file.hashCode();
        }
        return i + 31;
    }

    /**
     * A byte range: data from start to position is on disk, and it was requested up to limit,
     * exclusive; after a download ends, limit equals position.
     */
    class Split implements Comparable {
        long start = 0;
        long position = 0;
        long limit = 0;

        public int compareByStart(Split another) {
            // Orders splits by ascending start.
            long mLong = another.start - this.start;
            if (mLong > 0) {
                return -1;
            } else if (mLong < 0) {
                return 1;
            } else {
                return 0;
            }
        }

        public int compareTo(Object another) {
            Split split = (Split) another;
            return compareByStart(split);
        }


    }
}
