/*
 * Works out which kind of motion-track data belongs to a video and builds, reads and writes the
 * local .gpx track files for it. A lookup first checks for finished .gpx files in the cache and
 * tmp directories with getLocalDataState. When none exist, it looks up the video's device record
 * and device. Mode-1 devices are checked for native SR data, which gives 7, and mode-0 devices for
 * a motion track with a GPS file, which gives 8. Generated files are named by createSportFileName
 * and end with a "$GPSENDTIME,<n>" line that getGpsEndTime reads back. Names prefixed f_sport_,
 * f_video_ or f_shrink_ mark locally made videos that are skipped.
 */
package sport;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.jni.model.input.SR_S_INPUT_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.jni.sranalysis.SRAnalysisService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.media.DeviceRecord;
import app.media.MediaItem;
import app.media.VideoItem;
import app.sport.SportFileUtils;
import app.status.StorageManager;
import app.track.GprmcUtils;
import gps.GpsRmcInfo;

public class SportHandHelper {

    private final static String TAG = "SportHandHelper";
    /**
     * Line terminator used for every line written to the .gpx files; it is "\n" unless the system
     * property is set.
     */
    public static final String lineSeparator = System.getProperty("line.seperator", "\n");

    /**
     * 是否有图片视频数据
     */
    public static int isHasPictureVideoData(Device device, String videoPath) {
        // -1 means no data; 7 means SR data was found for a mode-1 device; 8 means a motion track
        // with a GPS path was found for a mode-0 device.
        int isHasData = -1;
        // 带前缀的本地视频名不做分析
        String videoName = FileUtils.getFileName(videoPath);
        if (videoName.contains("f_sport_")
                || videoName.contains("f_video_")) {
            VLog.v(TAG, "name:" + videoName);
            return isHasData;
        }

        // Devices of any other mode, or a null device, keep -1. Unlike checkPictureVideoData, the
        // mode-0 branch here does not check that the GPS file exists on disk.
        if (device != null && DeviceSupport.getModeForModel(device.model) == 1) {
            String srFilePath = StorageManager.sportSrDir + FileUtils.forceTrimFileName(device.bssid)
                    + "/";
            if (hasIntersectSrDataFile(FileUtils.getFileName(videoPath), srFilePath)) {
                isHasData = 7;
            }
        } else if (device != null && DeviceSupport.getModeForModel(device.model) == 0) {
            // The video's start time is parsed from its normalized file name and used to find the
            // device's motion track covering that moment.
            long videoTime = SportFileUtils.parseTimestamp(SportFileUtils
                    .normalizeFileName(videoPath));
            MotionTrack motionTrack = AppServices.getInstance().sportTrackManager.findMotionTrackByTime(videoTime,
                    device.bssid);
            if (motionTrack != null && !StringUtils.isEmpty(motionTrack.gpsDataPath)) {
                isHasData = 8;
            }
        }
        VLog.v(TAG, "isHasPictureVideoData：" + videoPath + " isHasData:" + isHasData);
        return isHasData;
    }

    /**
     * Reads the value that writeGpsEndTime wrote as the file's last line. For example,
     * "$GPSENDTIME,25" gives 25. An empty last line, a missing tag, a line such as
     * "$GPSENDTIME,25,3" or a non-numeric value all give 1.
     */
    public static int getGpsEndTime(String gpxPath) {
        String lastLine = SportFileUtils.readLastLine(gpxPath);
        if (StringUtils.isEmpty(lastLine)) {
            return 1;
        }
        if (lastLine.startsWith("$GPSENDTIME")) {
            String[] split = lastLine.split(",");
            if (split.length == 2) {
                try {
                    return Integer.valueOf(split[1]);
                } catch (Exception e) {
                    return 1;
                }
            }
        }
        return 1;
    }

    public static int getTrackDataType(MediaItem videoItem) {
        if (StringUtils.isEmpty(videoItem.path)) {
            return -1;
        }
        // 带前缀的本地视频名不做分析
        String videoName = FileUtils.getFileName(videoItem.path);
        if (videoName.contains("f_sport_") || videoName.contains("f_video_")
                || videoName.contains("f_shrink_")) {
            VLog.v(TAG, "name:" + videoName);
            return -1;
        }
        // Any finished .gpx file already on disk wins over device lookups, so a cached track gives
        // a state from 0 to 6 even when no device is known.
        int localData = getLocalDataState(videoItem.path);
        if (localData >= 0) {
            return localData;
        }

        return checkPictureVideoData(videoItem);
    }

