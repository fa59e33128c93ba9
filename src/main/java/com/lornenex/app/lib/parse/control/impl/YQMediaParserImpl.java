/*
 * Turns video files into stored GPS data and map routes. It uses one greenDAO SQLite session, the
 * "device_info" preferences and one YQVideoParser, each created on first use. getTrackList finds
 * or adds a parse-state row for a file and parses tracks only while that row is unparsed, from a
 * track parser or from NMEA RMC sentences. It then stores the tracks and reads them back by id to
 * build a Baidu or Google polyline with start and end markers. getTravelInfoByVideoPath does the
 * same job for HDM7 messages, storing GPS, pose, OBD and speed rows per video and rebuilding
 * messages from them, and getTrackListByM7 draws those messages as a Baidu route. In every
 * parse-state switch here, 0 means read what is stored, 1 means return nothing and any other value
 * means parse now.
 */
package com.lornenex.app.lib.parse.control.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.lornenex.app.lib.device.exception.TrackException;
import com.lornenex.app.lib.device.module.DeviceFileInfo;
import com.lornenex.app.lib.parse.R;
import com.lornenex.app.lib.parse.control.db.DaoMaster;
import com.lornenex.app.lib.parse.control.db.DaoSession;
import com.lornenex.app.lib.parse.control.db.M7VideoFileDao;
import com.lornenex.app.lib.parse.control.db.TrackSQLiteHelper;
import com.lornenex.app.lib.parse.control.db.VideoParseStateInfoDao;
import com.lornenex.app.lib.parse.control.db.VideoTrackInfoDao;
import com.lornenex.app.lib.parse.control.entity.AccSpeedInfo;
import com.lornenex.app.lib.parse.control.entity.GPSInfo;
import com.lornenex.app.lib.parse.control.entity.HDM7Message;
import com.lornenex.app.lib.parse.control.entity.M7VideoFile;
import com.lornenex.app.lib.parse.control.entity.MapPlatform;
import com.lornenex.app.lib.parse.control.entity.MapPlatformInfo;
import com.lornenex.app.lib.parse.control.entity.OBDInfo;
import com.lornenex.app.lib.parse.control.entity.PoseInfo;
import com.lornenex.app.lib.parse.control.entity.VideoParseStateInfo;
import com.lornenex.app.lib.parse.control.entity.VideoTrackInfo;
import com.lornenex.app.lib.parse.util.CoordinateConverter;
import com.lordenor.lib.net.AbNetDelegate;
import com.lordenor.lib.net.NetManagerImpl;
import com.lordenor.lib.utils.MyFileUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Most work runs inside ObservableOnSubscribe callbacks given to the inherited
 * createObservableOnSubscribe, so it happens when the stream is subscribed; the preference checks
 * in getTrackList and getTrackListByM7 run when those methods are called.
 */
class YQMediaParserImpl extends AbNetDelegate implements MediaParser {
    private static final String TAG = "YQMediaParserImpl";

    public YQMediaParserImpl(AbNetDelegate.Builder builder) {
        super(builder);
    }

    /**
     * Filled by getPreferences; volatile so a value written under the lock is visible to other
     * threads.
     */
    private volatile SharedPreferences preferences;
    private SharedPreferences getPreferences() {
        // The lock is the class object, shared with getVideoParser and getDaoSession across all
        // instances, and it is taken on every call, not only the first.
        synchronized (YQMediaParserImpl.class) {
            if (preferences == null) {
                // This file holds the "certification" flag that gates both route methods and the
                // "map_key" value read by getMapPlatform.
                preferences = mContext.getSharedPreferences("device_info", Context.MODE_PRIVATE);
            }
        }
        return preferences;
    }

    private volatile YQVideoParser videoParser;
    private YQVideoParser getVideoParser() {
        synchronized (YQMediaParserImpl.class) {
            if (videoParser == null) {
                videoParser = new YQVideoParser(mContext);
            }
        }
        return videoParser;
    }

    /**
     * Emits one freshly constructed MapPlatformInfo with nothing set on it here, so callers that
     * are gated off or have nothing to parse still receive exactly one value.
     */
    private Observable<MapPlatformInfo> createEmptyPlatformInfo() {
        return createObservableOnSubscribe(new ObservableOnSubscribe<MapPlatformInfo>() {
            @Override
            public void subscribe(ObservableEmitter<MapPlatformInfo> emitter) throws Throwable {
                emitter.onNext(new MapPlatformInfo());
                emitter.onComplete();
            }
        });
    }

    /**
     * One session backs every DAO call in this class, so all producers share the same database
     * connection.
     */
    private volatile DaoSession daoSession;
    private DaoSession getDaoSession() {
        synchronized (YQMediaParserImpl.class) {
            if (daoSession == null) {
                // The database is opened writable the first time any producer needs it, which
                // happens on whatever thread first subscribes.
                TrackSQLiteHelper sqLiteHelper = new TrackSQLiteHelper(mContext, "video_track_db", null);
                SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
                daoSession = new DaoMaster(sqLiteDatabase).newSession();
            }
        }
        return daoSession;
    }

