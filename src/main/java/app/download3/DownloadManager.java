/*
 * Queues media files listed from a connected device, downloads them to local storage on background
 * threads, and records the results through the DAOs of the shared BgProcessService. Callers choose
 * a device with setDevice, which clears every queue and loads or creates the device's
 * DeviceRecord. They then pass lists to addDownloads, which skips paths already seen or already
 * downloaded, queues the rest and starts startDelayedDownload. That method runs a delay thread
 * that keeps calling startAutoDownload, which starts a video worker and an image worker only while
 * none of that kind is running; the workers drain their queues through downloadVideo and
 * downloadImage. listLock guards the queues, thumbnail names and seen paths, while imageLock and
 * videoLock let only one download of each kind run at a time.
 */
package app.download3;

import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.device.Device;
import app.download.http.HttpDownloader;
import listeners.DownloadListener;
import app.media.DeviceRecord;
import app.media.DownloadTask2;
import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;
import app.status.StorageManager;
import device.base.DeviceEventHandler;
import errors.CodeException;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;

public class DownloadManager {

    /* ================= 基本状态 ================= */

    private BgProcessService bgService;
    /**
     * The current device, set by setDevice; most methods dereference it without a null check, so
     * setDevice must run before addDownloads or any download.
     */
    private Device device;
    /**
     * Album row for the current device; its id becomes the albumId of every item queued by
     * addDownloads, so initRecord must have set it first.
     */
    private DeviceRecord downloadRecord;
    /**
     * Receives the events of the running download; every notification checks it for null, so
     * leaving it unset simply disables callbacks.
     */
    public DeviceEventHandler listener;

    /* ================= 任务管理 ================= */

    private ArrayList<MediaItem> imageTasks;
    /**
     * Pending queues guarded by listLock and kept in MediaItem's natural order; workers read the
     * head without removing it, and an item leaves a queue only through removeByName or a clear.
     */
    private ArrayList<MediaItem> videoTasks;
    /**
     * File names waiting for a thumbnail fetch, consumed first in, first out by the single
     * thumbnail worker.
     */
    private ArrayList<String> thumbNames;
    /**
     * Paths already handed to addDownloads; a path stays here until removeTask or clearAll drops
     * it, so repeated listings of the same file are not queued twice.
     */
    private HashSet<String> seenUrls = new HashSet<>();

    /* ================= 下载进度 ================= */

    private DownloadTask2 imageProgress;
    /**
     * Progress of the latest download of each kind; each download replaces the object, so
     * getProgress and stopIfCurrent see the file currently or last in flight.
     */
    private DownloadTask2 videoProgress;

    /* ================= 状态标志 ================= */

    private boolean thumbRunning = false;
    /**
     * Set by startAutoDownload when it starts a worker of that kind and cleared by that worker
     * when its queue empties or auto download stops.
     */
    private boolean videoRunning = false;
    private boolean imageRunning = false;
    /**
     * True while the delay thread of startDelayedDownload is alive; both setting and clearing
     * happen under delayLock.
     */
    private boolean delayRunning = false;
    private boolean autoEnabled = false;      // 自动下载总开关
    /**
     * Stop requests raised by setStopped and read through isCancelled; each download clears the
     * flag of its kind when it begins.
     */
    private boolean imageStopped = false;
    private boolean videoStopped = false;

    /* ================= 并发锁 ================= */

    private Object listLock = new Object();
    /**
     * listLock guards the queues, thumbNames and seenUrls; delayLock makes the check and update of
     * delayRunning atomic; videoLock and imageLock serialize downloads of each kind.
     */
    private Object delayLock = new Object();
    private Object videoLock = new Object();
    private Object imageLock = new Object();

    /* =========================================================
     * 构造
     * ========================================================= */

    public DownloadManager(BgProcessService bgService) {
        // Both progress objects start empty so getProgress returns a non-null value before any
        // download has begun.
        this.bgService = bgService;
        imageTasks = new ArrayList<>();
        videoTasks = new ArrayList<>();
        thumbNames = new ArrayList<>();
        videoProgress = new DownloadTask2();
        imageProgress = new DownloadTask2();
    }

    /* =========================================================
     * 任务操作
     * ========================================================= */

