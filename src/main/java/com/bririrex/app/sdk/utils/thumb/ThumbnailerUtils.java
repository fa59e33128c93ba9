package com.bririrex.app.sdk.utils.thumb;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import app.media.VideoItem;

/**
 * Makes the phone-side cover thumbnails of local videos, one at a time on its own thread.
 */
public class ThumbnailerUtils {
    private static final String TAG = "ThumbnailerUtils";

    private final LinkedBlockingQueue<VideoItem> queue = new LinkedBlockingQueue<>();
    private Thread worker;
    public volatile boolean isStopping;

    public ThumbnailerUtils(Context context) {
    }

    public synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isStopping) {
                    try {
                        makeThumb(queue.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, TAG);
        worker.start();
    }

    public synchronized void stop() {
        isStopping = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    public void addJob(VideoItem item) {
        if (item != null) {
            queue.offer(item);
        }
    }

    public void addJobs(Collection<? extends VideoItem> items) {
        for (VideoItem item : items) {
            addJob(item);
        }
    }

    /** How many thumbnail jobs wait on this file. */
    public int getTaskCount(String path) {
        int count = 0;
        for (VideoItem item : queue) {
            if (item.path != null && item.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    /** The videos still waiting for their thumbnail. */
    public Queue<VideoItem> getQueue() {
        return queue;
    }

    private void makeThumb(VideoItem item) {
        String thumb = item.getCacheImgPath(true);
        if (!new File(thumb).exists()) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap == null || !ImgUtils.saveBitmapToFile(bitmap, thumb)) {
                VLog.v(TAG, "no thumbnail for " + item.path);
                return;
            }
        }
        item.cacheImgUrl = thumb;
    }
}