    /**
     * Stores one video's HDM7 telemetry: a file row, then four telemetry tables keyed by that
     * row's id, then marks the file parsed and emits the id for queryMessages to read back.
     */
    private Observable<Long> saveParsedVideo(String videoPath, String videoSource) {
        return createObservableOnSubscribe(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Throwable {
                try {
                    // Cuts off the extension, so "clip.mp4" gives "clip"; a source with no dot
                    // makes lastIndexOf return -1, substring throws, and the error reaches onError
                    // below.
                    String videoName = videoSource.substring(0, videoSource.lastIndexOf("."));
                    M7VideoFile videoFile = new M7VideoFile();
                    videoFile.setV_path(videoPath);
                    videoFile.setV_name(videoName);
                    // The file row must be written first because its row id becomes v_id on every
                    // telemetry row built in the loop below.
                    long videoId = getDaoSession().getM7VideoFileDao().insertOrReplace(videoFile);
                    List<HDM7Message> list = getVideoParser().parseHDM7Messages(videoPath);
                    List<GPSInfo> gpsInfoList = new ArrayList<>();
                    List<PoseInfo> poseInfoList = new ArrayList<>();
                    List<OBDInfo> obdInfoList = new ArrayList<>();
                    List<AccSpeedInfo> accSpeedInfoList = new ArrayList<>();
                    // Each message is split into four entities carrying the same id, so the four
                    // lists stay index-aligned; queryMessages depends on that when it pairs them
                    // back up by position.
                    for (HDM7Message hdm7Message : list) {
                        GPSInfo gpsInfo = hdm7Message.getGpsInfo();
                        gpsInfo.setV_id(videoId);
                        gpsInfoList.add(gpsInfo);
                        PoseInfo poseInfo = hdm7Message.getPoseInfo();
                        poseInfo.setV_id(videoId);
                        poseInfoList.add(poseInfo);
                        OBDInfo obdInfo = hdm7Message.getObdInfo();
                        obdInfo.setV_id(videoId);
                        obdInfoList.add(obdInfo);
                        AccSpeedInfo accSpeedInfo = hdm7Message.getSpeedInfo();
                        accSpeedInfo.setV_id(videoId);
                        accSpeedInfoList.add(accSpeedInfo);
                    }

                    // Each table is written in its own transaction, so if a later table fails the
                    // earlier ones stay filled, the file row is not set to 0, and the error goes
                    // to onError.
                    getDaoSession().getGPSInfoDao().insertOrReplaceInTx(gpsInfoList);
                    getDaoSession().getPoseInfoDao().insertOrReplaceInTx(poseInfoList);
                    getDaoSession().getOBDInfoDao().insertOrReplaceInTx(obdInfoList);
                    getDaoSession().getAccSpeedInfoDao().insertOrReplaceInTx(accSpeedInfoList);
                    // Setting state 0 and updating the same row makes later lookups by name in
                    // findOrCreateVideoFile go straight to queryMessages instead of parsing again.
                    videoFile.setV_parse_state(0);
                    getDaoSession().getM7VideoFileDao().update(videoFile);
                    // A copy made by findOrCreateVideoFile is removed once its messages are stored.
                    if (videoPath.contains("/temp/")) {
                        new File(videoPath).delete();
                    }
                    gpsInfoList.clear();
                    poseInfoList.clear();
                    obdInfoList.clear();
                    accSpeedInfoList.clear();
                    list.clear();
                    emitter.onNext(videoId);
                    emitter.onComplete();
                } catch (Exception e) {
                    // After disposal, onError would be handed to RxJava's global error handler
                    // instead of a subscriber, so the failure is only printed.
                    if (emitter.isDisposed()) {
                        e.printStackTrace();
                    } else {
                        emitter.onError(e);
                    }
                }
            }
        });
    }

    /**
     * 获取视频解析对象（将视频路径存到数据库）
     */
    Observable<VideoParseStateInfo> queryParseState(DeviceFileInfo deviceFileInfo) {
        return createObservableOnSubscribe(new ObservableOnSubscribe<VideoParseStateInfo>() {
            @Override
            public void subscribe(ObservableEmitter<VideoParseStateInfo> emitter) throws Throwable {
                VideoParseStateInfo videoParseStateInfo;
                try {
                    // Matches on both name and local path, so the same name stored at another path
                    // gets a row of its own.
                    videoParseStateInfo = getDaoSession().getVideoParseStateInfoDao().queryBuilder().where(
                            VideoParseStateInfoDao.Properties.V_name.eq(deviceFileInfo.getName()),
                            VideoParseStateInfoDao.Properties.V_path.eq(deviceFileInfo.getLocalPath())).limit(1).unique();
                    // A missing row is inserted with state -1, which getTrackList routes to
                    // parseTrackFile; the returned row id is copied to v_id because saveTrackList
                    // and buildRouteInfo key on it.
                    if (videoParseStateInfo == null) {
                        videoParseStateInfo = new VideoParseStateInfo();
                        videoParseStateInfo.setV_name(deviceFileInfo.getName());
                        videoParseStateInfo.setV_path(deviceFileInfo.getLocalPath());
                        videoParseStateInfo.setV_parse_state(-1);
                        long id = getDaoSession().getVideoParseStateInfoDao().insert(videoParseStateInfo);
                        videoParseStateInfo.setV_id(id);
                    }
                } catch (Exception e) {
                    // A failing query is handled like a missing row and inserts a new one; an
                    // exception thrown by this insert is not caught in this method.
                    videoParseStateInfo = new VideoParseStateInfo();
                    videoParseStateInfo.setV_name(deviceFileInfo.getName());
                    videoParseStateInfo.setV_path(deviceFileInfo.getLocalPath());
                    videoParseStateInfo.setV_parse_state(-1);
                    long id = getDaoSession().getVideoParseStateInfoDao().insert(videoParseStateInfo);
                    videoParseStateInfo.setV_id(id);
                }
                emitter.onNext(videoParseStateInfo);
                emitter.onComplete();
            }
        });
    }

    @Override
    public Observable<Integer> getVideoWidth(DeviceFileInfo deviceFileInfo) {
        return createObservableOnSubscribe(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Throwable {
                try {
                    if (deviceFileInfo.getLocalPath() != null && deviceFileInfo.getLocalPath().length() != 0) {
                        emitter.onNext(0);
                    } else {
                        emitter.onNext(getVideoParser().getVideoWidth(deviceFileInfo.getAbsolutePath()));
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    if (emitter.isDisposed()) {
                        e.printStackTrace();
                    } else {
                        emitter.onError(e);
                    }
                }
            }
        });
    }

    /**
     * 解析视频中的轨迹并生成地图线路
     */
    @Override
    public Observable<MapPlatformInfo> getTrackList(DeviceFileInfo deviceFileInfo) {
        // Tracks are parsed only when "certification" is true and the running package differs from
        // the one excluded here; any other case emits a single empty MapPlatformInfo.
        if (getPreferences().getBoolean("certification", false) && !mContext.getPackageName().equals("com.yqdvr.fc.app")) {
            return queryParseState(deviceFileInfo).flatMap(new Function<VideoParseStateInfo, ObservableSource<MapPlatformInfo>>() {
                @Override
                public ObservableSource<MapPlatformInfo> apply(VideoParseStateInfo info) throws Throwable {
                    // State 0 reads stored tracks without touching the file, 1 gives an empty
                    // result, and -1 or any other value parses the file now.
                    switch (info.getV_parse_state()) {
                        case 0:
                            return buildRouteInfo(info.getV_id());
                        case 1:
                            return createEmptyPlatformInfo();
                        default:
                            return parseTrackFile(info);
                    }
                }
            });
        }
        return createEmptyPlatformInfo();
    }

    /**
     * Builds the list for RMC-derived tracks. With fewer than two entries nothing is copied and
     * the result is empty. Otherwise entries that have an RMC string are decoded in place, entries
     * without one keep their fields, and every entry gets the video id before outlier removal.
     */
    private List<VideoTrackInfo> buildTrackListWithRmc(List<VideoTrackInfo> list, long videoId) throws Exception {
        List<VideoTrackInfo> detailList = new ArrayList<>();
        //有RMC时去除抖动数据
        if (list.size() > 1) {
            for (VideoTrackInfo videoTrackInfo : list) {
                if (videoTrackInfo.getRmc() != null) {
                    parseRmcSentence(videoTrackInfo);
                }
                videoTrackInfo.setVideo_id(videoId);
                detailList.add(videoTrackInfo);
            }
        }
        removeOutlierPoints(detailList);

        return detailList;
    }

    /**
     * Decodes an NMEA RMC sentence into this entry in place: field 2 is status, 3 and 4 latitude
     * and hemisphere, 5 and 6 longitude and hemisphere, 7 speed in knots, 8 course. Fewer than
     * nine fields leaves the entry unchanged.
     */
    private void parseRmcSentence(VideoTrackInfo videoTrackInfo) {
        String[] infoSplit = videoTrackInfo.getRmc().split(",");
        if (infoSplit.length < 9) {
            return;
        }
        // An empty status is stored as "V", the RMC code for a void fix.
        if (infoSplit[2].isEmpty()) {
            videoTrackInfo.setStatus("V");
        } else {
            videoTrackInfo.setStatus(infoSplit[2]);
        }
        // An empty latitude gives 0; a non-numeric one makes parseFloat throw out of this method
        // to the caller's error path.
        if (infoSplit[3].isEmpty()) {
            videoTrackInfo.setLatitude(0);
        } else {
            videoTrackInfo.setLatitude(Float.parseFloat(infoSplit[3]));
        }
        // A longitude field holding "E" is handled like an empty one and gives 0 instead of
        // reaching parseFloat.
        if (infoSplit[5].isEmpty() || infoSplit[5].equals("E")) {
            videoTrackInfo.setLongitude(0);
        } else {
            videoTrackInfo.setLongitude(Float.parseFloat(infoSplit[5]));
        }
        // RMC writes ddmm.mmmm, so latitude 3112.5 becomes 31 + 12.5/60 = 31.2083 degrees, and
        // longitude 12130.0 becomes 121 + 30/60 = 121.5.
        int intLatitude = (int) (videoTrackInfo.getLatitude() / 100.0f);
        videoTrackInfo.setLatitude((float) (intLatitude + (videoTrackInfo.getLatitude() - intLatitude * 100) / 60.0));
        int intLongitude = (int) (videoTrackInfo.getLongitude() / 100.0f);
        videoTrackInfo.setLongitude((float) (intLongitude + (videoTrackInfo.getLongitude() - intLongitude * 100) / 60.0));
        // Any hemisphere other than "N" or "E", including an empty field, makes the value
        // negative, so 31.2083 with "S" becomes -31.2083.
        if (!infoSplit[4].equals("N")) {
            videoTrackInfo.setLatitude(-videoTrackInfo.getLatitude());
        }
        if (!infoSplit[6].equals("E")) {
            videoTrackInfo.setLongitude(-videoTrackInfo.getLongitude());
        }
        // Knots times 1.852 gives km/h, so 10 knots becomes 18.52; an unparsable speed is logged
        // and the entry keeps the speed it already had.
        try {
            videoTrackInfo.setSpeed(Float.parseFloat(infoSplit[7]) * 1.852f);
        } catch (Exception e) {
            Log.e(TAG, "videoTrackByRmc: " + videoTrackInfo.getRmc() + "\n" + infoSplit[7]);
        }
        // An empty course is stored as -1.
        if (infoSplit[8].isEmpty()) {
            videoTrackInfo.setAngle(-1);
        } else {
            videoTrackInfo.setAngle(Float.parseFloat(infoSplit[8]));
        }
    }

    /**
     * Parses a file that is not yet stored, saves the tracks, then builds the route from what was
     * saved. Errors from reading the file reach the subscriber through onError.
     */
    private Observable<MapPlatformInfo> parseTrackFile(VideoParseStateInfo videoParseStateInfo) {
        return createObservableOnSubscribe(new ObservableOnSubscribe<List<VideoTrackInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<VideoTrackInfo>> emitter) throws Throwable {
                try {
                    // On Android 10 and later, a path outside the app's package is treated as a
                    // content Uri and turned into a path by MyFileUtil.uriToFile using the stored
                    // name; older versions and app-owned paths use the stored path as it is.
                    String videoPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? videoParseStateInfo.getV_path().contains(mContext.getPackageName()) ? videoParseStateInfo.getV_path() : MyFileUtil.uriToFile(mContext, Uri.parse(videoParseStateInfo.getV_path()), videoParseStateInfo.getV_name())
                            : videoParseStateInfo.getV_path();

                    List<VideoTrackInfo> videoTrackInfoList;
                    int parseFlag;
                    // The suffix test ignores case and checks no dot, so "clip.MOV" matches. MP4
                    // and MOV files try parseMp4Track first and fall back to RMC sentences inside
                    // the MP4 when it finds nothing; all other files are read as RMC tracks.
                    if (videoPath.toLowerCase().endsWith("mp4") || videoPath.toLowerCase().endsWith("mov")) {
                        videoTrackInfoList = getVideoParser().parseMp4Track(videoPath);
                        if (videoTrackInfoList.size() == 0) {
                            videoTrackInfoList = getVideoParser().parseMp4RmcTrack(videoPath);
                            parseFlag = 1;
                        } else {
                            parseFlag = 0;
                        }
                    } else {
                        videoTrackInfoList = getVideoParser().parseRmcTrack(videoPath);
                        parseFlag = 1;
                    }

                    // parseFlag 1 means the entries came from RMC sentences, and 0 means they came
                    // from parseMp4Track, whose entries buildTrackList decodes unless they are
                    // flagged isZXS.
                    List<VideoTrackInfo> trackList = parseFlag == 1 ?
                            buildTrackListWithRmc(videoTrackInfoList, videoParseStateInfo.getV_id())
                            : buildTrackList(videoTrackInfoList, videoParseStateInfo.getV_id());

                    //删除本地临时文件
                    String finalVideoPath = videoPath;
                    // The copied file is removed now that its tracks are parsed.
                    new Thread(() -> {
                        // The delete runs on a separate thread, so it may still be pending when
                        // the track list is emitted below.
                        if (finalVideoPath.contains("/temp/")) {
                            new File(finalVideoPath).delete();
                        }
                    }).start();

                    emitter.onNext(trackList);
                    emitter.onComplete();
                } catch (Exception e) {
                    // Like the other producers here, this one prints a failure after disposal.
                    if (emitter.isDisposed()) {
                        e.printStackTrace();
                    } else {
                        emitter.onError(e);
                    }
                }
            }
        }).flatMap(new Function<List<VideoTrackInfo>, ObservableSource<MapPlatformInfo>>() {
            @Override
            public ObservableSource<MapPlatformInfo> apply(List<VideoTrackInfo> videoTrackInfoList) throws Throwable {
                // Tracks are saved before the route is built because buildRouteInfo reads them
                // back from the database by the state row's v_id rather than using this list.
                return saveTrackList(videoParseStateInfo, videoTrackInfoList).flatMap(new Function<VideoParseStateInfo, ObservableSource<MapPlatformInfo>>() {
                    @Override
                    public ObservableSource<MapPlatformInfo> apply(VideoParseStateInfo info) throws Throwable {
                        return buildRouteInfo(info.getV_id());
                    }
                });
            }
        });
    }

    /**
     * Chooses the M7VideoFile that drives getTravelInfoByVideoPath. It writes nothing to the
     * database itself; saveParsedVideo does the insert later.
     */
    private Observable<M7VideoFile> findOrCreateVideoFile(String videoPath, String videoSource) {
        return createObservableOnSubscribe(new ObservableOnSubscribe<M7VideoFile>() {
            @Override
            public void subscribe(ObservableEmitter<M7VideoFile> emitter) throws Throwable {
                try {
                    String videoName = videoSource.substring(0, videoSource.lastIndexOf("."));
                    M7VideoFile videoFile = null;
                    // Names containing "watermark" are never parsed; they get an unsaved row with
                    // state 1, which leads to an empty message list.
                    if (videoName.contains("watermark")) {
                        videoFile = new M7VideoFile();
                        videoFile.setV_parse_state(1);
                    } else {
                        // Lookup is by name alone, so files with the same name at different paths
                        // share one stored row and its state.
                        videoFile = getDaoSession().getM7VideoFileDao().queryBuilder().where(
                                M7VideoFileDao.Properties.V_name.eq(videoName)
                        ).unique();
                    }

                    // For a name that is not stored yet, an existing regular file gets state -1
                    // and its resolved path, which sends it to saveParsedVideo; anything else gets
                    // state 1 and is skipped.
                    if (videoFile == null) {
                        videoFile = new M7VideoFile();
                        String videoFilePath = videoPath;
                        // Uses the same Android 10 Uri handling as parseTrackFile, with the
                        // original file name passed to uriToFile.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !videoPath.contains(mContext.getPackageName())) {
                            Uri uri = Uri.parse(videoPath);
                            videoFilePath = MyFileUtil.uriToFile(mContext, uri, videoSource);
                        }

                        //本地存在该视频文件
                        if (new File(videoFilePath).isFile()) {
                            videoFile.setV_parse_state(-1);
                            videoFile.setV_path(videoFilePath);
                        } else {
                            videoFile.setV_parse_state(1);
                        }
                    }

                    emitter.onNext(videoFile);
                    emitter.onComplete();
                } catch (Exception e) {
                    if (emitter.isDisposed()) {
                        e.printStackTrace();
                    } else {
                        emitter.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Builds the list for parseMp4Track output. Entries flagged isZXS keep the coordinates they
     * already have, and all others are decoded from their RMC string. Unlike buildTrackListWithRmc
     * a single entry is still copied, though removeOutlierPoints then empties a one-entry list.
     */
    private List<VideoTrackInfo> buildTrackList(List<VideoTrackInfo> list, long videoId) throws Exception {
        List<VideoTrackInfo> detailList = new ArrayList<>();
        for (VideoTrackInfo videoTrackInfo : list) {
            if (!videoTrackInfo.getIsZXS()) {
                parseRmcSentence(videoTrackInfo);
            }
            videoTrackInfo.setVideo_id(videoId);
            detailList.add(videoTrackInfo);
        }
        removeOutlierPoints(detailList);
        return detailList;
    }

    /**
     * Smooths latitude jumps in place. When two neighbours differ by 9 degrees or more, the
     * earlier point takes the later point's coordinates and the scan steps back to recheck the
     * pair before it. Latitudes 0, 30, 30.1 become 30, 30, 30.1: at index 0 the jump is found,
     * point 0 is set to 30, i drops to -1, and the scan resumes at index 1.
     */
    private void removeOutlierPoints(List<VideoTrackInfo> trackList) {
        boolean hasPosition = false;
        float latitude = -1;
        int lastIndex = -1;
        for (int i = 0, len = trackList.size(); i < len; i++) {
            // Reached only when a step back passes index 0; the scan then resumes at the index
            // recorded at the first jump, and the record is cleared.
            if (i == -1) {
                i = lastIndex;
                lastIndex = -1;
            }

            VideoTrackInfo videoTrackInfo = trackList.get(i);
            // The last point is never compared as the current point, so it never sets hasPosition,
            // and a one-point list is always cleared below.
            if (i + 1 >= len) {
                break;
            }
            VideoTrackInfo nextInfo = trackList.get(i + 1);
            // hasPosition becomes true at the first compared point with a non-zero latitude or
            // longitude.
            if ((videoTrackInfo.getLatitude() != 0 || videoTrackInfo.getLongitude() != 0) && !hasPosition) {
                hasPosition = true;
            }

            // When the two latitudes are equal, the difference is 0.
            if (videoTrackInfo.getLatitude() > nextInfo.getLatitude()) {
                latitude = videoTrackInfo.getLatitude() - nextInfo.getLatitude();
            } else if (videoTrackInfo.getLatitude() < nextInfo.getLatitude()) {
                latitude = nextInfo.getLatitude() - videoTrackInfo.getLatitude();
            } else {
                latitude = 0;
            }

            // Only latitude is tested, so a longitude jump of any size is left alone.
            if (latitude >= 9) {
                // lastIndex keeps the next index of the first jump while a run of steps back is in
                // progress.
                if (lastIndex == -1) {
                    lastIndex = i + 1;
                }
                videoTrackInfo = trackList.get(i);
                videoTrackInfo.setLongitude(nextInfo.getLongitude());
                videoTrackInfo.setLatitude(nextInfo.getLatitude());
                //回退到上一个点重新比较（循环末尾还会加一）
                i -= 2;
            }
        }

        // With no compared point having a position the list is emptied, so saveTrackList stores
        // nothing and buildRouteInfo finds fewer than two points.
        if (!hasPosition) {
            trackList.clear();
        }
    }

    /**
     * 用M7设备获取GPS信息
     */
    @Override
    public Observable<MapPlatformInfo> getTrackListByM7(DeviceFileInfo deviceFileInfo) {
        // Gated only on "certification". Messages come from getTravelInfoByVideoPath using the
        // local path and display name, and buildBaiduRoute draws them whatever "map_key" holds.
        if (getPreferences().getBoolean("certification", false)) {
            return getTravelInfoByVideoPath(deviceFileInfo.getLocalPath(), deviceFileInfo.getName())
                    .flatMap(new Function<List<HDM7Message>, ObservableSource<MapPlatformInfo>>() {
                        @Override
                        public ObservableSource<MapPlatformInfo> apply(List<HDM7Message> list) throws Throwable {
                            return buildBaiduRoute(list);
                        }
                    });
        }
        return createEmptyPlatformInfo();
    }

    /**
     * Only a row still at -1 has its tracks inserted, in one transaction, and moves to 0; a failed
     * insert keeps it at -1 so a later request parses again. The finally block updates the state
     * row and emits it in every case, so insert errors never reach the subscriber.
     */
    private Observable<VideoParseStateInfo> saveTrackList(VideoParseStateInfo videoParseStateInfo, List<VideoTrackInfo> list) {
        return createObservableOnSubscribe(new ObservableOnSubscribe<VideoParseStateInfo>() {
            @Override
            public void subscribe(ObservableEmitter<VideoParseStateInfo> emitter) throws Throwable {
                try {
                    if (videoParseStateInfo.getV_parse_state() == -1) {
                        getDaoSession().getVideoTrackInfoDao().insertOrReplaceInTx(list);
                        videoParseStateInfo.setV_parse_state(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    videoParseStateInfo.setV_parse_state(-1);
                } finally {
                    getDaoSession().getVideoParseStateInfoDao().update(videoParseStateInfo);
                    emitter.onNext(videoParseStateInfo);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Reads the stored tracks for the id and builds a route only when there are at least two
     * points; with fewer, the MapPlatformInfo is emitted with no map platform, polyline or markers
     * set here.
     */
    private Observable<MapPlatformInfo> buildRouteInfo(Long video_id) {
        return createObservableOnSubscribe(new ObservableOnSubscribe<MapPlatformInfo>() {
            @Override
            public void subscribe(ObservableEmitter<MapPlatformInfo> emitter) throws Throwable {
                try {
                    List<VideoTrackInfo> videoTrackInfoList = getDaoSession().getVideoTrackInfoDao().queryBuilder()
                            .where(VideoTrackInfoDao.Properties.Video_id.eq(video_id)).list();
                    final int listSize = videoTrackInfoList.size();
                    MapPlatformInfo platformInfo = new MapPlatformInfo();
                    if (listSize >= 2) {
                        //构建线路
                        int mapType = getMapPlatform();
                        platformInfo.setMapPlatform(mapType);
                        List<LatLng> pointList = new ArrayList<>();
                        PolylineOptions gmsPolylineOptions = new PolylineOptions();
                        // BAIDU and AUTO both use the Baidu SDK with points converted by toLatLng;
                        // any other "map_key" value uses Google Maps with the stored coordinates
                        // unconverted.
                        boolean isChinese = mapType == MapPlatform.BAIDU.getValue() || mapType == MapPlatform.AUTO.getValue();
                        for (VideoTrackInfo trackInfo : videoTrackInfoList) {
                            if (isChinese) {
                                pointList.add(toLatLng(trackInfo));
                            } else {
                                gmsPolylineOptions.add(new com.google.android.gms.maps.model.LatLng(trackInfo.getLatitude(), trackInfo.getLongitude()));
                            }
                        }

                        int[] id = {R.drawable.default_navi_route_startpoint, R.drawable.default_navi_route_endpoint};

                        List<MarkerOptions> baiduMarkerOptionsList = null;
                        com.baidu.mapapi.map.PolylineOptions baiduPolylineOptions = null;
                        List<com.google.android.gms.maps.model.MarkerOptions> googleMarkerOptionsList = null;
                        if (isChinese) {
                            baiduMarkerOptionsList = new ArrayList<>(2);
                            baiduPolylineOptions = new com.baidu.mapapi.map.PolylineOptions();
                            baiduPolylineOptions.color(ContextCompat.getColor(mContext, R.color.track_color));
                            baiduPolylineOptions.width(12);
                            baiduPolylineOptions.points(pointList);
                        } else {
                            googleMarkerOptionsList = new ArrayList<>(2);
                            gmsPolylineOptions.color(ContextCompat.getColor(mContext, R.color.track_color));
                            gmsPolylineOptions.width(12.0f);
                            gmsPolylineOptions.startCap(new RoundCap());
                            gmsPolylineOptions.endCap(new RoundCap());
                        }
                        //添加起点和终点
                        for (int i = 0; i < 2; i++) {
                            if (isChinese) {
                                // With i = 1, size - i is the last index, so the markers sit on
                                // the first and last points and use the start and end icons in id.
                                LatLng point = i == 0 ? pointList.get(i) : pointList.get(pointList.size() - i);
                                baiduMarkerOptionsList.add(new MarkerOptions()
                                        .position(point)
                                        .icon(BitmapDescriptorFactory.fromResource(id[i])));
                            } else {
                                com.google.android.gms.maps.model.LatLng latlngObject = i == 0 ? gmsPolylineOptions.getPoints().get(i) : gmsPolylineOptions.getPoints().get(gmsPolylineOptions.getPoints().size() - i);
                                googleMarkerOptionsList.add(new com.google.android.gms.maps.model.MarkerOptions()
                                        .position(latlngObject)
                                        .draggable(false)
                                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(id[i])));
                            }
                        }

                        if (isChinese) {
                            platformInfo.setBaiduMarkerOptionList(baiduMarkerOptionsList);
                            platformInfo.setBaiduPolylineOptions(baiduPolylineOptions);
                        } else {
                            platformInfo.setGooglePolylineOptions(gmsPolylineOptions);
                            platformInfo.setGoogleMarkerOptionList(googleMarkerOptionsList);
                        }
                    }
                    emitter.onNext(platformInfo);
                    emitter.onComplete();
                } catch (Exception e) {
                    if (emitter.isDisposed()) {
                        e.printStackTrace();
                    } else {
                        // The subscriber receives a new TrackException, and the original exception
                        // is not attached to it.
                        emitter.onError(new TrackException());
                    }
                }
            }
        }).flatMap(new Function<MapPlatformInfo, ObservableSource<MapPlatformInfo>>() {
            @Override
            public ObservableSource<MapPlatformInfo> apply(MapPlatformInfo info) throws Throwable {
                // A result with no markers, meaning fewer than two points, is emitted at once.
                // Otherwise each value from NetManagerImpl's useNetwork(1) is mapped back to this
                // same info, so that observable decides whether and how often the route arrives.
                return info.getBaiduMarkerOptionList() == null && info.getGoogleMarkerOptionList() == null ?
                        Observable.just(info)
                        : NetManagerImpl.getInstance().useNetwork(1).map(response -> info);
            }
        });
    }

    /**
     * Builds a Baidu-only route from HDM7 GPS strings; the marker placement and the useNetwork
     * step match buildRouteInfo.
     */
    private Observable<MapPlatformInfo> buildBaiduRoute(List<HDM7Message> list) {
        return createObservableOnSubscribe(new ObservableOnSubscribe<MapPlatformInfo>() {
            @Override
            public void subscribe(ObservableEmitter<MapPlatformInfo> emitter) throws Throwable {
                MapPlatformInfo springRouteInfo = new MapPlatformInfo();
                try {
                    List<LatLng> pointList = new ArrayList<>();
                    for (HDM7Message m7Message : list) {
                        GPSInfo m7GPSInfo = m7Message.getGpsInfo();
                        // Only the text before the first comma of each coordinate string is
                        // parsed; a non-numeric value throws and becomes a TrackException below.
                        String[] longStr = m7GPSInfo.getLongitude().split(",");
                        String[] latStr = m7GPSInfo.getLatitude().split(",");
                        double longitude = Double.parseDouble(longStr[0]);
                        double latitude = Double.parseDouble(latStr[0]);
                        // A point is kept when either coordinate is positive, so 0,0 fixes are
                        // dropped, and so is any point whose latitude and longitude are both zero
                        // or negative.
                        if (longitude > 0 || latitude > 0) {
                            LatLng point = convertLatLng(longitude, latitude);
                            pointList.add(point);
                        }
                    }

                    if (pointList.size() >= 2) {
                        //构建线路
                        com.baidu.mapapi.map.PolylineOptions baiduPolylineOptions = new com.baidu.mapapi.map.PolylineOptions();
                        baiduPolylineOptions.color(ContextCompat.getColor(mContext, R.color.track_color));
                        baiduPolylineOptions.width(12);
                        baiduPolylineOptions.points(pointList);
                        //添加起点和终点
                        int[] id = {R.drawable.default_navi_route_startpoint, R.drawable.default_navi_route_endpoint};
                        List<MarkerOptions> baiduMarkerOptionsList = new ArrayList<>();
                        for (int i = 0; i < 2; i++) {
                            LatLng point = i == 0 ? pointList.get(i) : pointList.get(pointList.size() - i);
                            baiduMarkerOptionsList.add(new MarkerOptions()
                                    .position(point)
                                    .icon(BitmapDescriptorFactory.fromResource(id[i])));
                        }
                        springRouteInfo.setBaiduPolylineOptions(baiduPolylineOptions);
                        springRouteInfo.setBaiduMarkerOptionList(baiduMarkerOptionsList);

                    }
                    emitter.onNext(springRouteInfo);
                    emitter.onComplete();
                } catch (Exception e) {
                    if (emitter.isDisposed()) {
                        e.printStackTrace();
                    } else {
                        emitter.onError(new TrackException());
                    }
                }
            }
        }).flatMap(new Function<MapPlatformInfo, ObservableSource<MapPlatformInfo>>() {
            @Override
            public ObservableSource<MapPlatformInfo> apply(MapPlatformInfo info) throws Throwable {
                return info.getBaiduMarkerOptionList() == null && info.getGoogleMarkerOptionList() == null ?
                        Observable.just(info)
                        : NetManagerImpl.getInstance().useNetwork(1).map(response -> info);
            }
        });
    }

    /**
     * 经纬度转化为BD09坐标
     *
     * @param point 经纬度
     * @return 百度坐标
     */
    private LatLng toLatLng(VideoTrackInfo point) {
        // Points outside the fixed rectangle of longitude 72.004 to 137.8347 and latitude 0.8293
        // to 55.8271 are returned unconverted, so latitude 48.8, longitude 2.3 comes back as it
        // is. Points inside are converted from WGS84 to BD09.
        if (point.getLongitude() < 72.004 || point.getLongitude() > 137.8347 || point.getLatitude() < 0.8293 || point.getLatitude() > 55.8271) {
            return new LatLng(point.getLatitude(), point.getLongitude());
        }

        // The converter takes longitude first and returns longitude at index 0 and latitude at
        // index 1, so the indices are swapped when building LatLng.
        double[] latlng = CoordinateConverter.wgs84ToBd09(point.getLongitude(), point.getLatitude());
        return new LatLng(latlng[1], latlng[0]);
    }

    @Override
    public int getMapPlatform() {
        // Defaults to AUTO when "map_key" is absent, and buildRouteInfo treats AUTO like BAIDU.
        return getPreferences().getInt("map_key", MapPlatform.AUTO.getValue());
    }

    @Override
    public Observable<List<HDM7Message>> getTravelInfoByVideoPath(String videoPath, String videoSource) {
        // State 0 reads stored messages and 1 gives an empty list. Any other state parses and
        // stores the file first, then reads it back, so parsed messages reach the caller from the
        // database rather than from the parser's list. videoSource must contain a dot.
        return findOrCreateVideoFile(videoPath, videoSource)
                .flatMap(new Function<M7VideoFile, ObservableSource<List<HDM7Message>>>() {
                    @Override
                    public ObservableSource<List<HDM7Message>> apply(M7VideoFile m7VideoFile) throws Throwable {
                        switch (m7VideoFile.getV_parse_state()) {
                            case 0:
                                return queryMessages(m7VideoFile.getV_id());
                            case 1:
                                return Observable.just((List<HDM7Message>) new ArrayList<HDM7Message>());
                            default:
                                return saveParsedVideo(m7VideoFile.getV_path(), videoSource).flatMap(new Function<Long, ObservableSource<List<HDM7Message>>>() {
                                    @Override
                                    public ObservableSource<List<HDM7Message>> apply(Long videoId) throws Throwable {
                                        return queryMessages(videoId);
                                    }
                                });
                        }
                    }
                });
    }

    /**
     * Rebuilds messages by pairing GPS, pose, OBD and speed rows by position, counting by the GPS
     * list. The other three lists must be at least that long, or get throws and the error goes to
     * onError. A missing file row yields an empty list.
     */
    private Observable<List<HDM7Message>> queryMessages(long videoId) {
        return createObservableOnSubscribe(new ObservableOnSubscribe<List<HDM7Message>>() {
            @Override
            public void subscribe(ObservableEmitter<List<HDM7Message>> emitter) throws Throwable {
                try {
                    M7VideoFile m7VideoFile = getDaoSession().getM7VideoFileDao().queryBuilder().where(M7VideoFileDao.Properties.V_id.eq(videoId)).unique();
                    List<HDM7Message> messages = new ArrayList<>();
                    if (m7VideoFile != null) {
                        List<GPSInfo> gpsInfoList = m7VideoFile.getMGPSInfoList();
                        List<PoseInfo> poseInfoList = m7VideoFile.getMPoseInfoList();
                        List<OBDInfo> obdInfoList = m7VideoFile.getMOBDInfoList();
                        List<AccSpeedInfo> accSpeedInfoList = m7VideoFile.getMAccSpeedInfoList();
                        for (int i = 0, len = gpsInfoList.size(); i < len; i++) {
                            HDM7Message message = new HDM7Message();
                            message.setGpsInfo(gpsInfoList.get(i));
                            message.setObdInfo(obdInfoList.get(i));
                            message.setPoseInfo(poseInfoList.get(i));
                            message.setSpeedInfo(accSpeedInfoList.get(i));
                            messages.add(message);
                        }
                    }
                    emitter.onNext(messages);
                    emitter.onComplete();
                } catch (Exception e) {
                    // Unlike the other producers here, this one passes the error on without
                    // checking whether the emitter was disposed.
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * 经纬度转化为BD09坐标
     *
     * @return 百度坐标
     */
    private LatLng convertLatLng(double longitude, double latitude) {
        // Uses the same rectangle and conversion as toLatLng but takes raw doubles for
        // buildBaiduRoute; longitude 121.5, latitude 31.2 lies inside and is converted to BD09.
        if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) {
            return new LatLng(latitude, longitude);
        }

        double[] latlng = CoordinateConverter.wgs84ToBd09(longitude, latitude);
        return new LatLng(latlng[1], latlng[0]);
    }

}