    /**
     * 从任务列表中取出指定名称的任务，并标记 selected 状态
     */
    private MediaItem takeTask(List<MediaItem> list, String fileName, boolean selected) {
        MediaItem item = null;

        if (list == null || list.isEmpty()) {
            return item;
        }

        // Only the first item with a matching name is taken, and its pending flag is set before
        // removal so the returned object already carries it.
        for (MediaItem mediaItem : list) {
            if (mediaItem.name.equals(fileName)) {
                mediaItem.pending = selected;
                item = mediaItem;
                break;
            }
        }

        // With no match, item is null and the call leaves a list of non-null items unchanged;
        // callers use the null return to try the other list.
        list.remove(item);

        return item;
    }

    private void queueThumbs(ArrayList<MediaItem> files) {
        // Appending and the running check share listLock with nextThumb, so a name added as the
        // worker finds the list empty is never stranded: either the worker sees it, or
        // thumbRunning is already false and a new worker starts.
        synchronized (listLock) {
            for (MediaItem item : files) {
                String name = FileUtils.getUrlFileName(item.path);
                thumbNames.add(name);
            }

            if (thumbRunning) {
                return;
            }

            thumbRunning = true;
        }

        VThreadPool.start(new VRunnable("downloadThumb") {
            // Size last reported by onStart, compared with the local file length after each fetch.
            long remoteSize;

            final DownloadListener thumbListener = new DownloadListener() {
                @Override
                public void onCancel(String localPath) {
                }

                @Override
                public void onStart(long fileSize) {
                    remoteSize = fileSize;
                }

                @Override
                public void onError(CodeException e) {
                    VLog.e("DownloadMgr", e);
                }

                @Override
                public void onProgress(long downSize) {
                }

                @Override
                public void onSuccess(String localPath) {
                    VLog.v("DownloadMgr", "onFinish " + localPath);
                }

                @Override
                public boolean isCancelled() {
                    // Thumbnail downloads are never cancelled.
                    return false;
                }
            };

            @Override
            public void vrun() {
                String thumbName;
                // nextThumb returns null only after clearing thumbRunning under listLock, which
                // ends this worker.
                while ((thumbName = nextThumb()) != null) {

                    // The local file is the device's thumb directory plus the name plus
                    // "_thumb.JPG", the remote one the name plus "_T.jpg"; e.g. name IMG1 fetches
                    // IMG1_T.jpg into <dir>IMG1_thumb.JPG.
                    String thumbPath =
                            StorageManager.getThumbDir(device, 0)
                                    + thumbName
                                    + "_thumb.JPG";
                    File localThumb = new File(thumbPath);
                    String remoteThumb = thumbName + "_T.jpg";

                    // Thumbnails already on disk are skipped without any request.
                    if (localThumb.exists()) {
                        continue;
                    }

                    try {
                        device.getOrCreateStream(Device.ROLE_ROOT)
                                .download(remoteThumb, localThumb, thumbListener, device.isThirdDevice());

                        // A result under 1000 bytes or differing from the reported size is deleted
                        // so a later pass can fetch it again; e.g. 800 bytes, or 5000 of a
                        // reported 6000, is discarded.
                        if (localThumb.length() < 1000 || localThumb.length() != remoteSize) {
                            localThumb.delete();
                        }
                    } catch (Exception e) {
                        localThumb.delete();
                        VLog.e("DownloadMgr", e);
                    }
                }
            }
        });
    }

    private String nextThumb() {
        synchronized (listLock) {
            if (thumbNames.isEmpty()) {
                thumbRunning = false;
                return null;
            }
            return thumbNames.remove(0);
        }
    }

    private void postResDelete(List<MediaItem> files) {
        // The background thread works on this snapshot, not on the caller's list.
        List<MediaItem> mediaItemList = new ArrayList<>();
        mediaItemList.addAll(files);

        VThreadPool.start(new VRunnable("res_event_del"){
            @Override
            public void vrun() {
                // Type 0 devices get the whole batch in one command, even when it is empty; type 1
                // devices get one command per item; other types get nothing.
                if(device.type == 0){
                    RemoteCommandExecutor
                            .executeCommand(
                                    device,
                                    CameraCommand.RES_EVENT_DEL,
                                    mediaItemList);
                }else if(device.type == 1){
                    for(MediaItem item: mediaItemList){
                        RemoteCommandExecutor
                                .executeCommand(
                                        device,
                                        CameraCommand.RES_EVENT_DEL,
                                        item);
                    }
                }
            }
        });
    }


