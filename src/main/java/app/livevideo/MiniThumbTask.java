/*
 * Downloads thumbnails one JPEG at a time for a single device on a pool thread. It starts from the
 * last entry of the device file list and moves through ThumbCache.findAdjacentPackage until no
 * candidate is left, the cache's cancelled flag is set, or the device disconnects. The shared
 * DownloadListener records each good result in downloadedNames and counts failures per name in
 * failCounts. Those counts feed the next candidate search, so a name that has failed three times
 * is no longer offered. Finished names go to ThumbCache.reloadThumbs in small batches, so
 * listeners see images while the loop runs, and the downloading flag is cleared after the loop.
 */
package app.livevideo;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.config2.DeviceSupport;
import app.device.Device;
import listeners.DownloadListener;
import errors.CodeException;
import errors.MessageException;
import transport.CmdTransport;

class MiniThumbTask extends VRunnable {
    final ThumbCache thumbCache;
    final Device device;
    ArrayList<String> downloadedNames = new ArrayList<>();
    /**
     * Failure count per file name. findAdjacentPackage skips any name whose count has reached 3,
     * so a file that keeps failing is not retried forever.
     */
    HashMap<String, Integer> failCounts = new HashMap<>();
    /**
     * Name of the file being fetched. onError reads this field, so it must hold the requested name
     * while transport.download runs; it is advanced only after that call returns.
     */
    String currentName;

    MiniThumbTask(ThumbCache t,String name, Device d) {
        super(name);
        thumbCache = t;
        device = d;
    }

    @Override
    public void vrun() {
        TimeUtils.sleep(100);
        CmdTransport transport;
        try {
            thumbCache.prepareThumbFolder(device);
            transport = device.getOrCreateStream(Device.ROLE_ROOT);
        } catch (MessageException e) {
            VLog.e("PlaybackMgr", e);
            return;
        }

        DownloadListener callback = new DownloadListener() {

            @Override
            public boolean isCancelled() {
                return thumbCache.cancelled;
            }

            @Override
            public void onSuccess(String path) {
                // A file under 100 bytes is treated as a failed download, not an image: its
                // content is logged, the file is deleted and a failure is counted.
                boolean isValid = new File(path).length() >= 100;
                VLog.v("PlaybackMgr", "is Valid = " + isValid + ", file name = " + path);

                if (isValid) {
                    String name = FileUtils.getUrlFileName(path);

                    // The download counts only if a directory with the downloaded file's name
                    // exists under cacheDir; otherwise it is counted as a failure through onError.
                    File directory = new File(thumbCache.cacheDir + name);
                    if (directory.exists() && directory.isDirectory()) {
                        downloadedNames.add(name);

                        VLog.v("PlaybackMgr", "thumb  download name = " + name + downloadedNames.size() + " filePath = " + path);

                    } else {
                        // 解包或文件副本出错
                        onError(null);
                    }

                } else {
                    thumbCache.logErrorTar(path);

                    FileUtils.deleteFile(path);

                    onError(null);

                    VLog.i("PlaybackMgr", path + "  error, please check.");

                }

            }

            @Override
            public void onError(CodeException e) {
                VLog.v("PlaybackMgr", "onDownError");
                if (failCounts.containsKey(currentName)) {
                    failCounts.put(currentName, failCounts.get(currentName) + 1);

                } else {
                    failCounts.put(currentName, 1);
                }

                // 出错后暂时阻塞一会
                TimeUtils.sleep(333);
            }

            @Override
            public void onProgress(long progress) {
            }

            @Override
            public void onCancel(String param) {
            }

            @Override
            public void onStart(long size) {
            }
        };

        // 待下载的文件名
        currentName = thumbCache.findAdjacentPackage("fist", device, failCounts);
        // The first candidate comes from passing "fist", which returns the last entry of the
        // device file list. The loop ends when no candidate remains, breaks on cancel, and returns
        // at once if the device disconnects.
        while (currentName != null) {

            if (thumbCache.cancelled)
                break;

            if(!device.isConnected)
                return;

            // The device-side name is whatever FileUtils.getFileNameNoEx gives for the requested
            // name, with "_T.jpg" appended. The local target path comes from getThumbFilePath with
            // createFolder true, so its folder exists before the download.
            String downName = getThumbName(currentName);
            String savePath = thumbCache.getThumbFilePath(device, currentName, true);

            VLog.v("PlaybackMgr", " miniOne 1111 download downName:" + currentName + " savePath:" + savePath);
            if (DeviceSupport.isUnknownDevice(this.device))
                TimeUtils.sleep(100);

            transport.download(downName, new File(savePath), callback, device.isThirdDevice());

            // 获取下一个下载文件
            currentName = thumbCache.findAdjacentPackage(currentName, device, failCounts);

            // Flush to reloadThumbs after three downloads, when the search runs dry, on cancel, or
            // after only two when the cache list is still empty so the first images appear sooner.
            // Clearing afterwards keeps a name from being appended again by this task.
            if (downloadedNames.size() >= 3 || currentName == null || thumbCache.cancelled
                    || (thumbCache.thumbs.size() == 0 && downloadedNames.size() >= 2)) {
                thumbCache.reloadThumbs(downloadedNames);

                downloadedNames.clear();
            }
        }

        // 下载结束，取消标记
        thumbCache.downloading = false;
    }

    private String getThumbName(String currentName) {
        StringBuilder after = new StringBuilder();
        after.append(FileUtils.getFileNameNoEx(currentName));
        after.append("_T");
        after.append(".jpg");
        String filename = after.toString();

        return filename;
    }

}
