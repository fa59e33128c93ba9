/*
 * Downloads GPS track files from a connected device into per-track folders and unpacks them. It
 * merges newly downloaded files into one track file per folder, thins that file when it holds too
 * many points, and publishes the result through the track manager and the service's messages and
 * stats. cleanAndDownloadTracks starts two background workers: one for the first recent track and
 * one for all the other tracks. Each worker runs downloadFiles, then processTrack, then
 * mergeNewDownloadFiles, then compressTrack, in that order. Guard flags keep at most one worker of
 * each kind running. The shared active flag lets a state change or message 263169 stop the
 * download loops between files.
 */
package app.track;

import android.content.Context;

import app.config2.DeviceSupport;
import app.core.AppServices;
import app.device.Device;
import app.device3.DataListener;
import app.device4.VNetworkInfo;
import app.service.MsgListener;
import app.track2.TrackManager;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import errors.CodeException;
import errors.MessageException;
import gps.GpsRmcInfo;
import gps.GpsTrack;
import gps.TrackFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives device messages through msgArrival and stat-entry updates through onEntryUpdate. The
 * TrackService passed to the constructor supplies the track list, folder paths and stats, and
 * dispatches results.
 */
public class TrackDownloader implements MsgListener, DataListener {
    private static final String TAG = "TrackDownMgr";
    /**
     * Assigned once in the constructor; every worker reads it for tracks, stats and message
     * dispatch.
     */
    private TrackService manager;
    public static final String LINE_SEPARATOR = System.getProperty("line.seperator", "\n");
    /**
     * Checked and set inside synchronized(this) in cleanAndDownloadTracks, and cleared in the
     * worker's onEnd, so only one task for non-live tracks runs at a time.
     */
    private volatile boolean downloadingTracks = false;
    /**
     * Same test-and-set pattern as downloadingTracks, applied to the live-track worker in
     * startCleanAndDownloadLive.
     */
    private volatile boolean downloadingLive = false;
    /**
     * Each worker sets this to true when it starts. onStateChanged and message 263169 set it to
     * false. downloadFiles and the track loop check it before each file or track, so stopping
     * happens between transfers, not during one.
     */
    private volatile boolean active = false;
    /**
     * Unlike the two flags above, this is read and set without a lock.
     */
    private boolean downloadingCurrent = false;