    private void removeTask(MediaItem finishedTask) {
        // Called after a successful download of an item that passes isDownloadable.
        if (finishedTask == null) {
            return;
        }

        ArrayList<MediaItem> listTask = new ArrayList<>();
        listTask.add(finishedTask);

        ArrayList<MediaItem> rmvFiles = new ArrayList<>();

        // Clears pending, removes the item from both queues and from seenUrls so a later
        // addDownloads call re-examines the path, and collects it for the remote delete event
        // unless its downState is 3.
        for (MediaItem media : listTask) {
            media.pending = false;
            removeByName(media.name);
            synchronized (listLock) {
                seenUrls.remove(media.path);
            }

            if (media.downState != 3) {
                rmvFiles.add(media);
            }
        }

        //异步删除事件
        postResDelete(rmvFiles);
    }

    /**
     * Runs on the delay thread until canAutoDownload turns false, and always returns false.
     */
    private boolean startAutoDownload() {
        while (canAutoDownload()) {
            // While a worker is busy the loop polls once a second instead of spinning.
            if (videoRunning || imageRunning) {
                TimeUtils.sleep(1000);
            }

            // A worker starts only for a non-empty queue with none of its kind running; the flag
            // is set before the thread starts so the next iteration cannot start a second one.
            if (!videoRunning && !videoTasks.isEmpty()) {
                videoRunning = true;
                VThreadPool.start(new VRunnable("doAutoDownload_video_thread") {
                    @Override
                    public void vrun() {
                        VideoItem task;

                        // The head is read, not removed; downloadVideo removes it on success, on a
                        // third failure or when the file already exists, otherwise the same head
                        // is tried again, so a failing file gets three attempts before the worker
                        // moves on.
                        while (!videoTasks.isEmpty() && canAutoDownload()) {
                            task = null;

                            synchronized (listLock) {
                                if (!videoTasks.isEmpty()) {
                                    task = (VideoItem) videoTasks.get(0);
                                }
                            }

                            downloadVideo(task);
                        }

                        // Clearing this lets a later startAutoDownload iteration start a fresh
                        // worker.
                        videoRunning = false;
                    }
                });
            }

            if (!imageRunning && !imageTasks.isEmpty()) {
                imageRunning = true;
                VThreadPool.start(new VRunnable("doAutoDownload_img_thread") {
                    @Override
                    public void vrun() {
                        ImageItem task;

                        // Same head-reading loop as the video worker, with downloadImage removing
                        // finished or thrice-failed items.
                        while (!imageTasks.isEmpty() && canAutoDownload()) {
                            task = null;

                            synchronized (listLock) {
                                if (!imageTasks.isEmpty()) {
                                    task = (ImageItem) imageTasks.get(0);
                                }
                            }
                            downloadImage(task);
                        }

                        imageRunning = false;
                    }
                });
            }
        }

        return false;
    }

    /**
     * Marks every item pending, appends those not already queued by equals, and returns false only
     * for a null collection.
     */
    private boolean addTasks(Collection<MediaItem> medias) {
        if (medias == null) {
            return false;
        }

        for (MediaItem media : medias) {
            media.pending = true;

            if (media.isVideo()) {
                if (!videoTasks.contains(media)) {
                    videoTasks.add(media);
                }
            } else {
                if (!imageTasks.contains(media)) {
                    imageTasks.add(media);
                }
            }
        }

        // The queue head, which workers take next, is the smallest item by MediaItem's natural
        // order.
        Collections.sort(videoTasks);
        Collections.sort(imageTasks);

        // If the delay thread is already running this returns false, and that thread picks up the
        // new items at its next check.
        startDelayedDownload(0);

        return true;
    }

