/*
 * Keeps per-device download queues of remote media and runs background threads that take queued
 * items and pass them to a DownloadHandler. Files enter through updateFiles or startDownloadThread
 * (via classifyFiles) and leave through unlistFiles, which is called on success, on a third failed
 * retry, or on deletion. startDownloadThread starts one round thread that loops in autoDownload;
 * each pass launches an image worker, or a video worker, and the image worker chains a video
 * worker when it ends. listLock guards the lists, while the busy flags are plain fields read
 * across threads. Message and state callbacks drive restarts and stops, and release undoes the
 * registrations made by the constructor.
 */
package app.download2;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.config2.DeviceSupport;
import app.device.Device;
import app.device3.DataListener;
import app.device4.VNetworkInfo;
import app.media.DeviceRecord;
import app.media.DownloadTask2;
import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;
import app.service.MsgListener;
import device.base.DeviceEventHandler;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;

/**
 * One instance exists per device and channel; it is registered as a message listener and as a
 * state listener in the constructor.
 */
public class DeviceDownloadManager implements MsgListener , DataListener{

    /**
     * Static, so it is shared by every instance. When true, isNeedDownload checks only that a
     * queue is non-empty, skipping the enable flag, the Wi-Fi check and the connection check.
     */
    public static boolean needDownCloud = false;
    /**
     * Performs the transfers and thumbnail fetches; this class reads its thumbRunning flag and
     * writes its photoStopped, videoStopped and thumbPending flags.
     */
    protected DownloadHandler handler;
    /**
     * Set true by startDownloadThread and false by stopDownload, reset and onStateChanged;
     * isNeedDownload requires it unless needDownCloud is set.
     */
    private boolean enableDownload = false;
    /**
     * True while a round thread is alive. It is set under delayLock so at most one round runs, and
     * syncFiles does nothing while it is true.
     */
    protected boolean downloading = false;
    /**
     * Set true only by claimVideoWorker and cleared in a video worker's onEnd, so one manager runs
     * at most one video worker; other managers read it in isAnotherDownloading.
     */
    private boolean videoDownloading = false;
    /**
     * Set by the round thread just before it starts an image worker, so the next pass of
     * autoDownload sees the worker as busy.
     */
    private boolean imageDownloading = false;
    /**
     * Set by setListener and cleared by onEntryUpdate, onStateChanged and stop; while it is true,
     * updateFiles queues files but does not start a round.
     */
    private boolean videoLocked = false;
    private DownloadStateListener listener;
    /**
     * Guards allFiles and the three queues; code that also needs delayLock takes this lock first.
     */
    private Object listLock = new Object();
    /**
     * Makes the check of downloading and the setting of it in startDownloadThread one step, so two
     * callers cannot both start a round.
     */
    private Object delayLock = new Object();
    /**
     * Every known file, pending or not. restartDownload rebuilds the queues from it, so removing a
     * file here means it is never queued again.
     */
    private HashSet<MediaItem> allFiles = new HashSet<MediaItem>();
    /**
     * The three queues are kept sorted in MediaItem's natural order. Workers read index 0 without
     * removing it, so an item leaves a queue only through unlistFiles, clearPending,
     * restartDownload or the crop-item skip in a video worker.
     */
    private ArrayList<MediaItem> imageList = new ArrayList<MediaItem>();
    private ArrayList<MediaItem> videoList = new ArrayList<MediaItem>();
    /**
     * Holds video items of type 3, which video workers take before anything in videoList.
     */
    private ArrayList<MediaItem> cropList = new ArrayList<MediaItem>();
    /**
     * Files that updateFiles and restartDownload keep non-pending; it is not guarded by listLock,
     * and onStateChanged empties it.
     */
    private HashSet<MediaItem> pausedFiles = new HashSet<MediaItem>();
    /**
     * Updated by message 327684; only the unknown-device thumbnail wait in autoDownload reads it.
     */
    private boolean downloadAllowed = true;
    protected final Device device;
    protected final int channel;
    private MediaScanManager deviceManager;

    /**
     * Does nothing on null or empty input. If the first item is a type-3 video, the whole batch is
     * added to allFiles but all queues are cleared and only that first item is queued. For
     * example, the batch [crop A, video B] leaves cropList = [A], videoList empty, and B known but
     * not queued. Otherwise each file is marked pending with no retries and added to its queue
     * once.
     */
    void classifyFiles(List<MediaItem> newFiles) {
        if(newFiles == null || newFiles.size() == 0){
            return;
        }
        synchronized (listLock) {
            if (newFiles.get(0).isVideo() && newFiles.get(0).type==3) {
                allFiles.addAll(newFiles);
                videoList.clear();
                cropList.clear();
                imageList.clear();
                cropList.add(newFiles.get(0));
                Collections.sort(videoList);
                return;
            }


            // allFiles is a HashSet, so the contains check only skips a second add that would have
            // no effect anyway.
            for (MediaItem file : newFiles) {
                if (!allFiles.contains(file)) {
                    allFiles.add(file);
                }

                file.pending = true;//setting pending status
                file.retryCount = 0;//retry count
                // Routing rule: videos of type 3 go to cropList, other videos to videoList, and
                // all non-videos to imageList.
                if (file.isVideo()) {
                    if (file.type==3) {
                        if (!cropList.contains(file)) {
                            cropList.add(file);
                        }
                    } else {
                        if (!videoList.contains(file)) {
                            videoList.add(file);
                        }
                    }
                } else {
                    if (!imageList.contains(file)) {
                        imageList.add(file);
                    }
                }
            }
            // Sorting after the adds puts the first item in natural order at index 0, which is the
            // item the workers take next.
            Collections.sort(videoList);
            Collections.sort(imageList);
            Collections.sort(cropList);
        }
    }

