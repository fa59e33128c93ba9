/*
 * Downloads thumbnail tar packages for one device on a pool thread and unpacks each into
 * ThumbCache.cacheDir. Candidates come from ThumbCache.findPackageByTime around the cache's limit
 * time. Names that failed three times are passed in as a blacklist, rebuilt from failCounts before
 * each search. Unpacked folder names collect in downloadedNames and are loaded into the image list
 * in batches. The cache's downloading flag is cleared both on setup failure and after the loop.
 */
package app.livevideo;

import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.device.Device;
import listeners.DownloadListener;
import errors.CodeException;
import errors.MessageException;
import transport.CmdTransport;

class ThumbDownloadTask extends VRunnable {
    final ThumbCache thumbCache;
    final Device device;
    ArrayList<String> downloadedNames = new ArrayList<>();
    HashMap<String, Integer> failCounts = new HashMap<>();
    String currentName;

    ThumbDownloadTask(ThumbCache t,String name, Device d) {
        super(name);
        thumbCache = t;
        device = d;
    }

    /**
     * Built fresh from failCounts and holds only names with three or more failures; a name with
     * count 2 is still offered again.
     */
    private Set<String> getBlacklist() {
        Set<String> filter = new HashSet<>();
        for(Map.Entry<String, Integer> entry: failCounts.entrySet()){
            if(entry.getValue()>=3)
                filter.add(entry.getKey());
        }
        return filter;
    }

    @Override
    public void vrun() {
        TimeUtils.sleep(100);

        CmdTransport transport;

        DownloadListener callback = new DownloadListener() {

            @Override
            public boolean isCancelled() {
                return thumbCache.cancelled;
            }

            @Override
            public void onSuccess(String path) {
                // Files under 100 bytes are not unpacked and count as failures; otherwise success
                // depends on CommonUtil.unTar into cacheDir.
                boolean ret = new File(path).length() < 100 ? false : CommonUtil.unTar(path, thumbCache.cacheDir, true);

                if (ret) {
                    // Removing "_A" matches the suffix toArchiveName adds for unknown devices, so
                    // both archive forms are checked against the same folder under cacheDir.
                    String name = FileUtils.getUrlFileName(path).replace("_A", "");

                    File directory = new File(thumbCache.cacheDir + name);
                    if (directory.exists() && directory.isDirectory()) {
                        downloadedNames.add(name);
                    } else {
                        // 解包或文件副本出错
                        onError(null);
                    }

                    VLog.v("PlaybackMgr", "thumb tar download  untar ok:"+path+"==="+downloadedNames.size());

                } else {
                    thumbCache.logErrorTar(path);

                    FileUtils.deleteFile(path);

                    onError(null);

                    VLog.i("PlaybackMgr", path + " untar error, please check.");
                }


            }

            @Override
            public void onError(CodeException e) {
                // currentName is advanced only after transport.download returns, so a failure
                // counts against the package that was requested.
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


        try {
            thumbCache.prepareThumbFolder(device);
            transport = device.getOrCreateStream(Device.ROLE_ROOT);
        } catch (MessageException e) {
            VLog.e("PlaybackMgr", e);
            thumbCache.downloading = false;
            return;
        }

        // 待下载的文件名
        currentName = thumbCache.findPackageByTime(device, thumbCache.getLimitTime(), getBlacklist());
        while (currentName != null) {
            if(thumbCache.cancelled)
                break;

            // On disconnect, folders already unpacked are loaded into the list before the loop is
            // left.
            if(!device.isConnected) {
                thumbCache.reloadThumbs(downloadedNames);
                downloadedNames.clear();
                break;
            }
            transport.download(currentName, new File(thumbCache.cacheDir + currentName), callback, device.isThirdDevice());

            // 获取下一个下载文件
            currentName = thumbCache.findPackageByTime(device, thumbCache.getLimitTime(), getBlacklist());

            // Same flush rule as the per-image task, but with batches of ten.
            if (downloadedNames.size() >= 10 || currentName == null || thumbCache.cancelled
                    || (thumbCache.thumbs.size() == 0 && downloadedNames.size() >= 2)) {
                thumbCache.reloadThumbs(downloadedNames);
                downloadedNames.clear();
            }
        }


        thumbCache.downloading = false;
    }
}