    /**
     * Loads the album record for the device's bssid, creating one when none exists; a null device
     * leaves the previous record in place.
     */
    private void initRecord(Device device) {
        if (device == null) {
            return;
        }

        List<DeviceRecord> recordList = bgService
                .albumDao
                .queryByBssid(device.bssid);

        if (recordList.isEmpty()) {
            downloadRecord = new DeviceRecord();
            downloadRecord.name = DeviceSupport.stripModelPrefix(device.ssid, device);
            downloadRecord.bssid = device.bssid;
            downloadRecord.createDate = System.currentTimeMillis();

            bgService.albumDao.insert(downloadRecord);

            // Re-queried after insert so downloadRecord carries the id the DAO stored; if the
            // query still finds nothing, the unsaved new record stays.
            List<DeviceRecord> insertedList =
                    bgService.albumDao.queryByBssid(device.bssid);

            if (insertedList.isEmpty()) {
                return;
            }

            downloadRecord = insertedList.get(0);
        } else {
            downloadRecord = recordList.get(0);
        }
    }

    private boolean isDownloadable(MediaItem mediaItem) {
        // True only for a non-null item whose downState is neither 3 nor 0 while the product type
        // is not Custom_NE; only such items get removeTask after a successful download.
        return mediaItem != null
                && mediaItem.downState != 3
                && mediaItem.downState != 0
                && AppConfig.productType != AppConfig.ProductType.Custom_NE;
    }

    private void clearAll() {
        // Turns auto download off and empties every queue, thumbNames and seenUrls, but leaves the
        // pending flags of dropped items as they were; running workers end at their next
        // canAutoDownload check.
        synchronized (listLock) {
            setAutoEnabled(false);

            thumbNames.clear();
            imageTasks.clear();
            videoTasks.clear();
            seenUrls.clear();
        }
    }

    private synchronized void resetTasks() {
        // Clears pending on each queued item before emptying both queues; seenUrls is kept, so
        // addDownloads goes on skipping these paths until removeTask or clearAll drops them.
        synchronized (listLock) {
            for (MediaItem task : videoTasks) {
                task.pending = false;
            }

            for (MediaItem task : imageTasks) {
                task.pending = false;
            }

            videoTasks.clear();
            imageTasks.clear();
        }
    }

    /* =========================================================
     * 下载执行
     * ========================================================= */