    /**
     * Thins the points of a track file until at most taskNum remain, then rewrites the file. Each
     * pass raises level by one and keeps the first point, every point carrying events, each point
     * MapUtils.isPointValid accepts against the last kept point at that level, and the final
     * point. Example: called with taskNum 9999, level 1 and a file tagged with 12000 points that
     * holds 12000 points. The first pass filters at level 2, and its result is passed back in as
     * initList; once a pass leaves 9999 or fewer, that list is written out.
     */
    private void compressTrack(final Device device, final GpsTrack track, List<GpsRmcInfo> initList, final int taskNum, int level){
        // Counts outside 2..9999 make the call a no-op.
        if (taskNum < 2 || taskNum > 9999) {
            return;
        }
        // Group 1 is the 14-digit time, group 2 a number, and groups 4 and 5 the optional pair.
        // Group 5, the point-count tag, decides whether thinning is needed at all.
        String fileTagRegex = "GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt";
        FileWriter writer = null;
        try {
            final Pattern pattern = Pattern.compile(fileTagRegex);
            Matcher matcher = pattern.matcher(track.fileName);
            if (!matcher.matches()) {
                VLog.v(TAG, "can not filter compres, because gps track file name no matches. " + track);
                return;
            }
            String gpsNumStr = matcher.group(5);
            // A name without the optional pair, or with a tag below taskNum, leaves the file
            // untouched and is never read.
            if (StringUtils.isEmpty(gpsNumStr) || Integer.parseInt(gpsNumStr) < taskNum) {
                VLog.v(TAG, "not need filter compres, gps line num tag condition down. " + track);
                return;
            }
            List<GpsRmcInfo> list = null;
            // initList is null only on the outer call. Recursive calls pass the already-thinned
            // list, so the file is read from disk once.
            if (initList == null) {
                File trackFile = new File(track.getTrackFilePath());
                list = MapUtils.getRoutesByFlie(device, trackFile);
            }else{
                list = initList;
            }
            if (list.size() > taskNum) {
                // Incremented before filtering, so a first call with level 1 filters at level 2.
                level++;
                List<GpsRmcInfo> tmpList = new ArrayList<>();
                GpsRmcInfo lastPoint = null;
                Iterator<GpsRmcInfo> iterator = list.iterator();
                while (iterator.hasNext()) {
                    GpsRmcInfo p = iterator.next();
                    if (lastPoint == null) {
                        lastPoint = p;
                        tmpList.add(p);
                    }else if(p.trackPoints != null || MapUtils.isPointValid(lastPoint, p, level)){
                        lastPoint = p;
                        tmpList.add(p);
                    }
                }
                GpsRmcInfo endPoint = list.get(list.size()-1);
                // Identity comparison: the final point is appended only when the filter did not
                // already keep it, so the track still ends at its last position.
                if(lastPoint != endPoint){
                    tmpList.add(endPoint);
                }
                VLog.i(TAG, "compres level:"+level+" result:" + tmpList.size() + " " + track);
                // The thinned list is fed back at the higher level. Recursion ends when a pass
                // leaves at most taskNum points or an exception is caught.
                compressTrack(device, track, tmpList, taskNum, level);
                return ;
            }else {
                track.alreadyTake = list.size();
                // Groups 1, 2 and 4 of the old name are kept, and the count tag becomes the real
                // number of kept points.
                String nextName = track.getFolderPath() + "GPS_" + matcher.group(1) + "_" + matcher.group(2) + "_" + matcher.group(4) + "_" + list.size() + ".txt";
                File oldFile = new File(track.getTrackFilePath());
                // Writing goes to a .tmp file that is renamed only after a full write, so an
                // exception mid-write leaves the existing track file in place.
                File tmpFile = new File(nextName + ".tmp");
                writer = new FileWriter(tmpFile, false);
                for (GpsRmcInfo p : list) {
                    if (p.trackPoints != null) {
                        for (TrackPointData t : p.trackPoints) {
                            // Event lines precede their RMC line, the same order
                            // mergeNewDownloadFiles writes them in.
                            String evtStr = t.originalFlag+LINE_SEPARATOR;
                            writer.append(evtStr);
                        }
                    }
                    writer.append(p.getRmcSentence() + LINE_SEPARATOR);
                    if (p.getGpggaSentence() != null) {
                        writer.append(p.getGpggaSentence() + LINE_SEPARATOR);
                    }
                    if (p.sensorData != null && p.sensorData.raw != null) {
                        writer.append(p.sensorData.raw + LINE_SEPARATOR);
                    }
                }
                writer.append("$GPSENDTIME"+LINE_SEPARATOR);
                // Closed before the rename so all data is flushed. The closeSilently in finally
                // then acts on an already-closed writer.
                writer.close();
                File trackFile = new File(nextName);
                if (!tmpFile.renameTo(trackFile)) {
                    tmpFile.delete();
                    VLog.e(TAG, "compres rename failed. " + track);
                    return;
                }
                // The new name can equal the old one, so the old file is deleted only when the
                // paths differ.
                if (!oldFile.getAbsolutePath().equals(trackFile.getAbsolutePath())) {
                    oldFile.delete();
                }
                // Updated so that getTrackFilePath and later merges refer to the rewritten file.
                track.fileName = trackFile.getName();
                VLog.i(TAG, "result ok end with compres level:"+level +" size:" + list.size() +" "+track);
                return;
            }
        } catch (Exception e) {
            VLog.e(TAG, "compres level:"+level+"　" + track, e);
        }finally{
            IoUtils.closeSilently(writer);
        }
    }