    /**
     * Handles registered message ids and always returns false. Ids 263170 and 263171 re-query the
     * device's file list, the auto-download setting restarts or stops downloads, 327684 updates
     * downloadAllowed, and 263169 clears the queues and recounts the stored records.
     */
    @Override
    public boolean msgArrival(int id, Object data) {
        switch (id) {
            case 263170:
            case 263171: {
                // The command round trip runs on its own thread so message dispatch is not
                // blocked; unknown devices get the rear-query command.
                new VRunnable("updateDownloadList") {
                    @Override
                    public void vrun() {
                        if (device.isUnknownDevice()) {
                            RemoteCommandExecutor.executeCommand(device, CameraCommand.RES_EVENT_QUERY_REAR, null);
                        } else {
                            RemoteCommandExecutor.executeCommand(device, CameraCommand.RES_EVENT_QUERY, null);
                        }
                    }
                }.start();

                break;
            }
            case MsgIds.CONFIG_WIFI_AUTO_DOWN_FILE: {
                VLog.v("DeviceDownloadMgr", "isAutoDownFileOnWifi = " + AppServices.getInstance().configManager.config.autoDownFileOnWifi);
                // A true setting rebuilds the queues from allFiles and starts a round; a false
                // setting empties the queues and raises the stop flags.
                if (AppServices.getInstance().configManager.config.autoDownFileOnWifi) {
                    VLog.v("DeviceDownloadMgr", "start download.");
                    restartDownload();
                } else {
                    VLog.v("DeviceDownloadMgr", "stop download.");
                    stopDownload();
                }
                break;
            }
            case 327684: {
                if (data != null) {
                    // The payload is unboxed as a Boolean; a null payload leaves the current
                    // value.
                    downloadAllowed = (Boolean) data;
                }
                break;
            }
            case 263169: {
                reset();
                // The count comes from the stored image and video records for the device's album
                // id, which reset does not touch, so the count is unchanged by the in-memory
                // reset.
                device.remoteFileNum = deviceManager.imageDao.countByChannel(DeviceRecord.getAlbumsId(device)) + deviceManager.videoDao.countByChannel(DeviceRecord.getAlbumsId(device));
                deviceManager.dispatchMessage(197892, device);
                break;
            }
        }
        return false;
    }

    /**
     * Callbacks are made from workers' onEnd on worker threads, and from setListener on the
     * caller's thread.
     */
    public interface DownloadStateListener {
        void onDownloadIdle();
        void onImageIdle();
        void onVideoIdle();
    }

    /**
     * Stores the device and channel, builds the handler for them, and registers for three
     * device-manager message ids and two config ids; release removes these registrations.
     */
    public DeviceDownloadManager(MediaScanManager deviceManager, Device dev, int chanID, DeviceEventHandler eventHandler) {
        new DownloadTask2();
        this.deviceManager = deviceManager;
        device = dev;
        channel = chanID;
        handler = new DownloadHandler(deviceManager, this, dev, chanID, eventHandler);
        AppServices.getInstance().phoneManager.statManager.addListener(this);
        AppServices.getInstance().deviceManager.register(263169, this);
        AppServices.getInstance().deviceManager.register(263170, this);
        AppServices.getInstance().deviceManager.register(263171, this);
        AppServices.getInstance().configManager.register(MsgIds.CONFIG_WIFI_AUTO_DOWN_FILE, this);
        AppServices.getInstance().configManager.register(327684, this);

    }