    public ImageItem downloadImage(ImageItem imageTask) {

        // Returns null for a null task; otherwise returns the stored or newly built ImageItem if
        // the local file exists after the attempt, else null.
        if (imageTask == null) {
            return null;
        }

        // Holding imageLock for the whole method makes image downloads run one at a time, whether
        // started by a worker or called directly.
        synchronized (imageLock) {

            // Nothing is downloaded from a type 1 device with config.enabled; canAutoDownload and
            // isCancelled apply the same rule.
            if (device.type == 1
                    && device.config.enabled) {
                return null;
            }

            // Clears any stop request left from an earlier file, so setStopped affects only the
            // download running when it is called.
            imageStopped = false;

            File localFile = new File(imageTask.path);

            // A fresh progress object per file is what stopIfCurrent compares names against.
            imageProgress =
                    new DownloadTask2(imageTask.path, imageTask.name);

            DownloadListener imageListener =
                    new DownloadListener() {

                // Database row for this file, set in onStart; onSuccess relies on onStart having
                // run first.
                ImageItem storedItem = null;

                @Override
                public void onCancel(String localPath) {
                    VLog.w("DownloadMgr",
                            imageTask.name + " download stopped, downSize = " + localFile.length());

                    // A cancelled download keeps no partial file and is not counted as a failure.
                    localFile.delete();

                    if (listener != null) {
                        listener.onOpen(imageProgress);
                    }
                }

                @Override
                public void onStart(long fileSize) {

                    imageTask.fileSize = fileSize;
                    imageProgress.totalSize = fileSize;

                    // Inserts the task when the path is unknown, otherwise updates the stored
                    // row's size, so the row exists before the file completes.
                    storedItem =
                            bgService
                                    .imageDao
                                    .queryByPath(imageTask.path, false);

                    if (storedItem == null) {
                        storedItem = imageTask;
                        bgService.imageDao.insert(imageTask);
                    } else {
                        storedItem.fileSize = fileSize;
                        bgService.imageDao.update(storedItem);
                    }

                    if (listener != null) {
                        listener.onStatus(imageProgress);
                    }
                }

                @Override
                public void onError(CodeException e) {

                    // Every failure counts, and only the third removes the task from its queue;
                    // e.g. a count going from 2 to 3 removes it.
                    imageTask.retryCount++;

                    if (imageTask.retryCount >= 3) {
                        removeByName(imageTask.name);
                    }

                    VLog.w("DownloadMgr",
                            imageTask.name
                                    + " download error, downSize = "
                                    + localFile.length());

                    // The partial file is deleted so the exists check on the next attempt does not
                    // take it for a finished download.
                    localFile.delete();

                    if (listener != null) {
                        listener.onClose(imageProgress);
                    }
                }

                @Override
                public void onProgress(long downSize) {
                    // Progress goes out through the handler's onError; cancel, start, failure and
                    // completion go through onOpen, onStatus, onClose and onData.
                    imageProgress.downloadedSize = downSize;

                    if (listener != null) {
                        listener.onError(imageProgress);
                    }
                }

                @Override
                public boolean isCancelled() {
                    // For a type 1 device with config.enabled, this empties both queues and
                    // cancels; otherwise it reports the image stop flag.
                    if(device.type == 1 &&
                            device.config.enabled ){
                        resetTasks();
                        return true;
                    }
                    return imageStopped;
                }

                @Override
                public void onSuccess(String localPath) {

                    // A file under 1000 bytes or shorter than the size from onStart counts as
                    // failed, e.g. 4000 bytes of a reported 5000; it may be copied to errorFile
                    // under appRoot, then onError counts it and deletes it.
                    if (localFile.length() < 1000
                            || localFile.length() < imageTask.fileSize) {

                        if (AppConfig.saveErrorFiles) {
                            String rootDir = StorageManager.appRoot + "/errorFile/";
                            FileUtils.createIfNoExists(rootDir);
                            FileUtils.copyFile(localPath, rootDir + FileUtils.getFileName(localPath));
                        }

                        onError(null);
                        return;
                    }

                    // Only a file that passed the size check leaves the queue here, is marked
                    // downloaded and is passed to scanFiles.
                    removeByName(imageTask.name);

                    storedItem.downloaded = true;
                    bgService.imageDao.updateDownloaded(storedItem);
                    bgService.imageDao.scanFiles(new String[]{storedItem.path});

                    VLog.w("DownloadMgr",
                            imageTask.name
                                    + " download finish, downSize = "
                                    + localFile.length());

                    // Qualifying items also leave seenUrls and are sent to the device as a delete
                    // event.
                    if (isDownloadable(imageTask)) {
                        removeTask(imageTask);
                    }

                    if (listener != null) {
                        listener.onData(imageProgress);
                    }
                }
            };

            if (!localFile.exists()) {
                // Saved so the catch block can tell whether the listener already counted this
                // failure; e.g. tries 1 and retryCount 2 after the throw means onError already
                // ran.
                int tries = imageTask.retryCount;
                try {
                    // Type 0 devices stream the file by name over the root-role stream; type 1
                    // devices fetch it over HTTP from the device IP, using remoteAddr with
                    // backslashes turned into slashes and passed through getFilePathNoDriver;
                    // other types fetch nothing.
                    if (device.type == 0){
                        device.getOrCreateStream(Device.ROLE_ROOT)
                                .download(imageTask.name, localFile, imageListener, device.isThirdDevice());
                    }else if(device.type == 1){
                        HttpDownloader httpDownloader = new HttpDownloader();
                        String remoteFilePath =
                                FileUtils.getFilePathNoDriver(imageTask.remoteAddr.replace("\\","/"));
                        String remoteUrl = "http://" + device.ipAddr + remoteFilePath;
                        httpDownloader.download(
                                remoteUrl,
                                localFile,
                                imageListener,false);
                    }

                } catch (Exception e) {
                    // An exception here removes the partial file and counts as a failed attempt.
                    VLog.e("DownloadMgr", e);
                    // HttpDownloader may have reported this failure already before it threw.
                    if (imageTask.retryCount == tries) {
                        imageListener.onError(null);
                    }
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                }
            } else {
                // An existing local file counts as complete: it leaves the queue and the handler
                // gets a full-size progress, with no transfer and no database update.
                removeByName(imageTask.name);

                if (listener != null) {
                    imageProgress.totalSize = localFile.length();
                    imageProgress.downloadedSize = imageProgress.totalSize;
                    listener.onData(imageProgress);
                }

                VLog.v("DownloadMgr",
                        "file " + imageTask.name + " has exist.");
            }

            // The result depends only on the file on disk, so both this transfer and an earlier
            // one yield the stored row or an item built from the file, after caching its
            // thumbnail.
            if (localFile.exists()) {

                ImageItem imageItem =
                        bgService
                                .imageDao
                                .queryByPath(imageTask.path, false);

                if (imageItem == null) {
                    imageItem = new ImageItem(localFile);
                }

                imageItem.cacheThumb();

                return imageItem;
            }

            return null;
        }
    }