    /**
     * Merges newly downloaded files into the track file. When the merge yields a track covering
     * positive time, it thins the file to 9999 points, persists the track with its events, and
     * dispatches 721153. For a recent track it also moves the stats' last point to the track's
     * current end and dispatches 721155.
     */
    private void processTrack(final GpsTrack track, final Device device){
        // Called before the merge so getFilesAfterAlready works on the track's current file state.
        track.scanFiles();
        ArrayList<TrackPointData> eventPoints = new ArrayList<>();
        MotionTrack motionTrack = mergeNewDownloadFiles(device, track, eventPoints);
        if(motionTrack == null){
            return;
        }
        // alreadyTime was just set by the merge as the end of the last new file minus the track
        // start.
        if(track.alreadyTime > 0) {
            // A null list makes compressTrack read the file the merge just renamed.
            compressTrack(device, track, null, 9999, 1);
            TrackManager.getDefault().traceManager.updateTrack(motionTrack, track, device, eventPoints);
            manager.dispatchMessage(721153, track);
            if(track.isRecent()){
                manager.getStats().updateLastPoint(track.startPoint, track.startTime+track.alreadyTime);
                // 1000L makes this a long product, 2,147,483,647,000, so it does not overflow int.
                manager.findTrackByTime(Integer.MAX_VALUE * 1000L);
                manager.dispatchMessage(721155, manager.getStats());
            }
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. Example: the folder /t/a
     * accepts /t/a/x.txt but rejects /t/a/../b/x.txt and /t/ab/x.txt, because the separator is
     * appended to the base first. The folder itself and any IOException both give false.
     */
    private static boolean isInFolder(String folderPath, File file) {
        try {
            String base = new File(folderPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Splits a path on "/" and removes the last segment of at least 14 characters whose text
     * before the first "_" is numeric, returning {remaining path with a trailing "/", that
     * number}. Example: "/data/app/tracks/12345678901234_60" gives {"/data/app/tracks/",
     * "12345678901234"}. The leading empty segment contributes the first "/".
     */
    private String[] splitTimeIndexPath(String str){
        String s[] = str.split("/");
        String[] result = new String[]{"", ""};
        int findTimeIndex = -1;
        for (int i = 0; i < s.length; i++) {
            // Short segments, including the empty ones from leading or double slashes, are always
            // kept in the path part.
            if(s[i].length() <14){
                result[0] += s[i]+"/";
                continue;
            }
            String time = s[i].split("_")[0];
            if (StringUtils.isNumeric(time)) {
                result[1] = time;
                findTimeIndex = i;
            }else{
                result[0] += s[i]+"/";
            }
        }
        VLog.v(TAG, "findTimeIndex:"+findTimeIndex);
        // Null when no numeric segment was found or the remaining path is 10 characters or fewer,
        // for example "/a/b/".
        if(findTimeIndex == -1 || result[0].length() <= 10){
            return null;
        }
        return result;
    }

    /**
     * Returns the path unchanged when the file exists. Otherwise it removes the numeric time
     * segment from the directory, looks in the remaining directory for an entry whose name
     * contains that time, and rebuilds the path as that directory plus the entry plus the original
     * file name. Every failed step falls back to the original path.
     */
    private String resolveFilePath(String filePath){
        if (FileUtils.isFileExist(filePath)) {
            return filePath;
        }
        String dirPath = FileUtils.getFileUrlNoName(filePath);
        String timeTmp = null;
        File file = new File(filePath);
        if (!file.exists()) {
            String[] findResult = splitTimeIndexPath(dirPath);
            if(findResult == null){
                return filePath;
            }
            dirPath = findResult[0];
            timeTmp = findResult[1];
            VLog.v(TAG, dirPath+" ---- "+timeTmp);
            file = new File(dirPath);
            if (file.exists() && file.isDirectory()) {
                File[] executeFiles = file.listFiles();
                boolean isFind = false;
                String pathName = "";
                // The first entry containing the time wins. pathName holds a usable value only
                // when isFind is true.
                for (int i = 0; i < executeFiles.length; i++) {
                    pathName = executeFiles[i].getName();
                    if (pathName.contains(timeTmp)) {
                        isFind = true;
                        break;
                    }
                }
                if (isFind) {
                    // findResult[0] already ends in "/", so plain concatenation yields a valid
                    // path.
                    String downSrc = findResult[0] + pathName+"/"+FileUtils.getFileName(filePath);
                    VLog.v(TAG, "isFind:"+filePath+" ---- "+downSrc);
                    return downSrc;
                }
            }else{
                VLog.v(TAG, "find folde unexists");
                return filePath;
            }
        }
        return filePath;
    }

    /**
     * The test-and-set under the lock keeps a second call from starting another live worker while
     * one runs. A null or complete liveTrack still starts the thread, which then does nothing.
     */
    private void startCleanAndDownloadLive(final GpsTrack liveTrack, final Device device){
        synchronized (TrackDownloader.this) {
            if(downloadingLive){
                return;
            }
            downloadingLive = true;
        }
        new VRunnable("do_clean_and_download_live") {
            @Override
            protected void onEnd() {
                // Clears the guard however vrun ends, so the next call can start a new live
                // download.
                downloadingLive = false;
            }
            @Override
            public void vrun() {
                // Setting active here undoes an earlier stop, so a new worker is not blocked by a
                // stop meant for a previous one.
                active = true;
                if (device.isConnected && liveTrack != null && !liveTrack.isComplete()) {
                    try {
                        downloadFiles(liveTrack, device);
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }
            }
        }.start();
    }

    /**
     * Downloads each pending file of a track into its folder, retries failures, and unpacks
     * archives as they arrive. processTrack runs only when the loop ends because no file is
     * pending. A stop, a disconnect, a transport error or a third failure on one file returns
     * without processing.
     */
    private void downloadFiles(final GpsTrack track, final Device device){
        GpsTrack.sortFiles(track.gpsTarFiles, false);
        GpsTrack.sortFiles(track.gpsFiles, false);
        GpsTrack.sortFiles(track.sensorTarFiles, false);
        GpsTrack.sortFiles(track.sensorFiles, false);

        // One listener serves every file; setCurrent before each download points its callbacks at
        // that file. The downloadOk check after download assumes the callbacks have run by the
        // time download returns.
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onError(CodeException e) {
                // This count drives the three-attempt limit in the loop below.
                currentFile.downloadCount++;
                VLog.e(TAG, currentFile.fileName+" file download error num:"+currentFile.downloadCount, e);
            }

            @Override
            public void onSuccess(String filePath) {
                // Set before the type check, so file types other than 0 and 2 count as downloaded
                // without being unpacked.
                currentFile.downloadOk = true;
                if (currentFile.type != 0 && currentFile.type != 2) {
                    return;
                }
                filePath = resolveFilePath(filePath);
                File file = new File(filePath);
                if (file.length() >= 100) {//小于100字节不正常
                    // This model, devices failing the image-quality check, and type 2 files try
                    // plain tar first and tar.gz second. Other type 0 files try tar.gz first. The
                    // fallback renames the file to the other extension and passes true as the last
                    // argument, where the first attempt passes false.
                    if (device.model.equals("DDPai Mini3_V2") || !DeviceSupport.isImageQualityModelOrBlank(device.model) || currentFile.type != 0) {
                        String newPath = FileUtils.getFileNameNoEx(filePath) + ".tar";
                        File untarFile = new File(newPath);
                        file.renameTo(untarFile);
                        if (!CommonUtil.unTar(newPath, track.getFolderPath(), false)) {
                            VLog.e(TAG, filePath + " unTar fail.");
                            String newGzPath = FileUtils.getFileNameNoEx(filePath) + ".tar.gz";
                            untarFile.renameTo(new File(newGzPath));
                            if (!CommonUtil.doUnTarGz(newGzPath, track.getFolderPath(), true)) {
                                VLog.e(TAG, filePath + " doUnTarGz fail, delete it.");
                            }
                        }
                    } else {
                        String newPath = FileUtils.getFileNameNoEx(filePath) + ".tar.gz";
                        File tarGzFile = new File(newPath);
                        file.renameTo(tarGzFile);
                        if (!CommonUtil.doUnTarGz(newPath, track.getFolderPath(), false)) {
                            VLog.e(TAG, filePath + " doUnTarGz fail");
                            String newTarPath = FileUtils.getFileNameNoEx(filePath) + ".tar";
                            tarGzFile.renameTo(new File(newTarPath));
                            if (!CommonUtil.unTar(newTarPath, track.getFolderPath(), true)) {
                                VLog.e(TAG, filePath + " unTar fail. delete it.");
                            }
                        }
                    }
                }else{
                    // Files under 100 bytes are deleted, but downloadOk is already true, so they
                    // are not downloaded again.
                    file.delete();
                    VLog.e(TAG, filePath+" file length exception.");
                }
            }
        };
        while (true) {
            // The loop ends normally when no pending file is left.
            TrackFile f = track.nextPendingFile();
            if (f == null) {
                break;
            }
            // Checked before every file, so a stop or disconnect also skips processTrack for this
            // track.
            if(!active || !device.isConnected){
                break;
            }
            File file  = new File(track.getFolderPath()+f.fileName);
            if (!isInFolder(track.getFolderPath(), file)) {
                VLog.e(TAG, "track file name outside of track folder: " + f.fileName);
                // Names that resolve outside the track folder are marked downloaded and skipped
                // instead of being written elsewhere.
                f.downloadOk = true;
                continue;
            }
            try {
                listener.setCurrent(f);
                device.getOrCreateStream(Device.ROLE_ROOT).download(f.fileName, file, listener, device.isThirdDevice());
            } catch (MessageException e) {
                VLog.v(TAG, "download file transport error:" + file.getAbsolutePath());
                // A transport error abandons the track without retry or processing.
                return;
            }
            // Failure path: the partial file is removed. After attempts 1 and 2 the loop waits 2 s
            // and asks for the next pending file. On the third error the file is marked downloaded
            // and the track is left unprocessed.
            if(!f.downloadOk){
                VLog.v(TAG, f.downloadCount + " num downlown failed. " + file.getName());
                file.delete();
                if(f.downloadCount >= 3){
                    f.downloadOk = true;
                    return;
                }
                TimeUtils.sleep(2000L);
            }
        }
        processTrack(track, device);
    }

    /**
     * 过滤掉旧的文件（不需要读取）
     */
    public MotionTrack mergeNewDownloadFiles(final Device device, final GpsTrack track, ArrayList<TrackPointData> eventPoints){
        // Merges new files by copying the existing track file to a temp file, appending each new
        // file's in-window points, and renaming the result to buildFileName. The counters continue
        // from alreadyTake and alreadyEvt, so they cover the whole track. Returns a MotionTrack
        // summary plus start and end events (types 7 and 8) added to eventPoints, or null if
        // nothing was merged or a step failed.
        ArrayList<TrackFile> needFilterFiles = track.getFilesAfterAlready();
        VLog.v(TAG, "filterNewDownloadFiles() "+track.folderName+" needFilterFiles "+needFilterFiles.size());
        if (needFilterFiles.isEmpty()) {
            return null;
        }
        boolean addFirstPoint = false;
        GpsRmcInfo firstPoint = null;
        GpsRmcInfo endPoint = null;
        GpsRmcInfo lastPoint = null;
        float peakSense=0f;
        int validPointNum = track.alreadyTake;
        int eventPointNum = track.alreadyEvt;
        double mileage = 0;
        double sumAltitude = 0;
        int altitudeNum = 0;
        double addElevation = 0;
        double maxAltitude = 0;
        boolean isFind = false;
        String oldFilePath = track.getTrackFilePath();
        // The temp name is built from the track start time, so each track has its own temp path.
        String tmpPath = track.getFolderPath() + "GPS_" + MapUtils.formatCameraTimeStr(track.startTime, false) + "_temp.txt";
        // Copying keeps earlier points ahead of the new ones. Without an old file, the append-mode
        // writer below starts an empty temp file.
        if (new File(oldFilePath).exists()) {
            boolean isCopy = FileUtils.copyFile(oldFilePath, tmpPath);
            if (!isCopy) {
                VLog.e(TAG, "filterNewDownloadFiles() cache old track failed.");
                return null;
            }
        }
        File tmpTrackFile = new File(tmpPath);
        FileWriter writer = null;
        try {
            writer = new FileWriter(tmpTrackFile, true);
            for (TrackFile file : needFilterFiles) {
                String downSrc = track.getFolderPath() + file.fileName;
                File gpsFile = new File(downSrc);
                if (!isInFolder(track.getFolderPath(), gpsFile)) {
                    continue;
                }
                List<GpsRmcInfo> routes = MapUtils.getRoutesByFlie(device, gpsFile);
                if (routes.isEmpty()) {
                    continue;
                }
                isFind = true;
                // The very first route point is written and counted even if it lies outside its
                // file's time window.
                if (addFirstPoint == false) {
                    addFirstPoint = true;
                    firstPoint = routes.get(0);
                    endPoint = firstPoint;
                    lastPoint = firstPoint;
                    validPointNum++;
                    writer.append(firstPoint.getRmcSentence()+LINE_SEPARATOR);
                    if (firstPoint.getGpggaSentence() != null) {
                        writer.append(firstPoint.getGpggaSentence()+LINE_SEPARATOR);
                    }
                    if (firstPoint.sensorData != null && firstPoint.sensorData.raw != null) {
                        writer.append(firstPoint.sensorData.raw+LINE_SEPARATOR);
                    }
                }
                for (GpsRmcInfo item : routes) {
                    // Only points inside [file.startTime, file.startTime + file.duration], both
                    // ends included, are written or counted in the stats.
                    if (item.time >= file.startTime && item.time <= (file.startTime + file.duration)) {
                        // Points with events are always written, each event is counted and
                        // collected, and the point becomes the new reference for the validity
                        // check.
                        if(item.trackPoints != null){
                            eventPoints.addAll(item.trackPoints);
                            for (TrackPointData t : item.trackPoints) {
                                eventPointNum++;
                                String evtStr = t.originalFlag+LINE_SEPARATOR;
                                writer.append(evtStr);
                            }
                            validPointNum++;
                            writer.append(item.getRmcSentence()+LINE_SEPARATOR);
                            if (item.getGpggaSentence() != null) {
                                writer.append(item.getGpggaSentence()+LINE_SEPARATOR);
                            }
                            if (item.sensorData != null && item.sensorData.raw != null) {
                                writer.append(item.sensorData.raw+LINE_SEPARATOR);
                            }
                            endPoint = item;
                        }else if(MapUtils.isPointValid(endPoint, item)){
                            validPointNum++;
                            writer.append(item.getRmcSentence()+LINE_SEPARATOR);
                            if (item.getGpggaSentence() != null) {
                                writer.append(item.getGpggaSentence()+LINE_SEPARATOR);
                            }
                            if (item.sensorData != null && item.sensorData.raw != null) {
                                writer.append(item.sensorData.raw+LINE_SEPARATOR);
                            }
                            endPoint = item;
                        }
                        // The stats cover every in-window point, including those not written.
                        // Mileage accumulates from the previous in-window point.
                        peakSense = Math.max(peakSense, item.speed);
                        mileage += MapUtils.getDistance(lastPoint, item);
                        if(track.sensorStatus != 1){
                            if (item.sensorData != null && item.sensorData.valid) {
                                // Once any valid sensor sample is seen the status stays 1; nothing
                                // here resets it.
                                track.sensorStatus = 1;
                            }
                        }
                        //海拔
                        if(item.getGpggaSentence() != null){
                            track.containElevation = true;
                            maxAltitude = Math.max(maxAltitude, item.altitude);
                            sumAltitude += item.altitude;
                            altitudeNum ++;
                            // Only rises add to the gain. Example: altitudes 10, 15, 12, 20 give 5
                            // + 8 = 13.
                            if(item.getGpggaSentence() != null
                                    && item.altitude > lastPoint.altitude){
                                addElevation+= (item.altitude - lastPoint.altitude);
                            }
                        }
                        lastPoint = item;
                    }
                }
            }
            // Appends the last in-window point, with its events, when the filter skipped it, so
            // the file ends at the track's latest position.
            if (lastPoint != null && !lastPoint.equals(endPoint)) {
                if(lastPoint.trackPoints != null){
                    for (TrackPointData t : lastPoint.trackPoints) {
                        eventPointNum++;
                        String evtStr = t.originalFlag+LINE_SEPARATOR;
                        writer.append(evtStr);
                    }
                }
                validPointNum++;
                writer.append(lastPoint.getRmcSentence()+LINE_SEPARATOR);
                if (lastPoint.getGpggaSentence() != null) {
                    writer.append(lastPoint.getGpggaSentence()+LINE_SEPARATOR);
                }
                if (lastPoint.sensorData != null && lastPoint.sensorData.raw != null) {
                    writer.append(lastPoint.sensorData.raw+LINE_SEPARATOR);
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "Write new track file falied.", e);
            IoUtils.closeSilently(writer);
            tmpTrackFile.delete();
            return null;
        } finally {
            IoUtils.closeSilently(writer);
        }
        // Speeds are read in knots. The peak is converted once here, and the stored peak never
        // decreases.
        peakSense = GpsRmcInfo.knotsToKmh(peakSense);
        track.peakSpeed = (int) Math.max(track.peakSpeed, peakSense);
        final TrackFile lastFile = needFilterFiles.get(needFilterFiles.size()-1);
        long oldAlreadyTime = track.alreadyTime;
        int oldAlreadyTake = track.alreadyTake;
        int oldAlreadyEvt = track.alreadyEvt;

        // Example: start 1,000,000, last file start 1,050,000 with duration 10,000 gives
        // alreadyTime 60,000.
        track.alreadyTime = (lastFile.startTime+lastFile.duration-track.startTime);
        track.alreadyTake = validPointNum;
        track.alreadyEvt = eventPointNum;

        // The already* fields are set before buildFileName is called and restored if the rename
        // fails, so the counters match the file on disk.
        File newFile = new File(track.getFolderPath() + track.buildFileName());
        boolean isRenameOk = tmpTrackFile.renameTo(newFile);
        if(!isRenameOk) {
            track.alreadyTime = oldAlreadyTime;
            track.alreadyTake = oldAlreadyTake;
            track.alreadyEvt = oldAlreadyEvt;
            VLog.e(TAG, "filterNewDownloadFiles rename failed. " + newFile);
            return null;
        }
        track.fileName = newFile.getName();
        new File(oldFilePath).delete();

        // Even without valid data the file was renamed and the counters advanced, but null tells
        // processTrack to skip publishing.
        if(!isFind){
            VLog.i(TAG, "filterNewDownloadFiles new download not find valid GPRMC data." + track);
            return null;
        }

        // As the names stand, endPoint keeps the first point of the earliest merge and startPoint
        // receives the latest point.
        if(track.endPoint == null){
            track.endPoint = firstPoint;
        }
        track.startPoint = lastPoint;

        MotionTrack motionTrack = new MotionTrack();
        motionTrack.createTime = track.startTime;
        motionTrack.startPos = firstPoint.formatPosition("////");
        motionTrack.endPos = lastPoint.formatPosition("////");
        motionTrack.sensorStatus = track.sensorStatus;
        motionTrack.peakSpeed = track.peakSpeed;
        // duration is divided by 1000 for totalTime. totalElevationStr stores the altitude sum and
        // sample count joined by "/".
        motionTrack.totalTime = track.duration / 1000L;
        motionTrack.totalMileage = (int)mileage;
        motionTrack.totalElevationStr = sumAltitude+"/"+altitudeNum;
        motionTrack.topElevation = maxAltitude;
        motionTrack.addElevation = addElevation;

        TrackPointData trackPointData = new TrackPointData();
        // Type 7 marks the first merged point and type 8 the last. Both are added after any events
        // collected from the files.
        trackPointData.type = 7;
        trackPointData.time = firstPoint.time;
        trackPointData.devBssid = device.bssid;
        trackPointData.latitude = firstPoint.getLatitude();
        trackPointData.longitude = firstPoint.getLongitude();
        trackPointData.speed = firstPoint.getSpeed();
        trackPointData.elevation = firstPoint.altitude;
        eventPoints.add(trackPointData);

        trackPointData = new TrackPointData();
        trackPointData.type = 8;
        trackPointData.time = lastPoint.time;
        trackPointData.devBssid = device.bssid;
        trackPointData.latitude = lastPoint.getLatitude();
        trackPointData.longitude = lastPoint.getLongitude();
        trackPointData.speed = lastPoint.getSpeed();
        trackPointData.elevation = lastPoint.altitude;
        eventPoints.add(trackPointData);

        return motionTrack;
    }

    /**
     * Builds a GpsTrack for each subfolder named as 14 digits, "_", then 1 to 8 digits; plain
     * files and other names are skipped. Example: "12345678901234_60" yields a duration of 60 *
     * 1000 = 60000. A missing or unreadable folder gives an empty list. A current.gpx refresh is
     * started first, which runs in the background.
     */
    public ArrayList<GpsTrack> listTrackDirs(Device device, String folderPath) {
        downloadCurrentGpx(device);
        File file = new File(folderPath);
        File[] tmpList =file.listFiles();
        ArrayList<GpsTrack> downloadTracks = new ArrayList<GpsTrack>();
        if (tmpList != null && tmpList.length > 0) {
            String regexTag = "([0-9]{14})_([0-9]{1,8})";
            Pattern pattern = Pattern.compile(regexTag);
            for (int i=0;i<tmpList.length;i++) {
                Matcher matcher = pattern.matcher(tmpList[i].getName());
                if (tmpList[i].isDirectory() && matcher.matches()) {
                    GpsTrack downloadTrack = new GpsTrack(folderPath);
                    downloadTrack.folderName = tmpList[i].getName();
                    downloadTrack.startTime = MapUtils.parseCameraTimeStr(matcher.group(1), true);
                    downloadTrack.duration = Integer.parseInt(matcher.group(2))*1000;
                    downloadTracks.add(downloadTrack);
                }
            }
        }
        GpsTrack.sortByStart(downloadTracks, false);
        return downloadTracks;
    }

    public void registerListener(){
        // Without this call onEntryUpdate and onStateChanged are never invoked.
        AppServices.getInstance().phoneManager.statManager.addListener(this);
    }

    @Override
    public void onEntryUpdate(Device device) {
        // Each entry update refreshes current.gpx and starts both track download workers.
        downloadCurrentGpx(device);
        cleanAndDownloadTracks(device);
    }

    @Override
    public void onTaskUpdate(VNetworkInfo networkInfo) {}

    @Override
    public void onStateChanged(boolean unused) {
        // Stops running download loops at their next check, whatever the argument.
        active = false;
    }

    /**
     * Downloads current.gpx in the background and feeds its routes and events into the stats, then
     * dispatches 721155. It does nothing when no device is connected or a refresh is already
     * running. The old file is deleted first, so a transport error leaves no stale copy behind.
     */
    public void downloadCurrentGpx(final Device device){
        if(device == null || !device.isConnected){
            return;
        }
        if(downloadingCurrent){
            return;
        }
        downloadingCurrent = true;
        new VRunnable("do_download_live_cachecurrent.gpx") {
            @Override
            protected void onEnd() {
                super.onEnd();
                downloadingCurrent = false;
            }

            @Override
            public void vrun() {
                File currentFile = new File(manager.getTrackDir()+"current.gpx");
                if(currentFile.exists()){
                    currentFile.delete();
                }
                try {
                    // No listener is passed, so progress and errors from this transfer are not
                    // reported.
                    device.getOrCreateStream(Device.ROLE_ROOT).download("current.gpx", currentFile, null, device.isThirdDevice());
                    ArrayList<TrackPointData> eventPoints = new ArrayList<>();
                    List<GpsRmcInfo> routes = MapUtils.getRoutesByFlie(device, currentFile, eventPoints);
                    manager.getStats().updateRoutes(routes, eventPoints);
                    manager.findTrackByTime(Integer.MAX_VALUE * 1000L);
                    manager.dispatchMessage(721155, manager.getStats());
                } catch (MessageException e) {
                    VLog.v(TAG, "download file transport error:" + currentFile.getAbsolutePath());
                    return;
                }
            }
        }.start();
    }

    /**
     * Splits a snapshot of the manager's tracks, taken under its lock, into the first recent track
     * and the rest. It starts the live worker, then a single worker that downloads and processes
     * each incomplete track in order. onTrackDownloadFinish runs after every downloadFiles call,
     * including one that returned early.
     */
    public void cleanAndDownloadTracks(final Device device){
        GpsTrack liveTrack = null;
        final ArrayList<GpsTrack> others = new ArrayList<GpsTrack>();
        synchronized (manager.tracks) {
            for (GpsTrack t : manager.tracks) {
                // Only the first recent track is treated as live; any later recent ones are
                // handled with the others.
                if(liveTrack == null && t.isRecent()){
                    liveTrack = t;
                    continue;
                }
                others.add(t);
            }
        }
        // The live worker starts before the guard below is checked, so it can run while a previous
        // tracks worker is still busy.
        startCleanAndDownloadLive(liveTrack, device);
        synchronized (TrackDownloader.this) {
            if(downloadingTracks){
                return;
            }
            downloadingTracks = true;
        }
        new VRunnable("do_clean_and_download_tracks") {
            @Override
            protected void onEnd() {
                downloadingTracks = false;
            }
            @Override
            public void vrun() {
                active = true;
                for (GpsTrack t : others) {
                    // 若中途都断开了，或者服务关闭
                    if (!device.isConnected || !active) {
                        break;
                    }
                    if(t.isComplete()){
                        continue;
                    }
                    try {
                        downloadFiles(t, device);
                        manager.onTrackDownloadFinish(t, device);
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }
            }
        }.start();
    }

    /**
     * Downloads the track's totalName file into its folder, parses only its event points, and
     * stores each one with the track's start and duration. Names resolving outside the folder are
     * refused. Transport errors end the call quietly; other exceptions reach the caller.
     */
    public void downloadTrackPoints(GpsTrack track, Device device){
        try {
            File tmpFile = new File(track.getFolderPath()+track.totalName);
            if (!isInFolder(track.getFolderPath(), tmpFile)) {
                VLog.e(TAG, "track file name outside of track folder: " + track.totalName);
                return;
            }
            device.getOrCreateStream(Device.ROLE_ROOT).download(track.totalName, tmpFile, null, device.isThirdDevice());
            List<TrackPointData> pointDatas = new ArrayList<>();
            // The returned route list is ignored; only the events collected into pointDatas are
            // used.
            MapUtils.getRoutesByFlie(device, tmpFile, pointDatas);
            for (TrackPointData p: pointDatas) {
                TrackManager.getDefault().trackPointStore.saveOrUpdate(p, track.startTime, track.duration);
            }
        } catch (MessageException e) {
            // transport errors are ignored
        }
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {
            case 263169:
                active = false;
                manager.resetTrackLists();
                break;
            case 263170:
            case 263171:
                manager.queryTrackFiles();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Base for the download callbacks. It keeps the file currently being transferred and makes
     * progress, start and cancel no-ops. isCancelled is always false, so a transfer in progress
     * runs to completion even after active is cleared.
     */
    abstract class DownloadListener implements listeners.DownloadListener {

        TrackFile currentFile;

        @Override
        public void onProgress(long amtRead) {

        }

        public void setCurrent(TrackFile f) {
            currentFile = f;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void onStart(long size) {

        }

        @Override
        public void onCancel(String url) {

        }
    }

    public TrackDownloader(Context context, TrackService manager) {
        this.manager = manager;
        // Registers for the three codes handled in msgArrival; the stat listener is added
        // separately by registerListener.
        AppServices.getInstance().deviceManager.register(263169, this);
        AppServices.getInstance().deviceManager.register(263170, this);
        AppServices.getInstance().deviceManager.register(263171, this);
    }
}
