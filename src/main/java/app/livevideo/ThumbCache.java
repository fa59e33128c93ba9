/*
 * Keeps a device's time-sorted in-memory list of thumbnail images, the folders on disk that hold
 * them, and the listeners told of each change. startDownloadThumbTask starts MiniThumbTask or
 * ThumbDownloadTask; these tasks ask this class which package or file to fetch next and call
 * reloadThumbs to append new images. rebuildThumbs instead reloads the whole list for a set of
 * playback records and then prunes stale folders. The list is guarded by lock, and every change
 * goes through notifyListeners, which sorts it by time before handing it on. Folder names are
 * fixed-width 14-digit UTC timestamps from timeToFileName, so string order matches time order.
 */
package app.livevideo;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import app.core.AppServices;
import app.device.Device;
import app.media.MediaItem;
import app.playback.DevFileInfo;
import app.playback.PlaybackFileInfo;
import app.sport.SportFileUtils;
import app.status.StorageManager;

public class ThumbCache {
    /**
     * Concatenations such as cacheDir + name rely on the trailing "/" that prepareThumbFolder
     * adds; this initial value has none.
     */
    public String cacheDir             = StorageManager.rootDir + "temp";
    /**
     * Image entries sorted by time in milliseconds. They are read and changed under lock, and
     * listeners receive this list itself.
     */
    public List<ThumbInfo> thumbs      = new LinkedList<>();
    private ArrayList<ThumbListener> listeners = new ArrayList<>();
    /**
     * Guards thumbs. When locks nest, lock is taken before the listeners monitor, and
     * removeThumbsInRecord takes this instance before lock.
     */
    public Object    lock              = new Object();
    /**
     * While true, removeThumbsInRecord calls without direct are queued in pendingRecords instead
     * of applied; rebuildThumbs resets it to false.
     */
    public boolean   paused            = false;

    private final static String[] NOMEDIA_NAMES = new String[]{".nomedia"};

    private List<PlaybackFileInfo> pendingRecords = new LinkedList<>();
    /**
     * Set by startDownloadThumbTask and cleared by the download tasks at the end of their loop;
     * while it is true, further start requests are ignored.
     */
    boolean downloading = false;
    /**
     * Starts true, and only startDownloadThumbTask clears it. The tasks poll it between downloads,
     * and the transport polls it through the listener's isCancelled.
     */
    boolean cancelled = true;
    /**
     * Time in seconds that findPackageByTime searches around. Long.MAX_VALUE means no limit, and
     * the search then starts from the last record.
     */
    private long limitTime = Long.MAX_VALUE;

    /**
     * 按文件时间排序的比较器
     */
    private Comparator<ThumbInfo> timeComparator = new Comparator<ThumbInfo>() {
        // Ascending order by time; notifyListeners sorts with it.
        @Override
        public int compare(ThumbInfo l, ThumbInfo r) {
            if (l.time > r.time) {
                return 1;
            }
            if (l.time < r.time) {
                return -1;
            }
            return 0;
        }
    };