    /**
     * Same flow as downloadImage, but under videoLock, with videoStopped and the videoDao
     * store.
     */
    public VideoItem downloadVideo(VideoItem videoTask) {

        if (videoTask == null) {
            return null;
        }

        synchronized (videoLock) {
            if (device.type == 1
                    && device.config.enabled) {
                return null;
            }



            // As for images, only a stop request made during this call can cancel it.
            videoStopped = false;

            File localFile = new File(videoTask.path);

            videoProgress =
                    new DownloadTask2(videoTask.path, videoTask.name);

            DownloadListener videoListener =
                    new DownloadListener() {

                VideoItem storedItem = null;

                @Override
                public void onCancel(String localPath) {
                    VLog.w("DownloadMgr",
                            videoTask.name + " download stopped, downSize = " + localFile.length());
                    localFile.delete();

                    if (listener != null) {
                        listener.onOpen(videoProgress);
                    }
                }

                @Override
                public void onStart(long fileSize) {
                    videoProgress.totalSize = fileSize;
                    videoTask.fileSize = fileSize;

                    storedItem =
                            bgService
                                    .videoDao
                                    .queryByPath(videoTask.path, false);

                    if (storedItem == null) {
                        storedItem = videoTask;
                        bgService.videoDao.insert(videoTask);
                    } else {
                        storedItem.fileSize = fileSize;
                        bgService.videoDao.update(storedItem);
                    }

                    if (listener != null) {
                        listener.onStatus(videoProgress);
                    }
                }

                @Override
                public void onError(CodeException e) {

                    // Same three-failure limit as images; the item stays at the queue head until
                    // then.
                    videoTask.retryCount++;

                    if (videoTask.retryCount >= 3) {
                        removeByName(videoTask.name);
                    }

                    VLog.w("DownloadMgr",
                            videoTask.name
                                    + " download error, downSize = "
                                    + localFile.length());

                    localFile.delete();

                    if (listener != null) {
                        listener.onClose(videoProgress);
                    }
                }

                @Override
                public void onProgress(long downSize) {
                    videoProgress.downloadedSize = downSize;

                    if (listener != null) {
                        listener.onError(videoProgress);
                    }
                }

                @Override
                public boolean isCancelled() {
                    if(device.type == 1 &&
                            device.config.enabled ){
                        resetTasks();
                        return true;
                    }
                    return videoStopped;
                }

                @Override
                public void onSuccess(String localPath) {

                    // Same size rule as images: under 1000 bytes or shorter than reported fails
                    // and is retried.
                    if (localFile.length() < 1000
                            || localFile.length() < videoTask.fileSize) {

                        if (AppConfig.saveErrorFiles) {
                            String rootDir = StorageManager.appRoot + "/errorFile/";
                            FileUtils.createIfNoExists(rootDir);
                            FileUtils.copyFile(localPath, rootDir + FileUtils.getFileName(localPath));
                        }

                        onError(null);
                        return;
                    }

                    removeByName(videoTask.name);

                    storedItem.downloaded = true;
                    bgService.videoDao.updateDownloaded(storedItem);
                    bgService.videoDao.scanFiles(new String[]{storedItem.path});

                    VLog.v("DownloadMgr",
                            videoTask.name
                                    + " download finish, downSize = "
                                    + localFile.length());

                    if (isDownloadable(videoTask)) {
                        removeTask(videoTask);
                    }

                    if (listener != null) {
                        listener.onData(videoProgress);
                    }
                }
            };

            if (!localFile.exists()) {
                // Lets the catch block avoid counting one failure twice when the listener already
                // raised retryCount.
                int tries = videoTask.retryCount;
                try {
                    if (device.type == 0){
                        device.getOrCreateStream(Device.ROLE_ROOT)
                                .download(videoTask.name, localFile, videoListener, device.isThirdDevice());
                    }else if(device.type == 1){
                        HttpDownloader httpDownloader = new HttpDownloader();
                        String remoteFilePath =
                                FileUtils.getFilePathNoDriver(videoTask.remoteAddr.replace("\\","/"));

                        String remoteUrl = "http://" + device.ipAddr + remoteFilePath;

                        httpDownloader.download(remoteUrl,
                                localFile,
                                videoListener,false);
                    }
                } catch (Exception e) {
                    VLog.e("DownloadMgr", e);
                    // HttpDownloader may have reported this failure already before it threw.
                    if (videoTask.retryCount == tries) {
                        videoListener.onError(null);
                    }
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                }
            } else {
                removeByName(videoTask.name);

                if (listener != null) {
                    videoProgress.totalSize = localFile.length();
                    videoProgress.downloadedSize = videoProgress.totalSize;
                    listener.onData(videoProgress);
                }

                VLog.v("DownloadMgr",
                        "file " + videoTask.name + " has exist.");
            }

            // Returns the stored or rebuilt item whenever the file is present, including files
            // that existed before this call.
            if (localFile.exists()) {

                VideoItem videoItem =
                        bgService
                                .videoDao
                                .queryByPath(videoTask.path, false);

                if (videoItem == null) {
                    videoItem = new VideoItem(localFile);
                }

                videoItem.cacheThumb();

                return videoItem;
            }

            return null;
        }
    }