    /**
     * Copies the list first so the background thread works on a fixed snapshot even if the caller
     * changes its own list. With apiType 0, one command deletes the whole batch: on fault 0 the
     * files are unlisted, 198401 is sent, and the stored records are deleted if tagOrDataFile is
     * set; on any other fault 198402 is sent. With apiType 1, each item gets its own command, and
     * only the items that succeed are unlisted. Other apiType values do nothing.
     */
    void deleteFiles(final List<MediaItem> deletedfiles, final boolean tagOrDataFile) {
        if (deletedfiles != null && !deletedfiles.isEmpty()) {
            final List<MediaItem> toDeleteFiles = new ArrayList<MediaItem>();
            toDeleteFiles.addAll(deletedfiles);
            new VRunnable("deleteDeviceFiles") {
                @Override
                public void vrun() {
                    if (device.apiType == 0) {
                        if (RemoteCommandExecutor.executeCommand(device, CameraCommand.RES_EVENT_DEL, toDeleteFiles).faultNo == 0) {
                            // wholeFile true also drops the files from allFiles, so a later
                            // restartDownload will not queue them again.
                            unlistFiles(toDeleteFiles, true);
                            deviceManager.dispatchMessage(198401, toDeleteFiles);
                            if(tagOrDataFile){
                                for(MediaItem mi:toDeleteFiles){
                                    if(mi.isVideo()){
                                        deviceManager.videoDao.deleteByName(mi.name);
                                    }else{
                                        deviceManager.imageDao.deleteByName(mi.name);
                                    }
                                }
                            }
                        } else {
                            deviceManager.dispatchMessage(198402, toDeleteFiles);
                        }
                    } else if (device.apiType == 1) {
                        for (MediaItem item : toDeleteFiles) {
                            if (RemoteCommandExecutor.executeCommand(device, CameraCommand.RES_EVENT_DEL, item).faultNo==0) {
                                // Per-item success only unlists the file; this path sends no
                                // message and deletes no stored record.
                                unlistFiles(Collections.singletonList(item), true);
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * False for null, for types 3, 0 and 8, and for every item when the product type is Custom_NE.
     * syncFiles, deleteFilesAndRecord and onDownloadSuccess use it to decide which files are also
     * deleted on the device.
     */
    private boolean isDownloadable(MediaItem item) {
        return item != null && (item.type != 3 && item.type != 0
                && item.type != 8)
                && AppConfig.productType != AppConfig.ProductType.Custom_NE;
    }

    /**
     * Body of the round thread; it always returns false. Each pass waits for running workers and
     * for thumbnail fetches. It then starts an image worker when images are queued and none is
     * running, or else tries to claim the video worker. An image worker's onEnd also tries to
     * start a video worker, so images are downloaded before videos.
     */
    private boolean autoDownload() {
        VLog.d("DeviceDownloadMgr", "doAutoDownload():" + System.currentTimeMillis());
        // This loop keeps the round thread alive, and downloading true, for as long as
        // isNeedDownload holds. Workers run on their own threads, and the 500 ms pause applies
        // only while one of them is busy.
        while (isNeedDownload()) {
            if (videoDownloading || imageDownloading || isAnotherDownloading()) {
                TimeUtils.sleep(500);
            }
            // Unknown devices differ in two ways: the thumbnail wait also ends when
            // downloadAllowed turns false, and a video worker may start while the image worker is
            // still running.
            if (DeviceSupport.isUnknownDevice(device)) {
                int waitDownThumbTime = 0;
                VLog.v("DeviceDownloadMgr", "miniOne start download img, isImageDowning = " + imageDownloading +
                        ", imageList.isEmpty() = " + imageList.isEmpty() + ", handler.isDownThumbing = " + handler.thumbRunning);
                // Polls every 300 ms and logs the total wait; the loop stops waiting once the
                // device disconnects.
                while (handler != null && handler.thumbRunning && downloadAllowed && device.isConnected) {
                    TimeUtils.sleep(300);
                    waitDownThumbTime += 300;
                    VLog.v("DeviceDownloadMgr", "waitDownThumbTime = " + waitDownThumbTime);
                }
                if (imageDownloading || imageList.isEmpty()) {
                    VLog.v("DeviceDownloadMgr", "miniOne start download video 22222,isVideoDowning:" + videoDownloading + " videoList:" + videoList.isEmpty());
                    // claimVideoWorker returns false if a video worker is already running, if
                    // another relay device is downloading video, or if both video queues are
                    // empty.
                    if (claimVideoWorker()) {
                        VRunnable doAutoDownload = new VRunnable("doAutoDownload_video_thread") {
                            // Clears videoDownloading before reporting, so a later
                            // claimVideoWorker can succeed. It reports overall idle only when no
                            // round thread is running.
                            @Override
                            protected void onEnd() {
                                videoDownloading = false;
                                super.onEnd();
                                if (!downloading && listener != null) {
                                    listener.onDownloadIdle();
                                }
                                if (listener != null) {
                                    listener.onVideoIdle();
                                }
                            }

                            // Each pass re-reads the head of the queues under listLock and
                            // downloads outside it, so other threads can change the lists while a
                            // transfer runs.
                            @Override
                            public void vrun() {
                                while (!videoList.isEmpty() || !cropList.isEmpty()) {
                                    if (!isNeedDownload()) {
                                        break;
                                    }
                                    VideoItem video = null;
                                    synchronized (listLock) {
                                        if (!cropList.isEmpty()) {
                                            video = (VideoItem) cropList.get(0);
                                            // When super download must be checked and turning it
                                            // on returns that fault number, the crop item is
                                            // removed, message 265478 is sent, and the loop starts
                                            // its next pass at once without the 300 ms pause.
                                            if (AppConfig.needCheckSuperDownload() && AppServices.getInstance().deviceManager.setSuperDownloadFlag(device, true).faultNo == 1996488797) {
                                                AppServices.getInstance().liveVideoService.dispatchMessage(265478, null);
                                                cropList.remove(video);
                                                continue;
                                            }
                                        }
                                        // videoList is used only when no crop item was taken, so
                                        // crop items always go first.
                                        if (video == null && !videoList.isEmpty()) {
                                            video = (VideoItem) videoList.get(0);
                                        }
                                    }
                                    if (video != null) {
                                        // The item is not removed here; the next pass picks the
                                        // same head again unless something has unlisted it in the
                                        // meantime.
                                        handler.downloadVideo(video);
                                    }
                                    TimeUtils.sleep(300);
                                }
                            }
                        };
                        doAutoDownload.start();
                    }
                } else {
                    // Set on the round thread before start, so the 500 ms wait at the top of the
                    // loop holds the next pass back while this worker runs.
                    imageDownloading = true;
                    VRunnable doAutoDownload = new VRunnable("doAutoDownload_img_thread") {
                        // Clears the image flag and reports; overall idle is reported only if
                        // neither a round nor a video worker is running. It then tries to claim
                        // the video worker, so videos follow images without waiting for the next
                        // pass.
                        @Override
                        protected void onEnd() {
                            imageDownloading = false;
                            super.onEnd();
                            if (!downloading && !videoDownloading && listener != null) {
                                listener.onDownloadIdle();
                            }
                            if (listener != null) {
                                listener.onImageIdle();
                            }
                            VLog.v("DeviceDownloadMgr", "miniOne start download video 11111,isVideoDowning:" + videoDownloading + " videoList:" + videoList.isEmpty());
                            if (claimVideoWorker()) {
                                VRunnable autoDown = new VRunnable("doAutoDownload_video_thread") {
                                    @Override
                                    protected void onEnd() {
                                        videoDownloading = false;
                                        super.onEnd();
                                        if (!downloading && listener != null) {
                                            listener.onDownloadIdle();
                                        }
                                        if (listener != null) {
                                            listener.onVideoIdle();
                                        }
                                    }

                                    // Same crop-first selection as the worker above: the head of
                                    // cropList is skipped on the super-download fault, otherwise
                                    // the head of cropList or videoList is downloaded.
                                    @Override
                                    public void vrun() {
                                        while (!videoList.isEmpty() || !cropList.isEmpty()) {
                                            if (!isNeedDownload()) {
                                                break;
                                            }
                                            VideoItem video = null;
                                            synchronized (listLock) {
                                                if (!cropList.isEmpty()) {
                                                    video = (VideoItem) cropList.get(0);
                                                    if (AppConfig.needCheckSuperDownload() && AppServices.getInstance().deviceManager.setSuperDownloadFlag(device, true).faultNo == 1996488797) {
                                                        AppServices.getInstance().liveVideoService.dispatchMessage(265478, null);
                                                        cropList.remove(video);
                                                        continue;
                                                    }
                                                }
                                                if (video == null && !videoList.isEmpty()) {
                                                    video = (VideoItem) videoList.get(0);
                                                }
                                            }
                                            if (video != null) {
                                                handler.downloadVideo(video);
                                            }
                                            TimeUtils.sleep(300);
                                        }
                                    }
                                };
                                autoDown.start();
                            }
                        }

                        // Takes the head of imageList under the lock and downloads it, with a 100
                        // ms pause between items. The loop ends when the list is empty or
                        // isNeedDownload turns false.
                        @Override
                        public void vrun() {
                            while (!imageList.isEmpty()) {
                                if (!isNeedDownload()) {
                                    break;
                                }
                                ImageItem img = null;
                                synchronized (listLock) {
                                    if (!imageList.isEmpty()) {
                                        img = (ImageItem) imageList.get(0);
                                    }
                                }
                                if (img != null) {
                                    handler.downloadPhoto(img);
                                }
                                TimeUtils.sleep(100);
                            }
                        }
                    };
                    doAutoDownload.start();
                }
            } else {
                VLog.v("DeviceDownloadMgr", "start download img, isImageDowning = " + imageDownloading +
                        ", imageList.isEmpty() = " + imageList.isEmpty() + ", handler.isDownThumbing = " + handler.thumbRunning + "------->>>>>");
                int waitDownThumbTime = 0;
                // Unlike the unknown-device branch, this wait ignores downloadAllowed and ends
                // only when thumbnails finish or the device disconnects.
                while (handler != null && handler.thumbRunning && device.isConnected) {
                    TimeUtils.sleep(300);
                    waitDownThumbTime += 300;
                    VLog.v("DeviceDownloadMgr", "waitDownThumbTime = " + waitDownThumbTime);
                }

                if (imageDownloading || imageList.isEmpty()) {
                    // The video worker starts only when no image worker is running and no images
                    // are queued. If an image worker is running, this pass starts nothing; that
                    // worker's onEnd starts the video worker instead.
                    if (!imageDownloading && imageList.isEmpty()) {
                        VLog.v("DeviceDownloadMgr", "start download video 22222" + "------->>>>>");
                        if (claimVideoWorker()) {
                            VRunnable doAutoDownload = new VRunnable("doAutoDownload_video_thread") {
                                // Same idle reporting as the other video workers.
                                @Override
                                protected void onEnd() {
                                    videoDownloading = false;
                                    super.onEnd();
                                    if (!downloading && listener != null) {
                                        listener.onDownloadIdle();
                                    }
                                    if (listener != null) {
                                        listener.onVideoIdle();
                                    }
                                }

                                // Video loop identical in selection and pacing to the
                                // unknown-device video worker.
                                @Override
                                public void vrun() {
                                    while (!videoList.isEmpty() || !cropList.isEmpty()) {
                                        if (!isNeedDownload()) {
                                            break;
                                        }
                                        VideoItem video = null;
                                        synchronized (listLock) {
                                            if (!cropList.isEmpty()) {
                                                video = (VideoItem) cropList.get(0);
                                                if (AppConfig.needCheckSuperDownload() && AppServices.getInstance().deviceManager.setSuperDownloadFlag(device, true).faultNo == 1996488797) {
                                                    AppServices.getInstance().liveVideoService.dispatchMessage(265478, null);
                                                    cropList.remove(video);
                                                    continue;
                                                }
                                            }
                                            if (video == null && !videoList.isEmpty()) {
                                                video = (VideoItem) videoList.get(0);
                                            }
                                        }
                                        if (video != null) {
                                            handler.downloadVideo(video);
                                        }
                                        TimeUtils.sleep(300);
                                    }
                                }
                            };
                            doAutoDownload.start();
                        }
                    }
                } else {
                    // The round thread sets this before start, as in the unknown-device branch.
                    imageDownloading = true;
                    VRunnable doAutoDownload = new VRunnable("doAutoDownload_img_thread") {
                        // Reports image idle, then chains a video worker through claimVideoWorker.
                        @Override
                        protected void onEnd() {
                            imageDownloading = false;
                            super.onEnd();
                            if (!downloading && !videoDownloading && listener != null) {
                                listener.onDownloadIdle();
                            }
                            if (listener != null) {
                                listener.onImageIdle();
                            }
                            VLog.v("DeviceDownloadMgr", "start download video------->>>>>");
                            if (claimVideoWorker()) {
                                VRunnable autoDown = new VRunnable("doAutoDownload_video_thread") {
                                    @Override
                                    protected void onEnd() {
                                        videoDownloading = false;
                                        super.onEnd();
                                        if (!downloading && listener != null) {
                                            listener.onDownloadIdle();
                                        }
                                        if (listener != null) {
                                            listener.onVideoIdle();
                                        }
                                    }

                                    // Chained video worker with the same crop-first selection and
                                    // 300 ms pacing.
                                    @Override
                                    public void vrun() {
                                        while (!videoList.isEmpty() || !cropList.isEmpty()) {
                                            if (!isNeedDownload()) {
                                                break;
                                            }
                                            VideoItem video = null;
                                            synchronized (listLock) {
                                                if (!cropList.isEmpty()) {
                                                    video = (VideoItem) cropList.get(0);
                                                    if (AppConfig.needCheckSuperDownload() && AppServices.getInstance().deviceManager.setSuperDownloadFlag(device, true).faultNo == 1996488797) {
                                                        AppServices.getInstance().liveVideoService.dispatchMessage(265478, null);
                                                        cropList.remove(video);
                                                        continue;
                                                    }
                                                }
                                                if (video == null && !videoList.isEmpty()) {
                                                    video = (VideoItem) videoList.get(0);
                                                }
                                            }
                                            if (video != null) {
                                                handler.downloadVideo(video);
                                            }
                                            TimeUtils.sleep(300);
                                        }
                                    }
                                };
                                autoDown.start();
                            }
                        }

                        // Image loop with the same 100 ms pacing as the unknown-device image
                        // worker.
                        @Override
                        public void vrun() {
                            while (!imageList.isEmpty()) {
                                if (!isNeedDownload()) {
                                    break;
                                }
                                ImageItem img = null;
                                synchronized (listLock) {
                                    if (!imageList.isEmpty()) {
                                        img = (ImageItem) imageList.get(0);
                                    }
                                }
                                if (img != null) {
                                    handler.downloadPhoto(img);
                                }
                                TimeUtils.sleep(100);
                            }
                        }
                    };
                    doAutoDownload.start();
                }
            }
        }

        // The loop exits only when isNeedDownload turns false, and the result is not used by the
        // caller.
        return false;
    }

    /**
     * With needDownCloud set, any non-empty queue is enough. Otherwise it needs downloads enabled,
     * Wi-Fi up, the device connected, at least one non-empty queue, and not an apiType 1 device
     * with config.enabled set. For example: enabled, on Wi-Fi, connected, two queued images and
     * apiType 0 gives true; the same with apiType 1 and config enabled gives false. Exceptions are
     * logged and give false.
     */
    private boolean isNeedDownload() {
        VLog.v("DeviceDownloadMgr", "isNeedDownCloud:" + needDownCloud);
        if(needDownCloud) {
            VLog.v("DeviceDownloadMgr", "imageList:" + imageList.size() + " videoList:" + videoList.size() + " cropList:" + cropList.size());
            return !imageList.isEmpty() ||
                    !videoList.isEmpty() ||
                    !cropList.isEmpty();
        }
        try {
            if (enableDownload && AppServices.getInstance().phoneManager.statManager.wifiHandler.isWifiConnected() && device.isConnected) {
                if (imageList.isEmpty() && videoList.isEmpty() && cropList.isEmpty()) {
                    VLog.v("DeviceDownloadMgr", "imageList:" + imageList.size() + " videoList:" + videoList.size() + " cropList:" + cropList.size());
                    return false;
                }
                if (device.apiType == 1 && device.config.enabled) {
                    VLog.v("DeviceDownloadMgr", "mDev.devApiType:" + device.apiType);
                    return false;
                }
                return true;
            }
            VLog.v("DeviceDownloadMgr", "isEnableDownload:" + enableDownload + " mDev.isConnected:" + device.isConnected);
            return false;
        } catch (Exception e) {
            VLog.e("DeviceDownloadMgr", e);
        }
        return false;
    }

    /*
        * 如果另一个中继设备也在下载视频，则当前设备不下载
        */
    private boolean isAnotherDownloading(){
        // Only relay devices are checked, and a non-relay device always gets false. It scans every
        // manager held by the shared download manager and returns true on the first one for a
        // different relay device whose video worker is running.
        if (device != null && device.isRelayDevice() && this.deviceManager != null && this.deviceManager.downloadManager != null) {
            Iterator it = this.deviceManager.downloadManager.managers.values().iterator();

            while(it.hasNext()) {
                DeviceDownloadManager devDownloadMgr1 = (DeviceDownloadManager)it.next();
                if (devDownloadMgr1 != this && devDownloadMgr1 != null && !device.equals(devDownloadMgr1.device) && devDownloadMgr1.device != null && devDownloadMgr1.device.isRelayDevice() && devDownloadMgr1.videoDownloading) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Synchronized on this manager, so two threads calling it cannot both pass the check and both
     * start a video worker.
     */
    private synchronized boolean claimVideoWorker() {
        if (isAnotherDownloading() || videoDownloading || (videoList.isEmpty() && cropList.isEmpty())) {
            return false;
        }
        videoDownloading = true;
        return true;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Uses the argument's connection state, not the field's. It clears videoLocked, starts a round
     * after 1000 ms with no new files, and calls queueThumbnails with null.
     */
    @Override
    public void onEntryUpdate(Device device) {
        videoLocked = false;
        if (device != null && device.isConnected) {
            startDownloadThread(null, 1000);
            handler.queueThumbnails(null);
        }
    }

    /**
     * Skipped while a round runs. Known files are allFiles plus the given photos. Stored records
     * for this channel that are not known have their cache and record deleted. Known records that
     * pass isDownloadable are collected and sent to deleteFiles with record deletion on. For
     * example, records {A, B} with known {A} delete B's record and send A for deletion.
     */
    public void syncFiles(Collection<MediaItem> photos) {
        if(downloading){
            return;
        }
        HashSet<MediaItem> localFileList = new HashSet<MediaItem>();
        synchronized (listLock) {
            localFileList.addAll(allFiles);
            localFileList.addAll(photos);
        }

        boolean trimmed = false;
        List<MediaItem> files = new ArrayList<MediaItem>();
        List<MediaItem> dbFiles = new ArrayList<MediaItem>();
        dbFiles.addAll(deviceManager.imageDao.queryByChannel(channel));
        dbFiles.addAll(deviceManager.videoDao.queryByChannel((long) channel));

        for (MediaItem file : dbFiles) {
            if (!localFileList.contains(file)) {
                file.deleteCache();
                if (file.isVideo()) {
                    deviceManager.videoDao.deleteByName(file.name);
                } else {
                    deviceManager.imageDao.deleteByName(file.name);
                }
            } else if (isDownloadable(file)) {
                files.add(file);
            }
        }

        // Favorite records that are not known are deleted as well. Only removals in this loop set
        // trimmed, which triggers the refresh and recount below.
        List<MediaItem> LoveList = new ArrayList<MediaItem>();
        LoveList.addAll(deviceManager.imageDao.queryFavoritesByChannel(channel));
        LoveList.addAll(deviceManager.videoDao.queryFavoritesByChannel(channel));
        for (MediaItem file : LoveList) {
            if(!localFileList.contains(file)){
                file.deleteCache();
                if (file.isVideo()) {
                    deviceManager.videoDao.deleteByName(file.name);
                } else {
                    deviceManager.imageDao.deleteByName(file.name);
                }
                trimmed = true;
            }
        }
        if (trimmed) {
            deviceManager.imageTask.refresh();
            deviceManager.dispatchMessage(197893, null);
            // Counts here are keyed by channel, while other recounts use the device's album id.
            device.remoteFileNum = deviceManager.imageDao.countByChannel(channel) + deviceManager.videoDao.countByChannel(channel);
            deviceManager.dispatchMessage(197892, device);
        }

        deleteFiles(files, true);
    }

    /**
     * Does nothing for null input. Each file is marked non-pending. If the handler is transferring
     * it at that moment, the matching stop flag is raised so the transfer ends. It is then removed
     * from all three queues and, if wholeFile is set, from allFiles. The remote count is
     * recomputed and 197634 is sent.
     */
    public void unlistFiles(Collection<MediaItem> files, boolean wholeFile) {
        if (files == null) {
            return;
        }
        synchronized (listLock) {
            for (MediaItem file : files) {
                file.pending = false;
                if (handler.isDownloading(file)) {
                    if (file.isVideo()) {
                        handler.videoStopped = true;
                    } else {
                        handler.photoStopped = true;
                    }
                }
            }
            if (wholeFile) {
                allFiles.removeAll(files);
            }
            imageList.removeAll(files);
            videoList.removeAll(files);
            cropList.removeAll(files);
        }
        device.remoteFileNum = deviceManager.imageDao.countByChannel(DeviceRecord.getAlbumsId(device)) + deviceManager.videoDao.countByChannel(DeviceRecord.getAlbumsId(device));
        deviceManager.dispatchMessage(197634, device);
    }

    /**
     * Queues the given files (null or empty adds nothing), enables downloads, and starts a round
     * unless one is running or isNeedDownload is false. The round thread sleeps for delay ms,
     * sends 197633, runs autoDownload, and its onEnd clears downloading and sends 197634.
     */
    public void startDownloadThread(List<MediaItem> files, final long delay) {
        classifyFiles(files);
        setEnableDownload(true);

        // A type-3 video at the head of the batch stops the running video transfer, so the video
        // worker moves on to the crop item that classifyFiles has just queued alone.
        if (files != null && !files.isEmpty() && files.get(0).isVideo() && files.get(0).type==3) {
            VLog.v("DeviceDownloadMgr", "handler.isStopVideoDown = true");
            handler.videoStopped = true;
        }

        VLog.d("DeviceDownloadMgr", "startDownloadThread(final int delay):" + System.currentTimeMillis() + " isStopVideoDown:" + handler.videoStopped);
        synchronized (delayLock) {
            if (downloading || !isNeedDownload()) {
                // isNeedDownload is evaluated again just for the log, so the logged value can
                // differ from the one that caused the return.
                VLog.v("DeviceDownloadMgr", "isDownloading = " + downloading + ", isNeedDownload() = " + isNeedDownload());
                return;
            }
            downloading = true;
            VLog.i("DeviceDownloadMgr", "start download remote file after delay " + delay + " millisecond.");

            VRunnable downloadThread = new VRunnable(device.bssid + "_download_thread") {
                // Clearing downloading here lets the next startDownloadThread begin a new round;
                // overall idle is reported only when no video worker is still running.
                @Override
                protected void onEnd() {
                    downloading = false;
                    deviceManager.dispatchMessage(197634, device);
                    VLog.i("DeviceDownloadMgr", "one round download is finish.");
                    if (!videoDownloading && listener != null) {
                        listener.onDownloadIdle();
                    }
                }

                @Override
                public void vrun() {
                    TimeUtils.sleep(delay);
                    deviceManager.dispatchMessage(197633, device);
                    autoDownload();
                }
            };
            downloadThread.start();
        }
    }

    /**
     * autoDown is true only when the device has auto-download on and Wi-Fi is connected, and it
     * becomes the pending state of new or not-yet-downloaded files. A file with a stored record
     * marked downloaded or skipDownload is neither added to allFiles nor queued. The round delay
     * is 0 when autoDownLastPhoto is set and 5000 ms otherwise.
     */
    public void updateFiles(List<MediaItem> files, final boolean clearPendingOnly, boolean autoDownLastPhoto) {
        VLog.v("DeviceDownloadMgr", "updateFiles mDev.isAutoDown = " + device.autoDown);
        boolean autoDown = false;
        if (device.autoDown && AppServices.getInstance().phoneManager.statManager.wifiHandler.isWifiConnected()) {
            autoDown = true;
        }
        // startDownloadThread takes delayLock while this block holds listLock, so any code that
        // needs both locks must take listLock first.
        synchronized (listLock) {
            // A file that is already known only has its attachVideoUrl copied to the stored record
            // when the two differ; its pending state and queue place stay as they are.
            for (MediaItem item : files) {
                if (allFiles.contains(item)) {
                    if (!item.isVideo() && !StringUtils.isEmpty(((ImageItem) item).attachVideoUrl)) {
                        ImageItem photo = deviceManager.imageDao.queryByName(item.name, false);
                        if (photo != null && !((ImageItem) item).attachVideoUrl.equals(photo.attachVideoUrl)) {
                            photo.attachVideoUrl = ((ImageItem) item).attachVideoUrl;
                            deviceManager.imageDao.update(photo);
                        }
                    }
                    continue;
                }
                if (item.isVideo()) {
                    VideoItem video = (VideoItem) item;
                    MediaItem sameVideo = deviceManager.videoDao.queryByName(item.name, false);
                    // A new video gets a stored record and is added to allFiles here, because the
                    // continue skips the add at the end of the loop.
                    if (sameVideo == null) {
                        deviceManager.videoDao.insert(video);
                        video.pending = autoDown;
                        allFiles.add(video);
                        continue;
                    } else if(sameVideo.downloaded || sameVideo.skipDownload){
                        continue;
                    }
                    item.pending = autoDown;
                } else {
                    ImageItem photo = (ImageItem) item;
                    ImageItem updatePhoto = deviceManager.imageDao.queryByName(item.name, false);
                    if (updatePhoto == null) {
                        deviceManager.imageDao.insert(photo);
                        photo.pending = autoDown;
                        allFiles.add(photo);
                        continue;
                    }
                    // An image that already has a record gets its attachVideoUrl copied over when
                    // the URL is set and differs, even if the record is already downloaded.
                    if (!StringUtils.isEmpty(photo.attachVideoUrl) && !photo.attachVideoUrl.equals(updatePhoto.attachVideoUrl)) {
                        updatePhoto.attachVideoUrl = photo.attachVideoUrl;
                        deviceManager.imageDao.update(updatePhoto);
                    }
                    if (updatePhoto.downloaded || updatePhoto.skipDownload) {
                        continue;
                    }
                    item.pending = autoDown;
                }
                allFiles.add(item);
            }

            // For Custom_NE, every known image is queued and marked pending regardless of autoDown
            // or the paused set, and a round is started. If that start succeeds, the later start
            // in this block returns early because downloading is already true.
            if (AppConfig.productType == AppConfig.ProductType.Custom_NE) {
                for (MediaItem item : allFiles) {
                    if (!item.isVideo()) {
                        item.pending = true;
                        imageList.remove(item);
                        imageList.add(item);
                    }
                }
                Collections.sort(imageList);
                startDownloadThread(null, autoDownLastPhoto ? 0 : 5000L);
            } else {
                for (MediaItem item : allFiles) {
                    // A paused file is forced non-pending before the check, so it is not queued.
                    if (pausedFiles.contains(item)) {
                        item.pending = false;
                    }
                    if (item.pending) {
                        if (item.isVideo()) {
                            // Removing before adding keeps one copy in the queue; the sort below
                            // restores order.
                            videoList.remove(item);
                            videoList.add(item);
                        } else {
                            imageList.remove(item);
                            imageList.add(item);
                        }
                    }
                }
                Collections.sort(videoList);
                Collections.sort(imageList);
            }
            // Thumbnails are queued for every known file, not only for the new ones.
            handler.queueThumbnails(allFiles);
            if (videoLocked) {
                VLog.v("DeviceDownloadMgr", " don't download when isLockVideoDowning");
            } else {
                startDownloadThread(null, !autoDownLastPhoto ? 5000L : 0L);
            }
        }
        // Done after releasing listLock: refreshes the image task, sends 197893, recomputes the
        // remote count, sends 197892, and queues the incoming files for refresh.
        deviceManager.imageTask.refresh();
        deviceManager.dispatchMessage(197893, null);
        device.remoteFileNum = deviceManager.imageDao.countByChannel(DeviceRecord.getAlbumsId(device)) + deviceManager.videoDao.countByChannel(DeviceRecord.getAlbumsId(device));
        deviceManager.dispatchMessage(197892, device);
        deviceManager.queueForRefresh(files);
    }

    /**
     * Sets videoLocked so that later updateFiles calls do not start rounds. It reports the idle
     * states at once to the new listener, then empties the queues and raises the stop flags.
     */
    public void setListener(DownloadStateListener listener) {
        videoLocked = true;
        this.listener = listener;
        if (!downloading && !videoDownloading && listener != null) {
            listener.onDownloadIdle();
        }
        if (!videoDownloading && this.listener != null) {
            this.listener.onVideoIdle();
        }
        if (!imageDownloading && this.listener != null) {
            this.listener.onImageIdle();
        }

        stopDownload();
    }

    @Override
    public void onTaskUpdate(VNetworkInfo di) {

    }

    /**
     * The progressing argument is not read. It clears videoLocked, disables downloads, clears
     * thumbPending and empties pausedFiles, so files paused earlier are queued again on the next
     * updateFiles or restartDownload.
     */
    @Override
    public void onStateChanged(boolean progressing) {
        videoLocked = false;
        setEnableDownload(false);
        handler.thumbPending = false;
        pausedFiles.clear();
    }

    /**
     * Does nothing for null. Only the paused set changes; queues already built are left alone
     * until the next updateFiles or restartDownload.
     */
    public void setFilesPaused(boolean setPause, List<MediaItem> files) {
        if (files == null)
            return;

        for (MediaItem file : files) {
            if (setPause && !pausedFiles.contains(file)) {
                pausedFiles.add(file);
            } else if (!setPause && pausedFiles.contains(file)) {
                pausedFiles.remove(file);
            }
        }
    }

    /**
     * Removes the listener registrations made in the constructor, drops the state listener, and
     * stops downloads. Queued files and allFiles are emptied only as far as stopDownload does,
     * which leaves allFiles untouched.
     */
    public void release(){
        AppServices.getInstance().phoneManager.statManager.removeListener(this);
        AppServices.getInstance().deviceManager.unregister(this);
        AppServices.getInstance().configManager.unregister(this);
        clearListener();
        stopDownload();
    }

    /**
     * wholeFile false keeps the files in allFiles, so restartDownload will queue them again.
     */
    public void removeFiles(List<MediaItem> deletedFiles) {
        unlistFiles(deletedFiles, false);
    }

    public void setEnableDownload(boolean enableDownload) {
        this.enableDownload = enableDownload;
    }

    /**
     * Checks only the three queues, so a known file that is not pending returns false.
     */
    public boolean containsFile(MediaItem newFile) {
        if (newFile == null) {
            return false;
        }
        synchronized (listLock) {
            return cropList.contains(newFile) ||imageList.contains(newFile) || videoList.contains(newFile);
        }
    }

    /**
     * Unlists the files, raises the stop flag for any one being transferred, and deletes stored
     * records except for type-0 items. Files that pass isDownloadable are then deleted on the
     * device without a second record deletion. unlistFiles takes listLock again inside this block,
     * which works because Java monitors are reentrant.
     */
    public void deleteFilesAndRecord(List<MediaItem> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        List<MediaItem> deletedFiles = new ArrayList<MediaItem>();
        synchronized (listLock) {
            unlistFiles(files, true);
            for (MediaItem file : files) {
                if (isDownloadable(file)) {
                    deletedFiles.add(file);
                }

                if (file.isVideo()) {
                    if (handler.isDownloading(file)) {
                        handler.videoStopped = true;
                    }
                    if(file.type!=0)
                        deviceManager.videoDao.deleteByName(file.name);
                } else {
                    if (handler.isDownloading(file)) {
                        handler.photoStopped = true;
                    }
                    if(file.type!=0)
                        deviceManager.imageDao.deleteByName(file.name);
                }
            }
        }
        deleteFiles(deletedFiles, false);
    }

    /**
     * Below three retries the file stays at the head of its queue, so the worker tries it again.
     * For example, retryCount 2 keeps it queued, and 3 unlists it. It stays in allFiles, so
     * restartDownload resets its count to 0 and queues it again.
     */
    public void onDownloadFailed(MediaItem lastFile) {
        if (lastFile.retryCount >= 3) {
            lastFile.pending = false;
            ArrayList<MediaItem> failedFiles = new ArrayList<MediaItem>();
            failedFiles.add(lastFile);
            unlistFiles(failedFiles, false);
        }
    }

    /**
     * Unlists the file completely. It is then deleted on the device when it passes isDownloadable,
     * remote files are not to be kept, and its address is empty or does not start with "http".
     */
    public void onDownloadSuccess(MediaItem lastFile) {
        lastFile.pending = false;
        ArrayList<MediaItem> downloadedFiles = new ArrayList<MediaItem>();
        downloadedFiles.add(lastFile);
        unlistFiles(downloadedFiles, true);
        if (isDownloadable(lastFile) && !AppConfig.isKeepRemoteFile()) {
            if (StringUtils.isEmpty(lastFile.remoteAddr) || !lastFile.remoteAddr.startsWith("http")) {
                deleteFiles(downloadedFiles, false);
            }
        }

        // When a video finishes and both video queues are empty, super download is switched off,
        // except for the two model names listed here.
        if (lastFile.isVideo() && videoList.isEmpty() && cropList.isEmpty() && !"DDPai miniONE".equals(DeviceSupport.getModelName(device))
                && !"DDPai mix3".equals(DeviceSupport.getModelName(device))) {
            VLog.v("DeviceDownloadMgr", "onDownOk video down finish, setSuperDownloadEnable false.");
            AppServices.getInstance().deviceManager.setSuperDownload(device, false);
        }

        AppServices.getInstance().phoneManager.statManager.wifiHandler.isWifiConnected();
    }

    /**
     * Drops the listener and videoLocked, calls queueThumbnails with null, and then rebuilds the
     * queues and starts a round at once.
     */
    public void stop() {
        clearListener();
        videoLocked = false;
        handler.queueThumbnails(null);

        restartDownload();
    }

    /**
     * Iterates a copy of allFiles, so unlistFiles can remove files from the set itself. It then
     * disables downloads and lowers the stop flags, so the next round's transfers are not stopped
     * at once. Lock order here is listLock, then pendingThumbUrls.
     */
    public void reset() {
        synchronized (listLock) {
            unlistFiles(new ArrayList<MediaItem>(allFiles), true);
            setEnableDownload(false);
            handler.thumbPending = false;
            handler.photoStopped = false;
            handler.videoStopped = false;
            synchronized (handler.pendingThumbUrls) {
                handler.pendingThumbUrls.clear();
            }
        }
    }

    /**
     * Marks every queued item non-pending before emptying the queues; allFiles is left as it is,
     * so restartDownload can queue the items again.
     */
    public void clearPending() {
        synchronized (listLock) {
            Iterator<MediaItem> iterator = cropList.iterator();
            while (iterator.hasNext()) {
                MediaItem item = iterator.next();
                item.pending = false;
            }
            iterator = videoList.iterator();
            while (iterator.hasNext()) {
                MediaItem item = iterator.next();
                item.pending = false;
            }
            iterator = imageList.iterator();
            while (iterator.hasNext()) {
                MediaItem item = iterator.next();
                item.pending = false;
            }
            cropList.clear();
            videoList.clear();
            imageList.clear();
        }
    }

    /**
     * Rebuilds the queues from allFiles, skipping paused files and giving every other file pending
     * status and zero retries; type-3 videos go to cropList. The empty list passed on means
     * classifyFiles adds nothing, and the round starts with no delay.
     */
    public void restartDownload() {
        synchronized (listLock) {
            videoList.clear();
            cropList.clear();
            imageList.clear();
            for (MediaItem item : allFiles) {
                if (pausedFiles.contains(item)) {
                    item.pending = false;
                } else {
                    item.pending = true;
                    item.retryCount = 0;
                    if (item.isVideo()) {
                        if (item.type==3){
                            cropList.add(item);
                        }else {
                            videoList.add(item);
                        }
                    } else {
                        imageList.add(item);
                    }
                }
            }
            Collections.sort(videoList);
            Collections.sort(imageList);
            Collections.sort(cropList);
        }
        startDownloadThread(new ArrayList<MediaItem>(), 0);
    }

    public void stopDownload() {
        // The stop flags end transfers already running. The workers then exit because
        // isNeedDownload sees empty queues.
        clearPending();
        // With needDownCloud false, this alone makes isNeedDownload false for the round and the
        // workers. With it true, the loops stop only because the queues are empty.
        setEnableDownload(false);
        handler.photoStopped = true;
        handler.videoStopped = true;
    }

}