    /**
     * Returns the next tar package to download for dev, or null when every candidate folder exists
     * or is blacklisted. It first tries the record that contains limitTime, or the last record. It
     * then spreads outward one record at a time in both directions, checking earlier records from
     * their end time and later ones from their start time, and stops at the first step where
     * either side gives a name. Any exception is logged and gives null.
     */
    String findPackageByTime(Device dev, long limitTime, Set<String> blacklist) {
        List<PlaybackFileInfo> list = AppServices.getInstance().liveVideoService.getPlaybackList(dev);
        if (list == null || list.isEmpty()) {
            return null;
        }

        try {
            int size = list.size();

            int index = size - 1;
            // With no limit, or when no record contains limitTime, rec ends as the last record and
            // index stays at size - 1.
            PlaybackFileInfo rec = list.get(size - 1);

            if (limitTime != Long.MAX_VALUE) {
                index = size - 1;
                for (int i = 0; i < size; i++) {
                    rec = list.get(i);

                    if (limitTime >= rec.startTime && limitTime <= rec.endTime) {
                        index = i;
                        break;
                    }
                }
            }

            // 尝试当前片段
            String filename = findPackageInRecord(dev, rec, limitTime, blacklist);
            if (filename != null) {
                return filename;
            }

            String prevName = null, nextName = null;

            int step = 0;
            while (true) {
                // At step 0 both sides point at index itself. For example, with index 2 and size
                // 4, step 1 checks records 1 and 3, step 2 checks only 0, and step 3 breaks.
                int prevIndex = index - step;
                if (prevIndex > -1 || (index + step) < size) {
                    // 前一个片段
                    if (prevIndex > -1) {
                        PlaybackFileInfo prevRec = list.get(prevIndex);
                        prevName = findPackageInRecord(dev, prevRec, prevRec.endTime, blacklist);
                    }

                    // 后一个片段
                    if (index + step < size) {
                        PlaybackFileInfo nextRec = list.get(index + step);
                        nextName = findPackageInRecord(dev, nextRec, nextRec.startTime, blacklist);
                    }

                    if (prevName != null || nextName != null) {
                        break;
                    }

                } else {
                    break;
                }

                step++;
            }

            if (prevName == null) {
                return nextName;
            }

            if (nextName == null) {
                return prevName;
            }

            // 同时命中，取距limitTime最近的
            String target = timeToFileName(limitTime);
            // When both sides found a name, String.compareTo measures each against the name for
            // limitTime by the first character where they differ; on a tie prevName is returned.
            if (target.compareTo(prevName) > nextName.compareTo(target)) {
                return nextName;
            } else {
                return prevName;
            }

        } catch (Exception e) {
            VLog.e("PlaybackMgr", "getNoDownThumbPackeNameByPlayTime()", e);
        }

        return null;
    }

    /**
     * For an unknown device, "NAME.tar" becomes whatever FileUtils.getFileNameNoEx gives with
     * "_A.tar" appended. A null device, other devices and empty names keep fileName unchanged.
     */
    private String toArchiveName(Device dev, String fileName) {
        if(dev==null || !dev.isUnknownDevice() || StringUtils.isEmpty(fileName)){
            return  fileName;
        }
        String fileNameNoEx = FileUtils.getFileNameNoEx(fileName);
        if(StringUtils.isEmpty(fileNameNoEx))
            return  fileName;
        String filename = fileNameNoEx + "_A.tar";
        VLog.v("PlaybackMgr", "fileName:" + fileName +"--->"+ filename);
        return filename;
    }

    /**
     * Returns the archive name for the first missing, non-blacklisted thumbnail folder in rec, or
     * null. Existence is checked on cacheDir plus the timestamp folder name. The archive name is
     * that folder name plus ".tar", passed through toArchiveName, and the blacklist is matched
     * against that final name.
     */
    private String findPackageInRecord(Device dev, PlaybackFileInfo rec, long time, Set<String> blacklist) {
        List<Long> times = rec.splitTimeList;

        // 分段文件，按从近到远的顺序查找缺失的缩略图
        if (times != null && !times.isEmpty()) {
            int maxIndex = times.size() - 1;
            int targetIndex = maxIndex;

            // targetIndex is the first split time later than time, or the last index if there is
            // none. For example, splits 100, 200, 300 and time 150 give index 1; step 0 then
            // checks index 1, and step 1 checks 0 and 2.
            for (int i = 0, size = times.size(); i < size; i++) {
                long tmp = times.get(i);
                if (time < tmp) {
                    targetIndex = i;
                    break;
                }
            }

            int step = 0;
            while (true) {
                int prevIndex = targetIndex - step;

                if (prevIndex > -1 || (targetIndex + step) <= maxIndex) {
                    // 前一个片段
                    if (prevIndex > -1) {
                        String timeString = timeToFileName(times.get(prevIndex));
                        String filepath = cacheDir + timeString;

                        File file = new File(filepath);
                        if (!file.exists()) {
                            String filename =  toArchiveName( dev,  file.getName()+".tar");

                            if (!blacklist.contains(filename)) {
                                return filename;
                            }
                        }
                    }

                    // 后一个片段
                    if (targetIndex + step <= maxIndex) {

                        String timeString = timeToFileName(times.get(targetIndex + step));


                        String filepath = cacheDir + timeString;


                        File file = new File(filepath);
                        if (!file.exists()) {
                            String filename =  toArchiveName( dev,  file.getName()+".tar");
                            if (!blacklist.contains(filename)) {
                                return filename;
                            }
                        }
                    }
                } else {
                    break;
                }

                step++;
            }
        }

        // 检查片段起始时间对应的缩略图包
        String filepath = cacheDir + timeToFileName(rec.startTime);
        // Reached when no split folder qualified, or when the record has no split list.
        File file = new File(filepath);
        if (!file.exists()) {
            String filename =  toArchiveName( dev,  file.getName()+".tar");

            if (!blacklist.contains(filename)) {
                return filename;
            }
        }

        return null;
    }