    /* =========================================================
     * 对外接口
     * ========================================================= */

    public void setDevice(Device device) {
        // The device is set before initRecord reads its bssid; clearAll turns auto download off so
        // running workers stop; then bgService.queryEvents is called for the new device.
        this.device = device;

        clearAll();
        initRecord(device);

        bgService.queryEvents(device);
    }

    public void removeByName(String fileName) {

        // Null or empty names are ignored.
        if (StringUtils.isEmpty(fileName)) {
            return;
        }

        // Stops the file if it is the one downloading right now, before it leaves its queue.
        stopIfCurrent(fileName);

        // 同一时刻只会存在于其中一个列表
        synchronized (listLock) {
            // Video is tried first; the image queue is searched only when no video matched.
            if (takeTask(videoTasks, fileName, false) == null) {
                takeTask(imageTasks, fileName, false);
            }
        }

        // The remaining total of both queues is written to the device row, e.g. 4 videos and 2
        // images store 6.
        int size = videoTasks.size() + imageTasks.size();

        bgService.deviceDao.updateNeedDownNum(device.bssid, size);
    }

    public void addDownloads(List<MediaItem> files, boolean needThumb, boolean sort) {

        synchronized (listLock) {
            // Sorting reorders the caller's list, so new items are considered in MediaItem order.
            Collections.sort(files);

            MediaItem existingItem;
            ArrayList<MediaItem> needDowns = new ArrayList<>();

            for (MediaItem mediaItem : files) {
                // A path seen before is skipped; for an image with a non-empty attachVideoUrl, the
                // stored row is updated when its link differs, so the link is refreshed without
                // requeueing.
                if (!seenUrls.add(mediaItem.path)) {
                    if (!mediaItem.isVideo()
                            && !StringUtils.isEmpty(((ImageItem) mediaItem).attachVideoUrl)) {
                        ImageItem imageItem = (ImageItem) mediaItem;
                        ImageItem storedItem =
                                bgService
                                        .imageDao
                                        .queryByPath(mediaItem.path, false);

                        if (storedItem != null
                                && !imageItem.attachVideoUrl.equals(storedItem.attachVideoUrl)) {
                            storedItem.attachVideoUrl = imageItem.attachVideoUrl;
                            bgService.imageDao.update(storedItem);
                        }
                    }
                    continue;
                }

                // Only new paths reach here; they are tied to the current album and marked pending
                // before the database check.
                mediaItem.albumId = downloadRecord.id;
                mediaItem.pending = true;

                if (mediaItem.isVideo()) {
                    VideoItem videoItem = (VideoItem) mediaItem;
                    existingItem =
                            bgService
                                    .videoDao
                                    .queryByPath(mediaItem.path, false);

                    // A path unknown to the database is inserted and queued; a known one is queued
                    // only if its row is neither downloading nor downloaded, and a skipped path
                    // stays in seenUrls.
                    if (existingItem == null) {
                        bgService.videoDao.insert(videoItem);
                    } else if (existingItem.downloading || existingItem.downloaded) {
                        continue;
                    }
                } else {
                    ImageItem imageItem = (ImageItem) mediaItem;
                    existingItem =
                            bgService.imageDao.queryByPath(mediaItem.path, false);

                    if (existingItem == null) {
                        bgService.imageDao.insert(imageItem);
                    } else if (existingItem.downloading || existingItem.downloaded) {
                        continue;
                    }
                }

                needDowns.add(mediaItem);
            }

            // The stored count is the number queued by this call, e.g. 3 new items store 3;
            // removeByName later rewrites it from the queue sizes.
            bgService.deviceDao.updateNeedDownNum(device.bssid, needDowns.size());

            VLog.v("DownloadMgr", "new need Down size: " + needDowns.size());

            // Thumbnails are requested only for newly queued items and only when needThumb is set.
            if (!needDowns.isEmpty()) {
                addTasks(needDowns);
                if (needThumb) {
                    queueThumbs(needDowns);
                }
            }
        }
    }