    /**
     * With isBreak true, the prefix check is skipped, so f_shrink_ names reach the device lookup.
     * f_sport_ and f_video_ names are still rejected later in getPictureVideoDataType unless a
     * local file exists.
     */
    public static int getTrackDataType(String videoPath, boolean isBreak) {
        if (StringUtils.isEmpty(videoPath)) {
            return -1;
        }

        String videoName = FileUtils.getFileName(videoPath);
        if (!isBreak && (videoName.contains("f_sport_") || videoName.contains("f_video_")
                || videoName.contains("f_shrink_"))) {
            VLog.v(TAG, "name:" + videoName);
            return -1;
        }

        int localData = getLocalDataState(videoPath);
        if (localData >= 0) {
            return localData;
        }

        return getPictureVideoDataType(videoPath);
    }

    /**
     * Fills the native SR input with the video's file name, the SR source path and the data rate,
     * then runs the full native feature analysis and returns its result.
     */
    public static SR_S_FEATURE_INFO analyzeSrData(String videoPath, String gpxPath, boolean isSave, int hz) {
        SR_S_INPUT_INFO inputInfo = new SR_S_INPUT_INFO();
        inputInfo.videoName = FileUtils.getFileName(videoPath);
        inputInfo.srFilePath = gpxPath;
        inputInfo.dataRate = hz;

        String sportPath = null;
        // When no gpxPath is given, every branch forces saving. If the video's device record is
        // found, the device's SR directory becomes the source path.
        if (StringUtils.isEmpty(gpxPath)) {
            MediaItem item = AppServices.getInstance().mediaScanManager.videoDao.findByPath(videoPath);

            if (item == null) {
                isSave = true;
            } else {
                DeviceRecord deviceRecord = DeviceRecord.findById(item.albumId);
                if (deviceRecord == null) {
                    isSave = true;
                } else {
                    String srFilePath = StorageManager.sportSrDir + FileUtils.forceTrimFileName(deviceRecord.bssid)
                            + "/";
                    inputInfo.srFilePath = srFilePath;
                    isSave = true;
                }
            }
        }

        if (isSave) {
            // The output goes to the cache directory as "sr_<name>.gpx". Any old copy is deleted
            // first, so the analysis writes a fresh file and getLocalDataState will report state 1
            // afterwards.
            sportPath = StorageManager.sportCacheDir + createSportFileName(1, videoPath);
            FileUtils.deleteFile(sportPath);
            inputInfo.dataSavePath = sportPath;
        }
        VLog.v(TAG, "AnalysisSrData videoPath:" + videoPath + " gpxPath:" + gpxPath
                + " isNeedSaveData:" + isSave + " outSportPath:" + inputInfo.dataSavePath+ "  inputInfo.srFilePath " + inputInfo.srFilePath);
        SR_S_FEATURE_INFO SRAnalysisAllFeature = SRAnalysisService.SRAnalysisAllFeature(inputInfo);
        VLog.v(TAG, "AnalysisSrData SR_S_FEATURE_INFO:" + SRAnalysisAllFeature);
        return SRAnalysisAllFeature;
    }

    /**
     * dataType 1 gives the prefix "sr_", 2 gives "srgps_", and any other value gives "normal_".
     * For example, type 2 with normalized name N gives "srgps_N.gpx".
     */
    public static String createSportFileName(int dataType, String videoPath) {
        String trackType = "normal_";
        if (dataType == 1) {// SR分析
            trackType = "sr_";
        } else if (dataType == 2) {// gps
            trackType = "srgps_";
        }
        String path = trackType + SportFileUtils.normalizeFileName(videoPath) + ".gpx";
        VLog.v(TAG, "creatSportFileName:" + path);
        return path;
    }

    /**
     * The same file name is placed in the cache directory or the tmp directory. getLocalDataState
     * checks these same two locations.
     */
    private static String getLocalPath(int dataType, String videoPath, boolean isCache) {
        String sportPath = (isCache ? StorageManager.sportCacheDir : StorageManager.sportTmpDir)
                + createSportFileName(dataType, videoPath);
        VLog.v(TAG, "getLoclPath--->videoPath:" + videoPath + " sportPath:" + sportPath);
        return sportPath;
    }