    /**
     * Returns the next single file to fetch relative to before, or null. "fist" gives the last
     * entry of the device file list. Otherwise the list is scanned from the end for entries named
     * before, ignoring case. From each match it searches toward index 0 first, then toward the
     * end, for a file that passes four checks: its image is missing, its path stays under
     * StorageManager.rootDir, it has failed fewer than three times, and its start and end times
     * differ.
     */
    String findAdjacentPackage(String before, Device device, HashMap<String, Integer> failCounts) {
        if (StringUtils.isEmpty(before)) {
            return null;
        }

        // 取出设备文件列表
        List<DevFileInfo> files = AppServices.getInstance().liveVideoService.getDevVideoFiles(device);

        // 取最后一条作为返回值
        if ("fist".equals(before)) {
            // With an empty list this falls through; the loop then finds nothing and null is
            // returned.
            if (files.size() > 0) {
                return files.get(files.size() - 1).name;
            }
        }

        for (int i = files.size() - 1; i >= 0; i--) {
            int selIndex = -1;

            if (files.get(i) != null && files.get(i).name.equalsIgnoreCase(before)) {
                selIndex = i;
            }

            if (selIndex != -1) {
                for (int j = selIndex - 1; j >= 0; j--) {
                    String filename = files.get(j).name;
                    // createFolder is false, so probing candidates creates no directories.
                    String filepath = getThumbFilePath( device, filename, false);
                    // Candidates whose resolved image path leaves rootDir, for instance through
                    // ".." segments in a name, are skipped.
                    if (!isInsideDir(StorageManager.rootDir, filepath)) {
                        continue;
                    }

                    File file = new File(filepath);
                    if (!file.exists() && (!failCounts.containsKey(filename) || failCounts.get(filename)<3) && files.get(j).startTime != files.get(j).endTime) {
                        return filename;
                    }
                }

                for (int j = selIndex + 1; j < files.size(); j++) {
                    String filename = files.get(j).name;
                    String filepath = getThumbFilePath(device, filename, false);
                    if (!isInsideDir(StorageManager.rootDir, filepath)) {
                        continue;
                    }

                    File file = new File(filepath);
                    if (!file.exists() && (!failCounts.containsKey(filename) || failCounts.get(filename)<3) && files.get(j).startTime != files.get(j).endTime) {
                        return filename;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Compares canonical paths and appends a separator to base first, so a sibling such as
     * /data/app2 does not count as inside /data/app. A path that cannot be resolved counts as
     * outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void startMiniThumbTask(Device dev){
        VLog.v("PlaybackMgr", "downOneThumbTast" + dev);
        // Each call starts a new task; only the downloading flag checked in startDownloadThumbTask
        // keeps this to one task per cache.
        VThreadPool.start(new MiniThumbTask(this, "download_thumb_thread:" + dev.macAddr, dev));
    }

    /**
     * Logs a bad download line by line before the caller deletes it; read errors are only printed.
     */
    void logErrorTar(String fileName) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)))) {
            String buffer = null;
            while ((buffer = reader.readLine()) != null) {
                VLog.v("PlaybackMgr", "contentErrorTar = " + buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从文件全路径获取文件对应的时间
     */
    private long parseTimeFromName(String fullpath) {
        // Parses what FileUtils.getFileNameNoEx returns as a yyyyMMddHHmmss UTC time and returns
        // epoch milliseconds. Any failure returns -1, which callers use to skip a file.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            String fullName = FileUtils.getFileNameNoEx(fullpath);

            Date date = format.parse(fullName);
            return date.getTime();
        } catch (Exception e) {
        }

        return -1;
    }


    /**
     * @param times 时间戳（秒）
     */
    public static String timeToFileName(long times) {
        // The seconds are scaled by 1000 for Date. The fixed-width UTC form makes string order
        // match time order, which deleteOldThumbFolders and findPackageByTime rely on.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return format.format(new Date(times * 1000));
    }

    public static void clearInexistentFolders(List<Device> devlist) {
        // Runs on a pool thread. The temp pass receives only .nomedia and temp as exception names.
        // The rootDir pass also receives StorageManager's own folders (rootDir is the app's root)
        // and one trimmed bssid per device, and none when devlist is null or empty.
        VThreadPool.start(new VRunnable("clear_inexistent_device_folder") {
            public void vrun() {
                List<String> trims = new ArrayList<String>();
                trims.add(".nomedia");
                trims.add("temp");

                // This pass runs before the longer list is built, so inside temp only those two
                // names are passed.
                FileUtils.DeleteFolder(StorageManager.rootDir + "temp", trims.toArray(new String[trims.size()]));
                trims.addAll(Arrays.asList("cover", "owner", "log", "music", "waterdefault", "videodefault",
                        "track", "thumb", "ipsdata", "cacheRoot", "tmp"));

                if (devlist != null && !devlist.isEmpty()) {
                    for (Device d : devlist) {
                        trims.add(FileUtils.forceTrimFileName(d.bssid));
                    }
                }
                FileUtils.DeleteFolder(StorageManager.rootDir, trims.toArray(new String[trims.size()]));
            }
        });
    }

    public long getLimitTime() {
        return limitTime;
    }
    /**
     * Builds the image path folder/name.jpg from what SportFileUtils.formatTimestampFromName
     * returns. Rear files of a device with a relation and a first child go under that child's
     * bssid folder, with the name cut at the first "_A". All other files go under cacheDir. With
     * createFolder, the folder is created first.
     */
    public String getThumbFilePath(Device dev, String fileName, boolean createFolder) {
        VLog.v("PlaybackMgr", "getNewFolderFilePath" + dev.isUnknownDevice() + "fileName" + fileName);
        String folder;
        String filename = SportFileUtils.formatTimestampFromName(fileName);

        if(dev.hasRelation()&&MediaItem.isRearFile(fileName)&&dev.getFirstChild()!=null){
            filename = filename.split("_A")[0];
            folder = StorageManager.rootDir + FileUtils.forceTrimFileName(dev.getFirstChild().bssid) + "/" + filename;
        }else{
            folder =  cacheDir + filename;
        }
        if (createFolder) {
            FileUtils.createIfNoExists(folder);
        }
        return folder  + "/" + filename + ".jpg";
    }


    /**
     * 删除指定视频文件所对应的缩略图目录
     */
    public void deleteThumbFolder(long fileTime) {
        String filepath = cacheDir + timeToFileName(fileTime);
        FileUtils.DeleteFolder(filepath, NOMEDIA_NAMES);
    }


    /**
     * 删除不在新列表中的旧的缩略图文件夹
     */
    public void deleteOldThumbFolders(Device device,List<String> newList) {
        VLog.v("PlaybackMgr", "delete old thumb group begin. need exist list: " + (newList == null ? "null" : (newList.size() + "")));
        // Resets cacheDir to this device's folder before listing it.
        prepareThumbFolder(device);
        File[] directories = new File(cacheDir).listFiles();
        if (directories == null) {
            return;
        }

        // 无新文件，直接删除所有，并返回
        if (newList == null || newList.isEmpty()) {
            // With no list, every folder except .nomedia is deleted, with no names passed to keep
            // inside it.
            for (File file : directories) {
                if (file.exists() && file.isDirectory() && !".nomedia".equals(file.getName())) {
                    FileUtils.DeleteFolder(file.getAbsolutePath(), null);
                }
            }

            return;
        }

        // 有新文件，仅处理名称排在新列表最后一项之前、且不在新列表中的文件夹
        String reg = newList.get(newList.size() - 1);

        for (File file : directories) {
            String tmpTimeString = file.getName();

            if (file.exists() && file.isDirectory() && !".nomedia".equals(file.getName())) {
                // Only folder names that sort before the list's last entry are candidates; folders
                // at or after it are kept even when they are absent from the list.
                if (tmpTimeString.compareTo(reg) < 0) {
                    boolean exists = newList.contains(tmpTimeString);
                    if (!exists) {
                        FileUtils.DeleteFolder(file.getAbsolutePath(), NOMEDIA_NAMES);
                    }
                    TimeUtils.sleep(1);
                }
            }
        }
    }

    /**
     * 重新从指定的文件夹加载缩略图文件列表
     */
    public void reloadThumbs(List<String> newNameList) {
        // Appends the images of each named folder under cacheDir without clearing the list first,
        // then notifies listeners, which also re-sorts the list. Missing folders and file names
        // that do not parse are skipped.
        synchronized (lock) {
            for (String name : newNameList) {
                File directory = new File(cacheDir + name);

                if (!directory.exists() || !directory.isDirectory()) {
                    continue;
                }

                File files[] = directory.listFiles();
                if (files == null) {
                    continue;
                }

                try {
                    for (int j = 0; j < files.length; j++) {
                        long time = parseTimeFromName(files[j].getName());
                        if (-1 != time) { //此处需要过滤文件名不规范的文件
                            thumbs.add(new ThumbInfo(files[j].getCanonicalPath(), time));
                        }
                    }
                } catch (Exception e) {
                    VLog.e("PlaybackMgr", e);
                }
            }

            notifyListeners(thumbs);
        }
    }

    /**
     * 删除指定文件内关联的缩略图
     */
    public synchronized void removeThumbsInRecord(PlaybackFileInfo item, boolean direct) {
        // Synchronized on this instance and then on lock, so removals are serialised with one
        // another as well as with readers of the list.
        if (paused && !direct) {
            pendingRecords.add(item);
            return;
        }

        deleteThumbFolder(item.startTime);

        synchronized (lock) {
            Iterator<ThumbInfo> iter = thumbs.iterator();

            while (iter.hasNext()) {
                long time = iter.next().time;

                // Record times are in seconds while ThumbInfo.time is in milliseconds, hence the
                // 1000L scaling; both bounds are inclusive.
                if (time >= item.startTime * 1000L && time <= item.endTime * 1000L) {
                    iter.remove();
                }
            }

            notifyListeners(thumbs);
        }
    }

    public void unregisterListener(ThumbListener l) {
        synchronized (listeners) {
            if (listeners.contains(l)) {
                listeners.remove(l);
            }
        }
    }

    /**
     * Adds l only once and ignores null. With immediately, a pool thread waits 500 ms and then
     * notifies every registered listener with the current list.
     */
    public void registerListener(final ThumbListener l, boolean immediately) {
        if (l == null) {
            return;
        }

        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }

        if (!immediately) {
            return;
        }

        VThreadPool.start(new VRunnable("register_responese_thread") {
            @Override
            public void vrun() {
                TimeUtils.sleep(500L);
                notifyListeners(thumbs);
            }
        });
    }

    /**
     * With delFiles, cacheDir is emptied except for .nomedia before the list is cleared and
     * listeners are told.
     */
    public void clearThumbs(boolean delFiles) {
        synchronized (lock) {
            if (delFiles) {
                FileUtils.DeleteFolder(cacheDir, NOMEDIA_NAMES);
            }

            thumbs.clear();
            notifyListeners(thumbs);
        }
    }

    public void cancelDownload() {
        cancelled = true;
    }

    /**
     * Ignored for a null, disconnected or thumbnail-less device, and while a task is running.
     * cancelled is cleared before downloading is set and the task is started.
     */
    public void startDownloadThumbTask(Device dev) {
        if(dev==null||!dev.isConnected)
            return ;
        if (!dev.capacity.supportThumb)
            return ;

        // 已有下载任务时忽略
        if (downloading) {
            return;
        }

        VLog.v("PlaybackMgr", "startDownloadThumbTask" + dev);
        cancelled = false;
        downloading = true;

        // tarDownloadMode 1 ("single"), on the device or an unknown device's parent, selects per-file JPEG
        // downloads. Otherwise tar packages are fetched.
        if (dev.params.tarDownloadMode == 1) {
            startMiniThumbTask(dev);
        }else if (dev.isUnknownDevice()&&dev.getParentDev()!=null&&dev.getParentDev().params.tarDownloadMode == 1){
            startMiniThumbTask(dev);
        }else {
            VThreadPool.start(new ThumbDownloadTask(this,"download_thumb_thread:" + dev.macAddr, dev));
        }

    }



    /**
     * Clears the list and reloads it from the folders named after each record's start time and
     * split times, walking the sorted names from the last, and notifies listeners in batches.
     * Folders not in the list are pruned afterwards on another thread. paused is reset to false
     * even when loading throws.
     */
    public void rebuildThumbs(final Device device,List<PlaybackFileInfo> list) {
        prepareThumbFolder(device);
        long start = System.currentTimeMillis();
        synchronized (lock) {
            thumbs.clear();

            final List<String> newList = new ArrayList<>();
            for (PlaybackFileInfo it : list) {
                newList.add(timeToFileName(it.startTime));

                List<Long> splittimes = it.splitTimeList;
                if (splittimes != null) {
                    for (Long  each : splittimes) {
                        newList.add(timeToFileName(each.longValue()));
                    }
                }
            }

            StringUtils.sort(newList, true);

            try {
                long begin = System.currentTimeMillis();
                int index = newList.size() - 1;

                int count = 0;
                for (int i = index; i >= 0; i--) {
                    // 加入新增的缩略图
                    File dir = new File(cacheDir + newList.get(i));

                    if (!dir.exists() || !dir.isDirectory()) {
                        continue;
                    }

                    File files[] = dir.listFiles();
                    if (files != null) {
                        // 加入指定目录的缩略图文件
                        for (File file : files) {
                            if (file.isFile()) {
                                long time = parseTimeFromName(file.getName());
                                if (-1 != time) { //此处需要过滤文件名不规范的文件
                                    thumbs.add(new ThumbInfo(file.getCanonicalPath(), time));
                                }
                            }
                        }
                    }

                    // Listeners are notified after every 51 existing folders: count climbs to 50,
                    // then the 51st folder triggers the notify and resets it. Skipped folders do
                    // not count.
                    if (count >= 50) {
                        notifyListeners(thumbs);
                        count = 0;
                    } else {
                        count++;
                    }
                }

                // Sends the remainder of the last batch.
                if (count > 0) {
                    notifyListeners(thumbs);
                }

                // 异步删除无用的缩略图片段
                VThreadPool.start(new VRunnable("delete_old_thumb_folder_thread") {
                    @Override
                    public void vrun() {
                        deleteOldThumbFolders(device,newList);
                    }
                });

            } catch (Exception e) {
                VLog.e("PlaybackMgr", e);

            } finally {
                paused = false;
            }
        }

        long cost = System.currentTimeMillis() - start;
        VLog.v("PlaybackMgr", "update thumb time cost:" + cost);
    }

    // 返回距指定时间点最近的文件的索引，之后没有文件时返回Integer.MAX_VALUE
    public int indexOfTime(long time) {
        // Returns the index of the first entry at or after time, stepped back by one when the
        // previous entry is at least as close. If no entry is at or after time, including on an
        // empty list, it returns Integer.MAX_VALUE. For example, times 10, 20, 30 with time 24:
        // the first entry at or after is 30 at index 2, the distances are 6 against 4, so 1 is
        // returned.
        int index = -1;

        ThumbInfo ti1, ti2 = null;

        synchronized (lock) {
            ti1 = null;

            for (ThumbInfo ti : thumbs) {
                index++;

                if (time <= ti.time) {
                    ti1 = ti;
                    break;
                }

                ti2 = ti;
            }
        }

        // index是大于指定时间点的文件
        if (ti1 == null) {// 大于指定点的文件不存在
            index = Integer.MAX_VALUE;

        } else if (ti2 != null) {  // 指定点同时有前后两段
            long diff1, diff2;
            diff1 = Math.abs(ti1.time - time);
            diff2 = Math.abs(ti2.time - time);

            if (diff1 >= diff2) {
                index -= 1;
            }
        }

        return index;
    }

    public void prepareThumbFolder(Device device) {
        // bssid passes through FileUtils.forceTrimFileName before becoming a folder name under
        // rootDir; the trailing "/" lets later concatenations form child paths.
        cacheDir = StorageManager.rootDir + FileUtils.forceTrimFileName(device.bssid) + "/";
        FileUtils.createIfNoExists(cacheDir);
    }

    /**
     * Sorts the given list in place by time, then calls each listener on the caller's thread while
     * holding both lock and the listeners monitor.
     */
    public void notifyListeners(List<ThumbInfo> thumbs) {
        synchronized (lock) {
            Collections.sort(thumbs, timeComparator);
            VLog.v("PlaybackMgr", "notify updateThumb ,size:" + thumbs.size() );
            synchronized (listeners) {
                for (ThumbListener listener : listeners) {
                    listener.onThumbsChanged(thumbs);
                }
            }
        }
    }

    public static interface ThumbListener {

        void onThumbsChanged(List<ThumbInfo> thumbs);
    }

    /**
     * Returns the path of the entry nearest viewTime, preferring the earlier one when the
     * distances are equal, or null on an empty list. For example, times 10 and 20 with viewTime 15
     * are both 5 away, so the path at 10 is returned.
     */
    public String findThumbPathByTime(long viewTime) {
        ThumbInfo tdLeft = null;
        ThumbInfo tdRight = null;

        synchronized (lock) {
            if (thumbs == null || thumbs.isEmpty()) {
                return null;
            }

            tdLeft = null;

            for (ThumbInfo tmp : thumbs) {
                if (viewTime <= tmp.time) {
                    tdRight = tmp;
                    break;
                }

                tdLeft = tmp;
            }
        }

        if (tdRight == null) {// 大于指定点的文件不存在
            return tdLeft.fullPath;

        } else if (tdLeft == null) {  // 指定点之前没有文件
            return tdRight.fullPath;

        } else {
            long diff1, diff2;
            diff1 = Math.abs(tdRight.time - viewTime);
            diff2 = Math.abs(tdLeft.time - viewTime);

            if (diff1 >= diff2) {
                return tdLeft.fullPath;

            } else {
                return tdRight.fullPath;

            }
        }
    }


    /**
     * One image on disk. time is in epoch milliseconds parsed from its file name, and live is only
     * read by toString here.
     */
    public static class ThumbInfo {
        public String fullPath;
        public long time;
        public boolean live = false;

        public ThumbInfo(String fullPath, long time) {
            this.fullPath = fullPath;
            this.time = time;
        }

        @Override
        public String toString() {
            return "ThumbInfo [fullPath=" + fullPath + ", time=" + time + ", isLive=" + live + "]";
        }
    }

    /**
     * Seconds, as findPackageByTime uses it; Long.MAX_VALUE removes the limit.
     */
    public void setLimitTime(long limitTime) {
        this.limitTime = limitTime;
    }
}