    /**
     * Only raises the flag; the running download sees it when isCancelled is next queried.
     */
    public void setStopped(boolean isVideo) {
        if (isVideo) {
            videoStopped = true;
        } else {
            imageStopped = true;
        }
    }

    public boolean startDelayedDownload(final int delayMillis) {
        // Auto download stays switched on even when this call then returns false.
        setAutoEnabled(true);

        synchronized (delayLock) {
            // device is checked before canAutoDownload, which dereferences it; an already running
            // delay thread makes this call return false.
            if (device == null ||
                    isDelayRunning() ||
                    !canAutoDownload()) {
                return false;
            }

            VLog.i("DownloadMgr", "start download remote file after delay " + delayMillis + " millisecond.");

            delayRunning = true;

            String threadName = device.deviceName + "_download_thread";

            VThreadPool.start(new VRunnable(threadName) {
                @Override
                public void vrun() {
                    // The delay runs on the new thread, so the caller never waits.
                    TimeUtils.sleep(delayMillis);
                    boolean more;
                    do {
                        startAutoDownload();
                        // The final check and clearing of delayRunning share delayLock with the
                        // start check, so tasks added by a caller that found the thread running
                        // are seen here, and a caller arriving after the clear starts a new
                        // thread.
                        synchronized (delayLock) {
                            more = canAutoDownload();
                            if (!more) {
                                delayRunning = false;
                            }
                        }
                    } while (more);
                    VLog.i("DownloadMgr", "one round download is finish.");
                }
            });

            return true;
        }
    }

    public DownloadTask2 getProgress(boolean isVideo) {
        // Returns the latest download object of that kind, or the empty one from the constructor.
        return isVideo ? videoProgress : imageProgress;
    }

    public void stopIfCurrent(String fileName) {
        // Acts only while the delay thread runs; the name is matched against the file name of each
        // current progress path, video first, and a match raises the stop flag of that kind.
        if (isDelayRunning() && fileName != null) {
            boolean isVideo = fileName.equals(FileUtils.getFileName(getProgress(true).path));

            if (isVideo || fileName.equals(FileUtils.getFileName(getProgress(false).path))) {
                setStopped(isVideo);
            }
        }
    }

    public boolean isDelayRunning() {
        return delayRunning;
    }

    public void setAutoEnabled(boolean enabled) {
        autoEnabled = enabled;
    }

    public boolean canAutoDownload() {
        // All must hold: auto download enabled, the statManager connection check passing and the
        // device connected, at least one queued item, and not a type 1 device with config.enabled.
        if (!autoEnabled) {
            return false;
        }

        if (!bgService.deviceManager.statManager.isConnectedToDeviceWifi()
                || !device.isConnected) {
            return false;
        }

        // Queue sizes are read here without taking listLock.
        if (imageTasks.isEmpty() && videoTasks.isEmpty()) {
            return false;
        }

        return device.type != 1
                || !device.config.enabled;
    }
}