    /**
     * Returns null when the file is missing. Otherwise it parses every route record in the file
     * and keeps only those between startTime and endTime.
     */
    public static List<GpsRmcInfo> loadRoutesInTimeRange(String gpsDataFilePath, long startTime, long endTime) {
        File gpsFile = new File(gpsDataFilePath);
        if (!gpsFile.exists()) {
            return null;
        }
        List<GpsRmcInfo> rmcInfos = MapUtils.getRoutesByFlie(null, gpsFile, null, true);
        return GprmcUtils.filterByTime(rmcInfos, startTime, endTime);
    }

    // 分析普通GPS数据
    public static List<GpsRmcInfo> analyzeNormalData(String gpsDataFilePath, VideoItem videoItem) {
        VLog.v(TAG, "AnalysisNormalData " + videoItem);
        // The window starts at the timestamp parsed from the video's normalized name and ends at
        // the item's endTime.
        long startTime = SportFileUtils.parseTimestamp(SportFileUtils
                .normalizeFileName(videoItem.path));
        return loadRoutesInTimeRange(gpsDataFilePath, startTime, videoItem.endTime);
    }

    /**
     * Writes the trailer line "$GPSENDTIME,<totalTime>" that getGpsEndTime parses. It must come
     * last, because the reader only looks at the final line.
     */
    public static void writeGpsEndTime(FileWriter fw, int totalTime) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("$GPSENDTIME").append(",").append(totalTime).append(lineSeparator);
        fw.append(sb.toString());
    }

    /**
     * Each point is written in this order: its raw track-point lines, the RMC sentence, the GGA
     * sentence if present, and then the raw sensor line if present.
     */
    public static void writeTrackPoints(FileWriter fw, GpsRmcInfo gpsRmcInfo) throws IOException {
        if (gpsRmcInfo.trackPoints != null) {
            for (TrackPointData tp : gpsRmcInfo.trackPoints) {
                fw.append(tp.originalFlag + lineSeparator);
            }
        }
        fw.append(gpsRmcInfo.getRmcSentence() + lineSeparator);
        if (gpsRmcInfo.getGpggaSentence() != null) {
            fw.append(gpsRmcInfo.getGpggaSentence() + lineSeparator);
        }

        if (gpsRmcInfo.sensorData != null && gpsRmcInfo.sensorData.raw != null) {
            fw.append(gpsRmcInfo.sensorData.raw + lineSeparator);
        }
    }

    public static void downloadFile(String sportUrl, File sportFile, VCallBack callBack) {
        SportFileUtils.downloadSportFile(sportUrl, sportFile, callBack);
    }

    /**
     * Returns at once and writes on a background VRunnable, so the file may not exist yet when the
     * caller continues. A null list leaves any existing file untouched. An empty list produces a
     * file holding only the end-time line.
     */
    public static void saveSportData(final String gpxPath, final List<GpsRmcInfo> trackInfos, final int dataRate) {
        VLog.v(TAG, "saveSportData gpxPath:" + gpxPath + " hz:" + dataRate);
        if (trackInfos == null) {
            return;
        }
        // 保存新生成的轨迹文件
        new VRunnable("saveSportData:") {

            @Override
            public void vrun() {
                // The old file is deleted before appending so the new track does not follow stale
                // content.
                FileUtils.deleteFile(gpxPath);
                File oldTrackFile = new File(gpxPath);

                FileWriter fw = null;
                try {
                    fw = new FileWriter(oldTrackFile, true);
                    for (GpsRmcInfo gpsRmcInfo : trackInfos) {
                        VLog.v(TAG, "AnalysisNormalData size=" + trackInfos.size() + " " + gpsRmcInfo.toString());
                        writeTrackPoints(fw, gpsRmcInfo);
                    }
                    writeGpsEndTime(fw, dataRate);
                } catch (Exception e) {
                    // On any write error, the writer is closed and the partial file is removed, so
                    // a half-written track is never reported by getLocalDataState. Setting fw to
                    // null keeps the finally block from closing it twice.
                    VLog.e(TAG, "Write new track file falied.", e);
                    IoUtils.closeSilently(fw);
                    fw = null;
                    oldTrackFile.delete();
                } finally {
                    IoUtils.closeSilently(fw);
                    fw = null;
                }
            }
        }.start();
    }

    /**
     * Asks the native SR service whether the directory holds SR data overlapping this video; any
     * nonzero answer means true. If the native class fails to initialise, the error is logged and
     * the result counts as false.
     */
    private static boolean hasIntersectSrDataFile(String videoName, String dirPath) {
        VLog.v(TAG, "SR_HasIntersectSRDataFile:" + videoName + " : " + dirPath);
        int SR_HasIntersectSRDataFile = 0;
        try {
            SR_HasIntersectSRDataFile = SRAnalysisService.SRHasIntersectSRDataFile(videoName, dirPath);
        } catch (ExceptionInInitializerError e) {
            VLog.e(TAG, e.toString());
        }
        if (SR_HasIntersectSRDataFile != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves the video's album to a device record and then to a saved device by bssid, and
     * returns 7, 8 or -1 using the same codes as isHasPictureVideoData.
     */
    public static int checkPictureVideoData(MediaItem videoItem) {
        if (videoItem == null) {
            return -1;
        }
        DeviceRecord deviceRecord = DeviceRecord.findById(videoItem.albumId);
        if (deviceRecord == null) {
            return -1;
        }

        // 本地SR分析数据存放路径
        String srFilePath = StorageManager.sportSrDir + FileUtils.forceTrimFileName(deviceRecord.bssid) + "/";
        Device device = AppServices.getInstance().deviceManager.deviceDao.queryByBssid(deviceRecord.bssid);
        if (device == null) {
            // With no saved device, only the Custom_jac_app product still tries the SR directory.
            // In every other case an unknown device gives -1.
            if (AppConfig.productType == AppConfig.ProductType.Custom_jac_app) {
                if (hasIntersectSrDataFile(FileUtils.getFileName(videoItem.path), srFilePath)) {
                    return 7;
                }
            } else {
                VLog.v(TAG, "isHasPictureVideoData device == null :" + deviceRecord.bssid);
            }
            return -1;
        }

        if (device != null && DeviceSupport.getModeForModel(device.model) == 1) {
            if (hasIntersectSrDataFile(FileUtils.getFileName(videoItem.path), srFilePath)) {
                return 7;
            }
        } else if (device != null && DeviceSupport.getModeForModel(device.model) == 0) {
            MotionTrack mt = AppServices.getInstance().sportTrackManager.getTrackForVideo(videoItem);
            // The GPS file must also exist on disk, so a track whose file was removed gives -1.
            if (mt != null && !StringUtils.isEmpty(mt.gpsDataPath) && new File(mt.gpsDataPath).exists()) {
                return 8;
            }
        }
        VLog.v(TAG, "isHasPictureVideoData:-1 path" + srFilePath + " " + videoItem);
        return -1;

    }

    /**
     * Maps the state from getLocalDataState back to a file path. States 0/4 map to type normal,
     * 1/5 to sr and 2/6 to srgps. States below 3 are in the cache directory and the rest in tmp.
     * For example, state 5 gives sportTmpDir + "sr_<name>.gpx".
     */
    public static String getLocalSportPath(String videoPath) {
        int dataType = getLocalDataState(videoPath);
        if (dataType < 0) {
            return null;
        }
        int track_type = 0;
        if (dataType == 0 || dataType == 4) {
            track_type = 0;
        } else if (dataType == 1 || dataType == 5) {
            track_type = 1;
        } else if (dataType == 2 || dataType == 6) {
            track_type = 2;
        }
        boolean isCache;
        if (dataType < 3) {
            isCache = true;
        } else {
            isCache = false;
        }
        return getLocalPath(track_type, videoPath, isCache);
    }

    // 名称较短时按来源加前缀
    public static String getNetWorkVideoPath(String videoPath, String videoUrl) {
        String localName = null;
        String videoName = FileUtils.getFileName(videoPath);
        // Custom_jac_app keeps the plain file name with no normalizing or prefix.
        if (AppConfig.productType == AppConfig.ProductType.Custom_jac_app) {
            VLog.v(TAG, "getNetWorkVideoPath:" + videoName);
            return videoName;
        }

        localName = SportFileUtils.normalizeFileName(videoPath) + "." + FileUtils.getFileExtension(videoPath);
        // Only names shorter than 30 characters get a source prefix. The prefix is f_sport_ if the
        // original name already had it, f_network_ when a URL is given, and f_video_ otherwise.
        // The prefix later makes the analysis methods skip the file.
        if (localName.length() < 30) {
            if (FileUtils.getFileName(videoPath).contains("f_sport_")) {
                localName = "f_sport_" + localName;
            } else if (!StringUtils.isEmpty(videoUrl)) {
                localName = "f_network_" + localName;
            } else {
                localName = "f_video_" + localName;
            }
        }

        VLog.v(TAG, "getNetWorkVideoPath:" + localName);
        return localName;
    }

    public static int getLocalDataState(String videoPath) {
        if (StringUtils.isEmpty(videoPath)) {
            return -1;
        }

        // The cache directory gives 0 (normal), 1 (sr) or 2 (srgps). The value 3 is never
        // produced.
        int state = -1;
        String normalizeFileName = SportFileUtils.normalizeFileName(videoPath);
        if (new File(StorageManager.sportCacheDir + "normal_" + normalizeFileName + ".gpx").exists()) {
            state = 0;
        } else if (new File(StorageManager.sportCacheDir + "sr_" + normalizeFileName + ".gpx")
                .exists()) {
            state = 1;
        } else if (new File(StorageManager.sportCacheDir + "srgps_" + normalizeFileName + ".gpx")
                .exists()) {
            state = 2;
        }
        // The tmp directory is checked afterwards, and any match there (4, 5 or 6) overrides a
        // cache result. When both exist, the tmp file is the one getLocalSportPath returns.
        if (new File(StorageManager.sportTmpDir + "normal_" + normalizeFileName + ".gpx")
                .exists()) {
            state = 4;
        } else if (new File(StorageManager.sportTmpDir + "sr_" + normalizeFileName + ".gpx")
                .exists()) {
            state = 5;
        } else if (new File(StorageManager.sportTmpDir + "srgps_" + normalizeFileName + ".gpx")
                .exists()) {
            state = 6;
        }
        VLog.v(TAG, "isHasLoclData :" + state + " videoPath:" + videoPath);
        return state;
    }

    public static void copySportFile(String targetFilePath, String destFilePath) {
        // Acts only when the destination is absent and the source exists, so an existing
        // destination is never replaced.
        if (!new File(destFilePath).exists() && new File(targetFilePath).exists()) {
            VLog.v(TAG, "source:" + targetFilePath + " target:" + destFilePath);
            SportFileUtils.renameSportFile(targetFilePath, destFilePath);
        }
    }

    public static int getDataTypeOfFile(String path) {
        return getTrackDataType(path, false);
    }

    /**
     * This is the fallback once no local .gpx file is found. The video must be in the
     * scanned-media database so that its album and device can be resolved.
     */
    public static int getPictureVideoDataType(String videoPath) {
        // 带前缀的本地视频名不做分析
        String videoName = FileUtils.getFileName(videoPath);
        if (videoName.contains("f_sport_") || videoName.contains("f_video_")) {
            VLog.v(TAG, "name:" + videoName);
            return -1;
        }

        VideoItem videoItem = AppServices.getInstance().mediaScanManager.videoDao.findByPath(videoPath);
        if (videoItem == null) {
            VLog.v(TAG, "isHasPictureVideoData videoFile == null");
            return -1;
        }
        return checkPictureVideoData(videoItem);
    }

    /**
     * Needs the video in the media database, its device record and a saved device, and returns
     * null if any of them is missing.
     */
    public static List<GpsRmcInfo> loadSportTrack(String path) {
        VideoItem videoItem = AppServices.getInstance().mediaScanManager.videoDao.findByPath(path);
        if (videoItem == null) {
            return null;
        }

        DeviceRecord dr = DeviceRecord.findById(videoItem.albumId);
        if (dr == null) {
            return null;
        }
        Device curDevice = AppServices.getInstance().deviceManager.deviceDao.queryByBssid(dr.bssid);
        if (curDevice == null) {
            return null;
        }
        MotionTrack motionTrack = AppServices.getInstance().sportTrackManager.getTrackForVideo(videoItem);
        if (motionTrack != null && !StringUtils.isEmpty(motionTrack.gpsDataPath) && new File(motionTrack.gpsDataPath).exists()) {
            // The track is cached as "normal_<name>.gpx", which getLocalDataState will later
            // report as state 0.
            String outPath = StorageManager.sportCacheDir + createSportFileName(0, path);
            VLog.v(TAG, "saveSportData:" + outPath);
            List<GpsRmcInfo> trackInfos = analyzeNormalData(motionTrack.gpsDataPath, videoItem);
            // The device's reconnectTimes value is passed as the data rate. It is written as the
            // file's end-time trailer and also used for interpolation. The save runs in the
            // background while the interpolated points are returned straight away.
            saveSportData(outPath, trackInfos, curDevice.reconnectTimes);
            return GprmcUtils.interpolateGpsForRange(trackInfos, videoItem, curDevice.reconnectTimes);
        }
        VLog.v(TAG, "saveNormalData null");
        return null;
    }

}
