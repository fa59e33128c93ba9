/*
 * Keeps local MotionTrack rows and their track points in step with GPS track files from a camera
 * device. getOrCreateTrack finds a track by device bssid and start time, or inserts one with a
 * start and an end marker point. updateTrack copies a parsed GPS file into the device's track
 * folder and merges its statistics into the stored row. restoreNativeTracks scans that folder to
 * relink or import GPS files and deletes files it cannot use, and fillTrackStats copies statistics
 * from the stored row back onto the GpsTrack.
 */
package app.track2;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.AppServices;
import app.device.Device;
import app.nao.TrackPointDao;
import app.nao.TrackProvider;
import app.status.StorageManager;
import gps.GpsTrack;

/**
 * 根据GPS Service Path文件，生成或更新localTrack。
 */
public class TraceManager {


    /**
     * Matches GPS_, a 14-digit start time, an underscore and a 1–8 digit duration in seconds, with
     * an optional pair of number groups before .txt; restoreNativeTracks reads groups 1 and 2.
     */
    private Pattern gpsFilePattern = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt");
    private TrackProvider trackDb;
    private TrackPointDao trackPointDb;
    /**
     * Set by restoreNativeTracks to the device's folder for type 2.
     */
    private String trackDir;


    /**
     * The manager argument is not kept; the two stores are the ones the owning TrackManager also
     * holds.
     */
    public TraceManager(TrackManager manager, TrackProvider trackDb, TrackPointDao trackPointDb) {
        this.trackDb = trackDb;
        this.trackPointDb = trackPointDb;
    }

    private boolean importGpsFile(Device device, File trackFile, long startTime, long expectedEndTime, String bssid) {
        return false;
    }

    public MotionTrack getOrCreateTrack(GpsTrack gpsTrack, Device device) {
        // An existing row for the same device and start time is returned unchanged, so repeated
        // calls insert only one track.
        MotionTrack track = trackDb.findByDeviceAndTime(device.bssid, gpsTrack.startTime);

        if (track != null) {
            return track;
        }

        track = new MotionTrack();
        track.createTime = gpsTrack.startTime;
        // Duration is in milliseconds and totalTime in seconds, so 95000 ms is stored as 95.
        track.totalTime = gpsTrack.duration / 1000L;
        track.gpsDataPath = "";
        track.devBssid = device.bssid;
        trackDb.insert(track);
        //仅保留最新的20条轨迹
        trackDb.trimOldTracks(20);
        /*轨迹的开始与结束各保存一个标记点*/
        TrackPointData trackStartPoint = new TrackPointData();
        // The start marker is type 0 at startTime and the end marker type 1 at startTime +
        // duration; both are saved with the track's start time and duration.
        trackStartPoint.type = 0;
        trackStartPoint.time = gpsTrack.startTime;
        trackStartPoint.devBssid = device.bssid;
        trackPointDb.saveOrUpdate(trackStartPoint, gpsTrack.startTime, gpsTrack.duration);
        TrackPointData trackEndPoint = new TrackPointData();
        trackEndPoint.type = 1;
        trackEndPoint.time = gpsTrack.startTime + gpsTrack.duration;
        trackEndPoint.devBssid = device.bssid;
        trackPointDb.saveOrUpdate(trackEndPoint, gpsTrack.startTime, gpsTrack.duration);
        return track;
    }

    /**
     * 将解析出的轨迹数据合并到本地已有的轨迹中
     */
    public void updateTrack(MotionTrack current, GpsTrack trackFile, Device device, ArrayList<TrackPointData> trackPoints) {
        // Nothing is merged unless a row exists for this device and start time.
        MotionTrack track = trackDb.findByDeviceAndTime(device.bssid, trackFile.startTime);

        if (track == null) {
            VLog.i("TraceManager", "updateTrack() can find scuh track exist. " + trackFile);
            return;
        }

        // A null current, or one whose endPos equals the fixed position string also checked for
        // startPos below, is skipped.
        if (current == null || "0000.00000////00000.00000".equals(current.endPos)) {
            VLog.v("TraceManager", "updateTrack() current track not gpspoint need update. " + current);
            return;
        }

        //将GPS文件拷贝到轨迹目录下
        String trackPath = StorageManager.getPackageDirFor(device, 2) + trackFile.fileName;
        VLog.v("TraceManager", "updateTrack() start copy gpsData to trunk folder." + trackFile.fileName + " -> " + trackPath);
        if (!FileUtils.copyFile(trackFile.getTrackFilePath(), trackPath)) {
            VLog.e("TraceManager", "updateTrack() copy gpsData to trunk folder failed." + trackFile.fileName + " -> " + trackPath);
            fillTrackStats(device, trackFile, track);
            return;
        }

        //更新轨迹点
        for (TrackPointData pointData : trackPoints) {
            trackPointDb.saveOrUpdate(pointData, trackFile.startTime, trackFile.duration);
        }

        track.thumbUrl = null;
        // startPos is kept unless it is empty or that fixed string, while endPos always takes
        // current's value.
        if (StringUtils.isEmpty(track.startPos) || track.startPos.equals("0000.00000////00000.00000")) {
            track.startPos = current.startPos;
        }

        track.endPos = current.endPos;
        // sensorStatus can only move to 1, never back.
        if (track.sensorStatus != 1 && trackFile.sensorStatus == 1) {
            track.sensorStatus = 1;
        }
        // Peak speed and top elevation take the larger value, mileage and added elevation add up,
        // and totalTime is replaced by the file's duration in seconds.
        track.peakSpeed = Math.max(track.peakSpeed, current.peakSpeed);
        track.totalTime = trackFile.duration / 1000L;
        track.totalMileage += current.totalMileage;
        track.topElevation = Math.max(track.topElevation, current.topElevation);
        track.addElevation += current.addElevation;

        // totalElevationStr holds sum/count, and both strings must split into exactly two parts to
        // merge; for example 300.0/3 and 100.0/1 give 400.0/4 with averageElevation 100.0. A part
        // that does not parse throws NumberFormatException out of this method.
        String[] ar_track = track.totalElevationStr.split("/");
        String[] ar_current = current.totalElevationStr.split("/");

        if (ar_track.length == ar_current.length && ar_current.length == 2) {
            double t1 = Double.parseDouble(ar_track[0]);
            int t2 = Integer.parseInt(ar_track[1]);

            double c1 = Double.parseDouble(ar_current[0]);
            int c2 = Integer.parseInt(ar_current[1]);

            double total1 = t1 + c1;
            int total2 = t2 + c2;
            track.totalElevationStr = total1 + "/" + total2;
            track.averageElevation = total1 / total2;
        }

        // Speed is mileage × 3600 / seconds, cast to int; 10 over 1800 s gives 20, and zero time
        // gives 0.
        track.avgSpeed = track.totalTime > 0 ? (int) (track.totalMileage * 3600L / track.totalTime) : 0;

        // The row now points at the copied file, and the old gpsDataPath file is deleted only
        // after the update and the stats fill.
        String oldPath = track.gpsDataPath;
        track.gpsDataPath = trackPath;
        trackDb.update(track);

        fillTrackStats(device, trackFile, track);

        FileUtils.deleteFile(oldPath);
    }

    /*
     * 扫描设备的轨迹目录, 恢复本地轨迹
     */
    public void restoreNativeTracks(Device device) {

        VLog.v("TraceManager", "restoreNativeTrack " + device.bssid + " " + device.ssid);

        // The folder is created first so the directory checks below pass on a device that has no
        // folder yet.
        trackDir = StorageManager.getPackageDirFor(device, 2);
        FileUtils.createIfNoExists(trackDir);
        File trackRoot = new File(trackDir);


        if (!(trackRoot.exists() && trackRoot.isDirectory())) {
            return;
        }

        if (trackRoot.listFiles() == null) {
            return;
        }

        boolean importFlag = false;

        File[] tracks = trackRoot.listFiles();
        // A GPS file is skipped if a row already holds its absolute path; if a row of this device
        // matches by file name, that row's path is replaced; it is also skipped when a row exists
        // at the parsed start time. Zips with a classifyZipFile result of 0 or more are left for
        // the uploader, and every other file, including a GPS file whose import does not succeed,
        // is deleted.
        for (File file : tracks) {
            Matcher matcher = gpsFilePattern.matcher(file.getName());
            if (matcher.matches()) {

                //数据库已存在该轨迹
                if (trackDb.hasGpsPath(file.getAbsolutePath())) {
                    continue;
                }

                MotionTrack track = trackDb.findByGpsPath(device.bssid, file.getName());
                if (track != null) {
                    trackDb.replaceGpsPath(track.gpsDataPath, file.getAbsolutePath());
                    continue;
                }

                long createTime = MapUtils.parseCameraTimeStr(matcher.group(1), true);
                // Group 2 is seconds, multiplied by 1000 in int arithmetic, so 600 becomes 600000
                // ms.
                long totalTime = Integer.parseInt(matcher.group(2)) * 1000;

                if (trackDb.findByDeviceAndTime(device.bssid, createTime) != null) {
                    continue;
                }
                if (importGpsFile(device, file, createTime, createTime + totalTime, device.bssid)) {
                    importFlag = true;
                    continue;
                }
            }
            else if (CameraGpsUploader.classifyZipFile(file) >= 0) {
                continue;
            }
            //删除无法处理的文件
            file.delete();
        }

        // Listeners are refreshed once after the scan, and only if some file was imported.
        if (importFlag) {
            AppServices.getInstance().sportTrackManager.refreshMotionTracks();
            AppServices.getInstance().sportTrackManager.dispatchMessage(18874386, (Object) null);
        }
    }

    //将track的统计数据回填到GpsTrack
    public void fillTrackStats(Device device, GpsTrack trackSource, MotionTrack trackTarget) {
        // Without a target, the row found by bssid and start time is used; if none exists,
        // trackSource is left unchanged.
        if (trackTarget == null) {
            trackTarget = trackDb.findByDeviceAndTime(device.bssid, trackSource.startTime);
        }
        if (trackTarget == null) {
            return;
        }

        trackSource.sensorStatus = trackTarget.sensorStatus;
        trackSource.avgSpeed = trackTarget.avgSpeed;
        trackSource.peakSpeed = trackTarget.peakSpeed;
        trackSource.totalMileage = trackTarget.totalMileage;
        trackSource.containElevation = trackTarget.isElevationInvidlid();
    }
}
