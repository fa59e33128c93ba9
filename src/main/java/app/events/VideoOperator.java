/*
 * Runs video edits and frame extraction and answers size and length queries about video files.
 * Each async job method registers a StatsReporter and a state under one path key and queues a
 * VRunnable on VThreadPool. Its vrun uses VideoMcLib when isMcLibSupported, isHuaweiModelBrand and
 * shouldTranscode allow it, and otherwise VideoLib or a plain file copy. ResamplerCallback relays
 * VideoMcLib events to the same keys and owns the success report of those runs. The listeners and
 * states maps are assigned only in onRelease, so it must run before any job, addListener or
 * setState call. processVideo picks one edit job from its flags, and static helpers build the
 * temp-folder paths the jobs write to.
 */
package app.events;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.thumb.ThumbCallBack;
import com.bririrex.app.sdk.utils.video.VideoLib;
import com.bririrex.app.sdk.utils.video.VideoMcLib;
import com.bririrex.app.sdk.utils.video.mc.MediaHelper;
import com.bririrex.app.sdk.utils.video.mc.VideoResampler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.AppServices;
import app.device3.PhoneManager;
import app.media.MediaItem;
import app.media.VideoItem;
import app.service.BaseService;
import app.sport.SportFileUtils;
import app.status.StorageManager;

/**
 * Runs video jobs on VThreadPool and reports to a StatsReporter keyed by file path. Across this
 * class, onStart marks the start of a job and onEvent and onProgress carry progress. onFinish
 * follows state 2 and onError follows state 3.
 */
public class VideoOperator extends BaseService {
    private static String logTag = "VideoOperateService";
    /**
     * Every constructor call overwrites this, so the newest VideoOperator wins even if getInstance
     * built an earlier one. Static helpers read instance.listeners and test instance for null
     * through this field.
     */
    private static VideoOperator instance;
    /**
     * Keyed by the job's output path, or by the input path for getVideoThumbAsync. An entry is
     * added when a job is submitted or through addListener, and is removed when the job reports
     * finish or error. It is null until onRelease runs.
     */
    private Map<String, StatsReporter> listeners;
    // 输出文件 -> 状态：0 等待，1 处理中，2 完成，3 失败
    private Map<String, Integer> states;
    /**
     * Static and shared by all instances. Maps a video path to the frames extractBitmapsFromVideo
     * decoded for it. It is created in onRelease, so getCachedBitmaps returns null before that.
     */
    private static Map<String, List<Bitmap>> bitmapCache;
    /**
     * Memoizes the first MediaHelper.isSupport probe for every later file, not per file. Only
     * clearBitmapCache resets it.
     */
    private static boolean mcLibChecked = false;
    private static boolean mcLibSupported = false;
    /**
     * Set while the extractImgsFromVideo loop runs. stopExtractImgs raises the force-stop flag
     * only while this is true. The loop clears both flags on each exit it makes.
     */
    private static boolean isExtractingImags = false;
    private static boolean isForceStopExtractingImgs = false;
    /**
     * Static but written through the instance method setThumbCallback. The last-resort thumbnail
     * branches run only when both this and instance are non-null.
     */
    private static ThumbCallBack thumbCallback;

    /**
     * Each entry is matched exactly against Build.MODEL, and only after the brand matches. A match
     * keeps most jobs off VideoMcLib.
     */
    private static String[] excludedModelsIOS = {
            "HUAWEI NXT-DL00",
            "HUAWEI NXT-AL10",
            "HUAWEI NXT-CL00",
            "HUAWEI NXT-TL00"
    };

    public VideoOperator(Context context) {
        // The maps are not built here; onRelease creates them.
        super(context);
        instance = this;
    }

    @Override
    public void createSample() {
    }

    public static synchronized VideoOperator getInstance(Context context) {
        if (instance == null) {
            instance = new VideoOperator(context);
        }
        return instance;
    }

    @Override
    public void onStart3() {
    }

    /**
     * Replaces all three maps with new empty synchronized maps. Calling it again drops every
     * registered listener, every state and all cached frames. A job already running then finds no
     * listener on its next lookup, so it stops reporting.
     */
    @Override
    public void onRelease() {
        listeners = Collections.synchronizedMap(new HashMap<String, StatsReporter>());
        states = Collections.synchronizedMap(new HashMap<String, Integer>());
        bitmapCache = Collections.synchronizedMap(new HashMap<String, List<Bitmap>>());
    }

    /****
     * 设置水印
     *
     * @param addOverlayBitmap
     */

    public void setOverlayBitmap(Bitmap addOverlayBitmap) {
        // Hands the bitmap to the VideoMcLib singleton. Nothing in this class stores it per job.
        VideoMcLib.getInstance().setAddOverlayBitmap(addOverlayBitmap);
    }

    /**
     * Also clears mcLibChecked. The next isMcLibSupported call therefore probes again using
     * whatever file it is given.
     */
    public static void clearBitmapCache() {
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
        mcLibChecked = false;
    }

    /*****
     * 获取分辨率等级对应的标识
     */
    public static String getResolutionLabel(int resolutionLevel) {
        // Turns a level from getResolutionLevel into a label. The numbers do not follow size
        // order: getResolutionLevel("2560x1440") gives 4, which maps to "2K". Levels 0 and 1 and
        // any unknown value give an empty string.
        switch (resolutionLevel) {
            case 6:
                return "2K+";
            case 5:
                return "1296P";
            case 4:
                return "2K";
            case 3:
                return "1080P";
            case 2:
                return "720P";
            default:
                return "";
        }
    }

    /****
     * 是否为排除的华为机型
     */
    public static boolean isHuaweiModelBrand() {
        // True only when the brand string matches exactly and the model appears in
        // excludedModelsIOS. Both comparisons use equals, so they are case-sensitive.
        if ("HUAWEI".equals(android.os.Build.BRAND)) {
            for (String mode : excludedModelsIOS) {
                if (mode.equals(android.os.Build.MODEL)) {
                    VLog.v(logTag, "isMcLibConpressGreenOnIOS = false, android.os.Build.BRAND = " +
                            android.os.Build.BRAND + ", model = " + android.os.Build.MODEL);
                    return true;
                }
            }
        }
        return false;
    }

    /*****
     * 是否支持 VideoMcLib 处理，检测结果只计算一次
     *
     * @param url
     */
    public static boolean isMcLibSupported(String url) {
        // The file-existence check runs on every call, before the cache is consulted. A missing
        // file returns false and leaves the cached result untouched.
        if (!FileUtils.isFileExist(url)) {
            VLog.v(logTag, "isSuportMcLib url unexist:" + url);
            return false;
        }

        // After the first probe, every existing file gets the same answer. If file A probes as
        // supported, a later call with file B returns true without probing B.
        if (mcLibChecked) {
            return mcLibSupported;
        }

        mcLibSupported = MediaHelper.isSupport(url);

        mcLibChecked = true;
        VLog.i(logTag, "isSuportMcLib:" + mcLibSupported);

        return mcLibSupported;
    }

    /**
     * Returns null both when the cache has not been created yet and when the path has no entry.
     * Callers cannot tell these two cases apart.
     */
    public static List<Bitmap> getCachedBitmaps(String filePath) {
        if (bitmapCache != null) {
            return bitmapCache.get(filePath);
        }
        return null;
    }

    /**
     * The prefix is "f_sport_" when temp is true or the file name already contains "f_sport_", and
     * "f_video_" otherwise. For example, temp false with ".../clip.mp4" gives getTempDir(path) +
     * "/f_video_" + the normalized name + ".mp4".
     */
    public static String getCropTargetName(String path, boolean temp) {
        String newName = SportFileUtils.normalizeFileName(path);
        String preFix = "f_sport_";
        if (!temp && !FileUtils.getFileName(path).contains("f_sport_")) {
            preFix = "f_video_";
        }

        String newPath = getTempDir(path) + "/" + preFix + newName + "." + FileUtils.getFileExtension(path);
        VLog.v(logTag, "getCropVideoTargetName newName:" + newPath);
        return newPath;
    }

    public void setThumbCallback(ThumbCallBack thumbCallback) {
        VideoOperator.thumbCallback = thumbCallback;
    }

    /**
     * Same as extractVideoThumbInner with checkSize true. On the busy path this tries VideoLib
     * before returning the busy code.
     */
    public static int extractVideoThumb(String inputVideoFile, String outPutImgFile, String resolution, float time) {
        return extractVideoThumbInner(inputVideoFile, outPutImgFile, resolution, time, true);
    }

    /**
     * Tries up to three tiers in order. The first is a busy check on the media-scan thumbnailer,
     * the second is VideoMcLib, and the last is VideoLib. Returns 0 on success from any tier.
     */
    public static int extractVideoThumbInner(String inputVideoFile, String outPutImgFile, String resolution, float time, boolean checkSize) {
        // With two or more queued thumbnail tasks for this file, VideoMcLib is skipped. With
        // checkSize it attempts VideoLib once. Any failure, or checkSize false, returns the fixed
        // code 1118481.
        if (AppServices.getInstance().mediaScanManager.thumbnailer.getTaskCount(inputVideoFile) >= 2) {
            if (checkSize) {
                VLog.v(logTag, "extractImgFromVideo num >= 2 ");
                try {
                    if (VideoLib.getInstance().extractImgFromVideo(inputVideoFile, outPutImgFile, resolution, time) == 0) {
                        return 0;
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e.toString());
                }
            }
            return 1118481;
        }
        if (isMcLibSupported(inputVideoFile)) {
            VLog.i(logTag, "isMclicGetThumbPara start:mdec out of service");
            // VideoMcLib takes time scaled by one million, so time 2.5 becomes 2500000. The float
            // product is truncated to long.
            int r = VideoMcLib.getImgFromVideo(inputVideoFile, outPutImgFile, (long) (time * 1000 * 1000));
            if (r == 0) {
                return r;
            }
            // Apart from the log line, -3 behaves like any other non-zero result here: control
            // moves on to the last tier.
            if (r == -3) {
                VLog.i(logTag, "isMclicGetThumbParaFaild:mdec out of service");
            }
        }
        // The last tier needs both instance and thumbCallback set, even though this branch calls
        // VideoLib. Without them the result is -3.
        if(instance!=null&&thumbCallback!=null) {
            return VideoLib.getInstance().extractImgFromVideo(inputVideoFile, outPutImgFile, resolution, time);
        }else{
            VLog.i(logTag, "getVideoThumbByGlide:faild instance:"+instance);
            return -3;
        }
    }

    /**
     * Same tiers as extractVideoThumbInner, keyed by vi.path. The last tier calls
     * thumbCallback.thumbCall with the whole VideoItem instead of VideoLib.
     */
    public static int extractVideoThumbForFile(VideoItem vi, String outPutImgFile, String resolution, float time , boolean checkSize) {
        if (AppServices.getInstance().mediaScanManager.thumbnailer.getTaskCount(vi.path) >= 2) {
            if (checkSize) {
                VLog.v(logTag, "extractImgFromVideo num >= 2 ");
                try {
                    if (VideoLib.getInstance().extractImgFromVideo(vi.path, outPutImgFile, resolution, time) == 0) {
                        return 0;
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e.toString());
                }
            }
            return 1118481;
        }
        if (isMcLibSupported(vi.path)) {
            VLog.i(logTag, "isMclicGetThumbPara start:mdec out of service");
            int r = VideoMcLib.getImgFromVideo(vi.path, outPutImgFile, (long) (time * 1000 * 1000));
            if (r == 0) {
                return r;
            }
            if (r == -3) {
                VLog.i(logTag, "isMclicGetThumbParaFaild:mdec out of service");
            }
        }
        // When the callback tier is unavailable, the calling thread blocks for one second before
        // -3 is returned.
        if(instance!=null&&thumbCallback!=null) {
            VLog.v(logTag, "getVideoThumbByGlide inputFile:" + vi.path);
            return thumbCallback.thumbCall(vi, outPutImgFile);
        }else{
            VLog.i(logTag, "getVideoThumbByGlide:faild instance:"+instance);
            VThreadUtil.sleep(1000L);
            return -3;
        }
    }


    /**
     * Starts from "1920x1080", or from defaultResolution when that is non-empty. VideoMcLib
     * metadata is tried first and MediaStore second. If both give nothing, the default comes back:
     * an empty default and no MediaStore row yields "1920x1080".
     */
    public static String getVideoResolution(String videoPath, String defaultResolution) {
        String resolution = "1920x1080";
        if(!StringUtils.isEmpty(defaultResolution)){
            resolution = defaultResolution;
        }
        if (videoPath == null || videoPath.isEmpty()) {
            return resolution;
        }

        // The result is built as width + "x" + height, the same form getResolutionLevel parses.
        // Any exception from MediaHelper falls through to the MediaStore query.
        if (isMcLibSupported(videoPath)) {
            try {
                Uri uri = Uri.parse("file://" + videoPath);
                int width = MediaHelper.GetWidth(uri);
                int height = MediaHelper.GetHeight(uri);

                return width + "x" + height;
            } catch (Exception e) {
            }
        }

        String[] selectionArgs = {
                videoPath
        };

        // The sort string carries a LIMIT clause, so at most the newest row whose DATA equals
        // videoPath is read.
        Cursor cursor = AppServices.getInstance().context
                .getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + "=?",
                        selectionArgs, MediaStore.Video.Media.DATE_ADDED + " desc limit 0, 1");

        if (cursor != null) {
            if (cursor.moveToNext()) {
                // Reads the "resolution" column by name from that row. When the cursor has no row,
                // the default stays.
                resolution = cursor.getString(cursor.getColumnIndex("resolution"));
            }
            cursor.close();
        }
        VLog.v(logTag, "resolution=" + resolution);
        return resolution;
    }

    /**
     * Divides time by 1000 before the call, so 2500 is passed as 2.5.
     */
    public static Bitmap extractBitmap(String videoPath, float time) {
        return VideoMcLib.getInstance().extractImgFromVideo(videoPath, time / 1000);
    }

    /**
     * Builds the size string and converts time by 1000. For example, 320, 180 and 1500 become
     * "320x180" and 1.5. On the VideoMcLib tier, 1.5 then becomes 1500000.
     */
    public static int extractThumbWithSize(String inputVideoFile, String outPutImgFile, int w, int h, long time) {
        return extractVideoThumb(inputVideoFile, outPutImgFile, w + "x" + h, time / 1000.0F);
    }

    /**
     * With shouldBeyond1800ms true, the span from src to des is kept. Otherwise that span is
     * removed. Times arrive in milliseconds and are passed as seconds. Any exception returns -1.
     */
    public static int cutVideo(long srcCutTimeInMilliSecond, long desCutTimeInMilliSecond, long orgVideoMaxDuration,
                               String inputVideoFile, String outPutVideoFile, boolean shouldBeyond1800ms) {
        VLog.v(logTag, "inputFile=" + inputVideoFile + ",outPutFile=" + outPutVideoFile + ",isInclude=" + shouldBeyond1800ms);
        try {
            if (shouldBeyond1800ms) {
                // Passes the start and the span length. For src 2000 and des 5000 this is
                // splitVideo(2.0, 3.0).
                return VideoLib.getInstance().splitVideo((float) srcCutTimeInMilliSecond / 1000, (float) (desCutTimeInMilliSecond - srcCutTimeInMilliSecond) / 1000, inputVideoFile, outPutVideoFile);
            } else {
                if (srcCutTimeInMilliSecond == 0) {
                    // Removing a leading span keeps the tail. With max 10000, src 0 and des 4000
                    // this is splitVideo(4.0, 6.0).
                    return VideoLib.getInstance().splitVideo((float) desCutTimeInMilliSecond / 1000, (float) (orgVideoMaxDuration - desCutTimeInMilliSecond) / 1000, inputVideoFile, outPutVideoFile);
                } else if (desCutTimeInMilliSecond == orgVideoMaxDuration) {
                    // Removing a trailing span keeps the head from 0. With src 6000 and des equal
                    // to max this is splitVideo(0, 6.0).
                    return  VideoLib.getInstance().splitVideo(0, (float) srcCutTimeInMilliSecond / 1000, inputVideoFile, outPutVideoFile);
                } else {
                    // A span in the middle goes to delVideo with both ends in seconds. For
                    // example, 2000 and 5000 become 2.0 and 5.0.
                    return  VideoLib.getInstance().delVideo((float) srcCutTimeInMilliSecond / 1000, (float) desCutTimeInMilliSecond / 1000, inputVideoFile, outPutVideoFile);
                }
            }
        } catch (Exception e) {
            VLog.e(logTag, e);
        }
        return -1;
    }

    /**
     * Returns -1 for a null or empty path, or when MediaStore has no matching row. A value from
     * MediaHelper is returned as it comes. Any exception from MediaHelper falls through to
     * MediaStore, whose DURATION column is in milliseconds.
     */
    public static long getVideoDuration(String videoPath) {
        long duration = -1;
        if (videoPath == null || videoPath.isEmpty()) {
            return duration;
        }

        if (isMcLibSupported(videoPath)) {
            try {
                return MediaHelper.GetDuration(Uri.parse("file://" + videoPath));
            } catch (Exception e) {
            }
        }


        Cursor cursor = AppServices.getInstance().context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA
        }, MediaStore.Video.Media.DATA + "=?", new String[]{videoPath}, null);
        if (cursor != null) {
            // Rows are compared to videoPath again, and the first exact match supplies the
            // duration.
            while (cursor.moveToNext()) {
                if (videoPath.equals(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)))) {
                    duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    break;
                }
            }
            cursor.close();
        }
        return duration;
    }

    /**
     * Compares the long side with the short side, so orientation does not matter: "1080x1920"
     * rates 3, the same as "1920x1080". Empty text, text without "x", non-numeric parts or a zero
     * side all give 0. Parts after the second "x" are ignored.
     */
    public static int getResolutionLevel(String resolution) {
        VLog.v(logTag, "relution=" + resolution);
        if (StringUtils.isEmpty(resolution)) {
            return 0;
        }
        if (!resolution.contains("x")) {
            return 0;
        }

        String[] wh = resolution.split("x");
        if (wh == null || wh.length < 2) {
            return 0;
        }

        int[] iwh = new int[2];
        try {
            iwh[0] = Integer.parseInt(wh[0]);
            iwh[1] = Integer.parseInt(wh[1]);
        } catch (Exception ex) {
            VLog.e(logTag, ex);
            return 0;
        }

        VLog.v(logTag, "wh[0]=" + iwh[0] + ",wh[1]=" + iwh[1]);
        // The checks run in this order: 6, then 4, then 5. So "2560x1600" gives 6, "2560x1440"
        // gives 4 and "2304x1296" gives 5. "2400x1300" fails both 2560 tests and then gives 5.
        if (Math.max(iwh[0], iwh[1]) >= 2560 && Math.min(iwh[0], iwh[1]) >= 1600) {
            return 6;
        }
        if (Math.max(iwh[0], iwh[1]) >= 2560 && Math.min(iwh[0], iwh[1]) >= 1440) {
            return 4;
        }
        if (Math.max(iwh[0], iwh[1]) >= 2304 && Math.min(iwh[0], iwh[1]) >= 1296) {
            return 5;
        }

        if (Math.max(iwh[0], iwh[1]) >= 1920 && Math.min(iwh[0], iwh[1]) >= 1080) {
            return 3;
        }

        if (Math.max(iwh[0], iwh[1]) >= 1280 && Math.min(iwh[0], iwh[1]) >= 720) {
            return 2;
        }

        // Any positive size below 1280x720, such as "640x360", rates 1.
        if (Math.max(iwh[0], iwh[1]) > 0 && Math.min(iwh[0], iwh[1]) > 0) {
            return 1;
        }

        return 0;
    }

    public static String getTempTargetName(String url, boolean nextToSource) {
        String target = null;
        if (nextToSource) {
            // The name is the current time in milliseconds, so two calls in the same millisecond
            // give the same path. nextToSource true places it next to the source; false places it in the
            // temp folder.
            target = FileUtils.getFileUrlNoName(url) + "/" + System.currentTimeMillis() + "." + FileUtils.getFileExtension(url);
        } else {
            target = getTempDir(url) + "/" + System.currentTimeMillis() + "." + FileUtils.getFileExtension(url);
        }
        return target;
    }

    /**
     * Returns an empty list, never null, for a bad path, a non-video path or a missing file.
     * Frames come from the cache when present. Otherwise VideoMcLib decodes them, each one is sent
     * to the listener, and the list is cached under the path.
     */
    public static List<Bitmap> extractBitmapsFromVideo(float second, final String path, final StatsReporter listener) {
        VLog.v(logTag, "extractImgsFromVideo by VideoMcLib:");
        ArrayList<Bitmap> re = new ArrayList<>();

        if (path == null || path.isEmpty() || !FileUtils.isVideo(path)) {
            return re;
        }

        if (!new File(path).exists()) {
            return re;
        }

        List<Bitmap> bs = getCachedBitmaps(path);
        // A cache hit sends one onEvent with progress 100 and the whole list. The same list object
        // that sits in the cache is returned, so a caller that changes it also changes the cache.
        if (bs != null) {

            if (listener != null) {
                listener.onEvent(path, 100, bs);
            }
            VLog.v(logTag, "VideoMcLib:temp bitmap exsit:" + path);
            return bs;
        }
        bs = new ArrayList<>();

        VLog.v(logTag, "VideoMcLib:extractImgsFromVideo:" + path);
        long mstart = System.currentTimeMillis();
        VLog.v(logTag, "VideoMcLib:extractImgsFromVideo start: " + mstart);

        // Each frame reaches the listener with progress 100 while extraction runs. The list is
        // cached only after extraction returns, so a second call for the same path during that
        // time decodes again.
        bs.addAll(VideoMcLib.getInstance().extractImgsFromVideo(second, path, true,
                new VideoMcLib.OnExtractImgListener() {
                    @Override
                    public void onExtractImg(Bitmap b) {
                        if (listener != null) {
                            listener.onEvent(path, 100, b);
                        }
                    }
                }));
        // Requires onRelease to have created bitmapCache.
        bitmapCache.put(path, bs);

        VLog.v(logTag, "VideoMcLib extractImgsFromVideo end:cost-" + (System.currentTimeMillis() - mstart));
        return bs;
    }

    /**
     * Always extracts 10 frames with VideoLib, at 0, second, 2*second and so on, into a
     * "_vyoucrop_temp" folder. The folder sits under outputFolder when that is given, and
     * otherwise comes from getTempDir. It throws when stopped and returns null when the folder
     * holds no usable JPEG.
     */
    public static String[] extractImgsFromVideo(float second, final String path, String outputFolder, final StatsReporter listener) throws Exception {
        if (path == null || path.isEmpty() || !FileUtils.isVideo(path)) {
            return null;
        }

        if (!new File(path).exists()) {
            return null;
        }

        isExtractingImags = true;
        long mstart = System.currentTimeMillis();
        VLog.v(logTag, "extractImgsFromVideo:" + path + ", l = " + listener);
        VLog.v(logTag, "extractImgsFromVideo start: " + mstart);

        String cropFolder;
        if (outputFolder != null && !outputFolder.isEmpty()) {
            cropFolder = outputFolder + "/" + FileUtils.getUrlFileName(path) + "_vyoucrop_temp";
        } else {
            cropFolder = getTempDir(path);
        }
        FileUtils.createIfNoExists(cropFolder);
        String imgFolder = cropFolder + "/crop_";

        //无论如何抽图10张
        StatsReporter l = listener;
        // When no listener was passed, the listener is looked up again each iteration, so one
        // added by addListener mid-run is picked up. A listener whose isEnabled returns true
        // aborts the loop with an exception.
        for (int i = 0; i < 10; ++i) {
            if (l == null) {
                l = instance.listeners.get(path);
            }
            if (l != null && l.isEnabled()) {
                isExtractingImags = false;
                isForceStopExtractingImgs = false;
                throw new Exception("extractImgsFromVideo end failed.");
            }
            // Files are named crop_00.jpeg through crop_09.jpeg, because i stays below 10 after
            // the fixed "0".
            String outPutImgFile = imgFolder + "0" + i + ".jpeg";
            VLog.v(logTag,"VideoLib.getInstance().isOprating = " + VideoLib.getInstance().isOprating + ", isForceStopExtractingImgs = " + isForceStopExtractingImgs);
            // The loop stops before a frame when VideoLib reports isOprating or when
            // stopExtractImgs has raised the force-stop flag.
            if (VideoLib.getInstance().isOprating || isForceStopExtractingImgs) {
                VLog.e(logTag, "VideoLib.getInstance().isOprating, stop.");
                isExtractingImags = false;
                isForceStopExtractingImgs = false;
                throw new Exception("extractImgsFromVideo end failed.");
            }
            // Each frame is extracted at a fixed "96x54" size. With second 1.5, the frame at i = 4
            // is taken at 6.0.
            int rst = VideoLib.getInstance().extractImgFromVideo(path, outPutImgFile, "96x54", second * i);
            VLog.v(logTag, "l != null : " + (l != null));
            if (l != null) {
                // Progress runs from 10 at i = 0 to 100 at i = 9. It is sent even when rst is
                // non-zero.
                l.onEvent(path, ((i + 1) * 10), outPutImgFile);
            }
            TimeUtils.sleep(100);
            // After a 100 ms pause, a -5 result or a busy or stop signal aborts. Other non-zero
            // results let the loop continue.
            if(rst == -5 || VideoLib.getInstance().isOprating || isForceStopExtractingImgs) {
                VLog.v(logTag, "rst = " + rst + ", isOprating = " + VideoLib.getInstance().isOprating+", isForceStopExtractingImgs = "+isForceStopExtractingImgs);
                isExtractingImags = false;
                isForceStopExtractingImgs = false;
                throw new Exception("extractImgsFromVideo end failed.");
            }
        }
        isExtractingImags = false;
        isForceStopExtractingImgs = false;
        VLog.v(logTag, "extractImgsFromVideo end:cost-" + (System.currentTimeMillis() - mstart));

        File cropDir = new File(cropFolder);
        if (cropDir == null || !cropDir.exists() || !cropDir.isDirectory()) {
            return null;
        }

        boolean re = false;
        // The array comes from listing the whole folder, so it includes JPEGs from earlier runs,
        // not only these ten. File.list gives no defined order. Non-JPEG entries stay as bare
        // names.
        String[] cropImages = cropDir.list();
        if (cropImages != null) {
            for (int i = 0; i < cropImages.length; ++i) {
                if (cropImages[i].contains("_temp_cover.jpeg")) continue;
                if (cropImages[i].endsWith(".jpeg")) {
                    re = true;
                    cropImages[i] = cropFolder + "/" + cropImages[i];
                }
            }
        }
        if (re) {
            return cropImages;
        } else {
            return null;
        }
    }

    /**
     * Builds a name from the prefix, the source's createTime plus the cut start formatted as
     * yyyyMMddHHmmss in the default locale and time zone, "_", the cut length in whole seconds,
     * and "_H" for sport file names. For example, src 3000 and end 18500 give "_15", because 15500
     * / 1000 truncates to 15.
     */
    public static String getCropVideoTargetName(String oldUrl, long srcCutTimeInMilliSecond, long endCutTimeInMilliSecond) {
        VLog.v(logTag, "getCropVideoTargetName input:" + oldUrl);
        MediaItem oldItem = new VideoItem(FileUtils.getFileName(oldUrl), FileUtils.getFileUrlNoName(oldUrl) + "/");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String timeTag = timeFormatter.format(Long.valueOf(oldItem.createTime + srcCutTimeInMilliSecond));

        String preFix = "f_share_";
        if (FileUtils.getFileName(oldUrl).contains("f_sport_")) {
            preFix = "f_sport_";
        }
        String tempStr = (preFix + timeTag + "_" + (int) ((endCutTimeInMilliSecond - srcCutTimeInMilliSecond) / 1000));

        String tag = "";
        if (SportFileUtils.isSportFileName(FileUtils.getFileName(oldUrl))) {
            tag = "_H";
        }
        String newName = tempStr + tag;
        String newPath = getTempDir(oldUrl) + "/" + newName + "." + FileUtils.getFileExtension(oldUrl);
        VLog.v(logTag, "getCropVideoTargetName new:" + newPath);
        return newPath;
    }

    /**
     * Queues a job that puts mixFile's audio on the video at full quality. VideoMcLib is used when
     * allowed, and VideoLib is the fallback. Overlay jobs have no fallback and fail instead.
     * maxCutTimeMs reaches both engines in seconds, so 15000 becomes 15.0.
     */
    private void replaceAudioAsync(final String inputFile, final String outPutFile, final String mixFile, final boolean isAddOverlay, final long maxCutTimeMs, final String videoSizeLabel, StatsReporter l) {
        // A null or empty input or output path returns without any state, listener or callback.
        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        if (l != null) {
            listeners.put(outPutFile, l);
        }
        // State 0 is written on the caller's thread before queueing, so a caller can see the job
        // as waiting at once.
        states.put(outPutFile, 0);

        VThreadPool.start(new VRunnable("replaceAudio:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void vrun() {
                // The listener is read from listeners rather than the captured parameter, so one
                // replaced through addListener before the job starts receives the events.
                StatsReporter l = (listeners.get(outPutFile));
                // State 1 is written before the isEnabled check. A job dropped by that check ends
                // in state 3 with no callback, and its listener stays in listeners.
                states.put(outPutFile, 1);
                if (l != null) {
                    if (l.isEnabled()) {
                        states.put(outPutFile, 3);
                        return;
                    } else {
                        l.onStart(outPutFile);
                    }
                }

                int rst = 0;
                boolean isRunedMcLib = false;
                try {
                    // Every condition must hold for VideoMcLib. If the support probe, the model
                    // list or shouldTranscode rules it out, the else branch below runs.
                    if (isMcLibSupported(inputFile) && !isHuaweiModelBrand() && shouldTranscode(inputFile)) {
                        try {
                            // The callback is keyed by outPutFile, the same key as listeners and
                            // states, so its events and this tail address one entry.
                            rst = VideoMcLib.getInstance().replaceAudio(inputFile, mixFile, outPutFile, (maxCutTimeMs / 1000.0F), isAddOverlay, new ResamplerCallback(outPutFile, l, isAddOverlay));
                            isRunedMcLib = true;
                        } catch (Exception e) {
                            VLog.e(logTag, e.toString());
                            rst = -6;
                        }

                        if(rst != 0) {
                            // A result of -5 skips the VideoLib fallback, but rst stays non-zero,
                            // so the tail below still writes state 3 and calls onError. Any other
                            // failure, including -6 from the catch above, falls back to VideoLib
                            // unless an overlay is wanted.
                            if(rst != -5) {
                                if(isAddOverlay) {
                                    states.put(outPutFile, 3);
                                    l.onError(outPutFile);
                                    listeners.remove(outPutFile);
                                    return;
                                }else {
                                    rst = VideoLib.getInstance().replaceAudio(inputFile, mixFile, outPutFile, (maxCutTimeMs / 1000.0F));
                                    isRunedMcLib = false;
                                }
                            }
                        }
                    }else {
                        // VideoLib is never used for overlay jobs, so an overlay request without
                        // VideoMcLib fails at once.
                        if (isAddOverlay) {
                            states.put(outPutFile, 3);
                            l.onError(outPutFile);
                            listeners.remove(outPutFile);
                            return;
                        }
                        rst = VideoLib.getInstance().replaceAudio(inputFile, mixFile, outPutFile, (maxCutTimeMs / 1000.0F));
                        isRunedMcLib = false;
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(outPutFile, 3);
                    l = (listeners.get(outPutFile));
                    if (l != null) {
                        l.onError(outPutFile);
                        listeners.remove(outPutFile);
                    }
                    return;
                }

                l = (listeners.get(outPutFile));
                if (rst == 0) {
                    // A successful VideoMcLib run returns here without touching the state or the
                    // listener, because ResamplerCallback.onFinish already wrote state 2, called
                    // onFinish and removed the listener. Doing it here as well would report success
                    // twice.
                    if(isRunedMcLib){
                        return;
                    }
                    states.put(outPutFile, 2);
                    if (l != null) {
                        l.onFinish(outPutFile);
                    }
                } else {
                    states.put(outPutFile, 3);
                    if (l != null) {
                        l.onError(outPutFile);
                    }
                }
                listeners.remove(outPutFile);
            }
        });
    }

    /**
     * Bridges VideoMcLib events to the StatsReporter registered under path. Despite the
     * constructor's parameter name, path is the output file, the key into listeners and states.
     * This class owns the success step of every VideoMcLib job.
     */
    private class ResamplerCallback implements VideoResampler.VideoResamplerListener {
        /**
         * Starts at -1 so the first progress value passes. Later values pass only when higher: 5,
         * 5, 4, 7 forward just 5 and 7.
         */
        int lastPorgress = -1;
        /**
         * Same filter as lastPorgress, but it applies to presentation times in onPorgressDetail.
         * Times 1000, 1000, 2000 forward two events.
         */
        long lastPresentTime = -1;
        boolean isAddOverlay = false;
        /**
         * Starts as the constructor's listener. Each looked-up event overwrites it, even with
         * null. onInterrupt and onEncodeEx read only this field.
         */
        StatsReporter listener;
        String path;

        ResamplerCallback(String inPutImgFile, StatsReporter l, boolean isAddOverlay) {
            this.listener = l;
            this.path = inPutImgFile;
            this.isAddOverlay = isAddOverlay;
        }

        /**
         * Looks the listener up on every event, so a replacement through addListener takes effect.
         * Once the entry is gone, progress stops and the cached listener becomes null.
         */
        @Override
        public void onProgress(Uri uri, int porgress) {
            VLog.d(logTag, "uri:" + uri.getPath() + " progress:" + porgress);
            StatsReporter l = (listeners.get(path));
            listener = l;
            if (l == null) {
                return;
            }

            if (lastPorgress >= porgress) {
                return;
            }
            lastPorgress = porgress;
            l.onEvent(path, lastPorgress, null);
        }

        /**
         * For jobs without an overlay it does nothing. The failure is then handled by the result
         * code that vrun checks, which may retry through VideoLib.
         */
        @Override
        public void onError(Uri uri) {
            if(!isAddOverlay) {
                VLog.e(logTag, "isAddOverlay = false, onError return.");
                return;
            }
            states.put(path, 3);
            StatsReporter l = (listeners.get(path));
            listener = l;
            if (l == null) {
                return;
            }
            l.onError(path);
            listeners.remove(path);
        }

        @Override
        public void onFinish(Uri uri) {
            // Success: state 2, then onFinish, then removal, so the job's own tail has nothing left
            // to report.
            states.put(path, 2);
            StatsReporter l = (listeners.get(path));
            listener = l;
            if (l == null) {
                return;
            }
            l.onFinish(path);
            listeners.remove(path);
        }

        @Override
        public void onInterrupt(Uri uri) {
            // Uses the listener cached by the last event instead of listeners, so it still fires
            // after onFinish or onError removed the entry.
            StatsReporter l = listener;
            if (l == null) {
                return;
            }
            l.onPause(path);
        }

        /**
         * Forwards progress, presentation time and duration together. Duplicates are filtered by
         * time, not by progress.
         */
        @Override
        public void onPorgressDetail(Uri uri, int porgress, long presentationTime, long duration) {
            VLog.d(logTag, "uri:" + uri.getPath() + " progress:" + porgress + ", presentationTime = " + presentationTime + ", maxTime = " + duration);
            StatsReporter l = (listeners.get(path));
            listener = l;
            if (l == null) {
                return;
            }
            if (lastPresentTime >= presentationTime) {
                return;
            }
            lastPresentTime = presentationTime;
            l.onProgress(path, porgress, presentationTime, duration, null);
        }

        /**
         * Passes msg and bitrate through unchanged, without a map lookup.
         */
        @Override
        public void onEncodeEx(Uri ut, String msg, String bitrate) {
            StatsReporter l = listener;
            if (l == null) {
                return;
            }
            l.onRecord(path, msg, bitrate);
        }

        @Override
        public void onStart(Uri uri) {
            VLog.d(logTag, "onStart uri:" + uri.getPath());
            StatsReporter l = (listeners.get(path));
            listener = l;
            if (l == null) {
                return;
            }
            VLog.d(logTag, "onStart uri:" + uri.getPath() + " vl != null");
            // vrun already sent onStart before calling VideoMcLib, so a listener can see it twice.
            l.onStart(path);
        }
    }

    /**
     * Same lifecycle as replaceAudioAsync, with compression. VideoMcLib gets maxCutTimeMs as raw
     * milliseconds, while VideoLib gets seconds: 15000 versus 15.0.
     */
    private void zipAndReplaceAudioAsync(final String inputFile, final String outPutFile, final String mixFile, final boolean isAddOverlay, final long maxCutTimeMs, StatsReporter l) {
        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        if (l != null) {
            listeners.put(outPutFile, l);
        }
        states.put(outPutFile, 0);

        VThreadPool.start(new VRunnable("zipAndReplaceAudio:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void vrun() {
                StatsReporter l = (listeners.get(outPutFile));
                states.put(outPutFile, 1);
                if (l != null) {
                    if (l.isEnabled()) {
                        states.put(outPutFile, 3);
                        return;
                    } else {
                        l.onStart(outPutFile);
                    }
                }

                int rst = 0;
                boolean isRunedMcLib = false;
                try {
                    if (isMcLibSupported(inputFile) && !isHuaweiModelBrand() && shouldTranscode(inputFile)) {
                        // There is no inner try here. An exception from VideoMcLib goes to the
                        // outer catch and ends in state 3 without trying VideoLib.
                        rst = VideoMcLib.getInstance().zipAndReplaceAudio(inputFile, mixFile, outPutFile, maxCutTimeMs,
                                isAddOverlay, new ResamplerCallback(outPutFile, l, isAddOverlay));
                        isRunedMcLib = true;
                        if(rst != 0) {
                            if(rst != -5) {
                                if(isAddOverlay) {
                                    states.put(outPutFile, 3);
                                    l.onError(outPutFile);
                                    listeners.remove(outPutFile);
                                    return;
                                }else {
                                    rst = VideoLib.getInstance().zipAndReplaceAudio(inputFile, mixFile, outPutFile,
                                            maxCutTimeMs / 1000.0F);
                                    isRunedMcLib = false;
                                }

                            }
                        }
                    } else {
                        if (isAddOverlay) {
                            states.put(outPutFile, 3);
                            l.onError(outPutFile);
                            listeners.remove(outPutFile);
                            return;
                        }
                        rst = VideoLib.getInstance().zipAndReplaceAudio(inputFile, mixFile, outPutFile,
                                maxCutTimeMs / 1000.0F);
                        isRunedMcLib = false;
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(outPutFile, 3);
                    l = (listeners.get(outPutFile));
                    if (l != null) {
                        l.onError(outPutFile);
                        listeners.remove(outPutFile);
                    }
                    return;
                }

                l = (listeners.get(outPutFile));
                if (rst == 0) {
                    if(isRunedMcLib){
                        return;
                    }
                    states.put(outPutFile, 2);
                    if (l != null) {
                        l.onFinish(outPutFile);
                    }
                } else {
                    states.put(outPutFile, 3);
                    if (l != null) {
                        l.onError(outPutFile);
                    }
                }
                listeners.remove(outPutFile);
            }
        });
    }

    /**
     * Same lifecycle as replaceAudioAsync, but it strips audio. Even where VideoMcLib is allowed,
     * a job without an overlay whose label is below level 4 goes straight to VideoLib.
     */
    private void muteVideoAsync(final String inputFile, final String outPutFile, final boolean isAddOverlay, final String videoSizeLabel, StatsReporter l) {
        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        if (l != null) {
            listeners.put(outPutFile, l);
        }
        states.put(outPutFile, 0);

        VThreadPool.start(new VRunnable("MuteVideo:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void vrun() {
                StatsReporter l = (listeners.get(outPutFile));
                states.put(outPutFile, 1);
                if (l != null) {
                    if (l.isEnabled()) {
                        states.put(outPutFile, 3);
                        return;
                    } else {
                        l.onStart(outPutFile);
                    }
                }

                int rst = 0;
                boolean isRunedMcLib = false;
                try {
                    if (isMcLibSupported(inputFile) && !isHuaweiModelBrand() && shouldTranscode(inputFile)) {
                        // "1920x1080" is level 3, so it goes to VideoLib when there is no overlay.
                        // "2560x1440" is level 4 and goes to VideoMcLib. An empty label is level
                        // 0.
                        if (!isAddOverlay && getResolutionLevel(videoSizeLabel) < 4) {
                            rst = VideoLib.getInstance().muteVideo(inputFile, outPutFile);
                            isRunedMcLib = false;
                        } else {
                            try {
                                rst = VideoMcLib.getInstance().muteVideo(inputFile, outPutFile, isAddOverlay, new ResamplerCallback(outPutFile, l, isAddOverlay));
                                isRunedMcLib = true;
                            } catch (Exception e) {
                                VLog.e(logTag, e.toString());
                                rst = -6;
                            }

                            if (rst != 0) {
                                if (rst != -5) {
                                    if(isAddOverlay) {
                                        states.put(outPutFile, 3);
                                        l.onError(outPutFile);
                                        listeners.remove(outPutFile);
                                        return;
                                    }else {
                                        rst = VideoLib.getInstance().muteVideo(inputFile, outPutFile);
                                        isRunedMcLib = false;
                                    }
                                }
                            }
                        }
                    }else {
                        if (isAddOverlay) {
                            states.put(outPutFile, 3);
                            l.onError(outPutFile);
                            listeners.remove(outPutFile);
                            return;
                        }
                        rst = VideoLib.getInstance().muteVideo(inputFile, outPutFile);
                        isRunedMcLib = false;
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(outPutFile, 3);
                    l = (listeners.get(outPutFile));
                    if (l != null) {
                        l.onError(outPutFile);
                        listeners.remove(outPutFile);
                    }
                    return;
                }

                l = (listeners.get(outPutFile));
                if (rst == 0) {
                    if(isRunedMcLib){
                        return;
                    }
                    states.put(outPutFile, 2);
                    if (l != null) {
                        l.onFinish(outPutFile);
                    }
                } else {
                    states.put(outPutFile, 3);
                    if (l != null) {
                        l.onError(outPutFile);
                    }
                }
                listeners.remove(outPutFile);
            }
        });
    }

    /**
     * Compresses and strips audio, using the same branching as zipAndReplaceAudioAsync. A
     * VideoMcLib exception also skips the VideoLib fallback here.
     */
    private void zipAndMuteVideoAsync(final String inputFile, final String outPutFile, final boolean isAddOverlay, StatsReporter l) {
        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        if (l != null) {
            listeners.put(outPutFile, l);
        }
        states.put(outPutFile, 0);

        VThreadPool.start(new VRunnable("zipAndMuteVideo:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void vrun() {
                StatsReporter l = (listeners.get(outPutFile));
                states.put(outPutFile, 1);
                if (l != null) {
                    if (l.isEnabled()) {
                        states.put(outPutFile, 3);
                        return;
                    } else {
                        l.onStart(outPutFile);
                    }
                }

                int rst = 0;
                boolean isRunedMcLib = false;
                try {
                    if (isMcLibSupported(inputFile) && !isHuaweiModelBrand() && shouldTranscode(inputFile)) {
                        rst = VideoMcLib.getInstance().zipAndMuteVideo(inputFile, outPutFile, isAddOverlay, new ResamplerCallback(outPutFile, l, isAddOverlay));
                        isRunedMcLib = true;
                        if(rst != 0) {
                            if(rst  != -5) {
                                if(isAddOverlay) {
                                    states.put(outPutFile, 3);
                                    l.onError(outPutFile);
                                    listeners.remove(outPutFile);
                                    return;
                                }else {
                                    rst = VideoLib.getInstance().zipAndMuteVideo(inputFile, outPutFile);
                                    isRunedMcLib = false;
                                }
                            }
                        }
                    } else {
                        if (isAddOverlay) {
                            states.put(outPutFile, 3);
                            l.onError(outPutFile);
                            listeners.remove(outPutFile);
                            return;
                        }
                        rst = VideoLib.getInstance().zipAndMuteVideo(inputFile, outPutFile);
                        isRunedMcLib = false;
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(outPutFile, 3);
                    l = (listeners.get(outPutFile));
                    if (l != null) {
                        l.onError(outPutFile);
                        listeners.remove(outPutFile);
                    }
                    return;
                }

                l = (listeners.get(outPutFile));
                if (rst == 0) {
                    if(isRunedMcLib){
                        return;
                    }
                    states.put(outPutFile, 2);
                    if (l != null) {
                        l.onFinish(outPutFile);
                    }
                } else {
                    states.put(outPutFile, 3);
                    if (l != null) {
                        l.onError(outPutFile);
                    }
                }
                listeners.remove(outPutFile);
            }
        });
    }

    /**
     * Keeps the video at full quality. VideoMcLib runs only for level 4 and up or when an overlay
     * is wanted. Otherwise the file is copied. The early branches report synchronously on the
     * caller's thread.
     */
    private void keepVideoMaxQualityAsync(final String inputFile, final String outPutFile, final boolean isAddOverlay, final String videoSizeLabel, StatsReporter l) {
        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        // When input and output are the same path, nothing is copied. The job reports success at
        // once, and the listener is never registered.
        if(inputFile.equals(outPutFile)) {
            setState(outPutFile, 2);
            if (l!= null ) {
                l.onFinish(outPutFile);
            }
            return;
        }

        // Copies the file unchanged, synchronously on the caller's thread, when VideoMcLib cannot
        // run or the source is below level 4 without an overlay. An empty or unparsable label is
        // level 0 and also copies. The listener is never put in listeners on this path.
        if (!isMcLibSupported(inputFile) || isHuaweiModelBrand() || !shouldTranscode(inputFile) || (getResolutionLevel(videoSizeLabel) < 4 && !isAddOverlay)) {
            if(FileUtils.copyFile(inputFile, outPutFile)){
                setState(outPutFile, 2);
                if (l!= null ) {
                    l.onFinish(outPutFile);
                }
            }else {
                setState(outPutFile, 3);
                if (l!= null ) {
                    l.onError(outPutFile);
                }
            }
            return;
        }

        if (l != null) {
            listeners.put(outPutFile, l);
        }
        // State 0 and the listener are written only for jobs that reach the pool.
        states.put(outPutFile, 0);

        VThreadPool.start(new VRunnable("keepVideoMaxQuality:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void vrun() {
                StatsReporter l = (listeners.get(outPutFile));
                states.put(outPutFile, 1);
                if (l != null) {
                    if (l.isEnabled()) {
                        states.put(outPutFile, 3);
                        return;
                    } else {
                        l.onStart(outPutFile);
                    }
                }

                int rst = 0;
                boolean isRunedMcLib = false;
                try {
                    try {
                        // No support check runs inside vrun, because the caller-side test above
                        // has already passed for this path.
                        rst = VideoMcLib.getInstance().keepVideo(inputFile, outPutFile, isAddOverlay, new ResamplerCallback(outPutFile, l, isAddOverlay));
                        isRunedMcLib = true;
                    } catch (Exception e) {
                        VLog.e(logTag, e.toString());
                        rst = -6;
                    }
                    if (rst != 0) {
                        if(rst != -5) {
                            if (isAddOverlay) {
                                states.put(outPutFile, 3);
                                l.onError(outPutFile);
                                listeners.remove(outPutFile);
                                return;
                            } else {
                                // Without an overlay, the fallback copies the file instead of
                                // calling VideoLib. The copy result becomes rst 0 or -1.
                                // isRunedMcLib is cleared so the tail reports the outcome.
                                if(FileUtils.copyFile(inputFile, outPutFile)){
                                    rst = 0;
                                }else {
                                    VLog.i(logTag, "COPY inputVideoFile :" + inputFile + " to outPutFile:"+outPutFile+"faild");
                                    rst = -1;
                                }
                                isRunedMcLib = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(outPutFile, 3);
                    l = (listeners.get(outPutFile));
                    if (l != null) {
                        l.onError(outPutFile);
                        listeners.remove(outPutFile);
                    }
                    return;
                }

                l = (listeners.get(outPutFile));
                if (rst == 0) {
                    if(isRunedMcLib){
                        return;
                    }
                    states.put(outPutFile, 2);
                    if (l != null) {
                        l.onFinish(outPutFile);
                    }
                } else {
                    states.put(outPutFile, 3);
                    if (l != null) {
                        l.onError(outPutFile);
                    }
                }
                listeners.remove(outPutFile);
            }
        });
    }

    /**
     * Compresses the video, with the same VideoMcLib-first branching as zipAndMuteVideoAsync. The
     * fallback is VideoLib.zipVideo, and a VideoMcLib exception goes to the outer catch.
     */
    private void zipVideoAsync(final String inputFile, final String outPutFile, final boolean isAddOverlay, StatsReporter l) {
        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        if (l != null) {
            listeners.put(outPutFile, l);
        }
        states.put(outPutFile, 0);

        VThreadPool.start(new VRunnable("zipVideo:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void vrun() {
                StatsReporter l = (listeners.get(outPutFile));
                states.put(outPutFile, 1);
                if (l != null) {
                    if (l.isEnabled()) {
                        states.put(outPutFile, 3);
                        return;
                    } else {
                        l.onStart(outPutFile);
                    }
                }

                int rst = 0;
                boolean isRunedMcLib = false;
                try {
                    if (isMcLibSupported(inputFile) && !isHuaweiModelBrand() && shouldTranscode(inputFile)) {
                        rst = VideoMcLib.getInstance().zipVideo(inputFile, outPutFile, isAddOverlay, new ResamplerCallback(outPutFile, l, isAddOverlay));
                        isRunedMcLib = true;
                        VLog.v(logTag, "VideoMcLib.getInstance().zipVideo 111 rst = " + rst);
                        if(rst != 0) {
                            if(rst != -5) {
                                if (isAddOverlay) {
                                    states.put(outPutFile, 3);
                                    l.onError(outPutFile);
                                    listeners.remove(outPutFile);
                                    return;
                                } else {
                                    VLog.v(logTag, "VideoLib.getInstance().zipVideo 111");
                                    rst = VideoLib.getInstance().zipVideo(inputFile, outPutFile);
                                    isRunedMcLib = false;
                                }
                            }
                        }
                    } else {
                        if (isAddOverlay) {
                            states.put(outPutFile, 3);
                            l.onError(outPutFile);
                            listeners.remove(outPutFile);
                            return;
                        }
                        VLog.v(logTag,"VideoLib.getInstance().zipVideo 2222"+rst);
                        rst = VideoLib.getInstance().zipVideo(inputFile, outPutFile);
                        isRunedMcLib = false;
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(outPutFile, 3);
                    l = (listeners.get(outPutFile));
                    if (l != null) {
                        l.onError(outPutFile);
                        listeners.remove(outPutFile);
                    }
                    return;
                }

                l = (listeners.get(outPutFile));
                VLog.v(logTag, "zipVideo rst = " + rst+", isMclib = " + isRunedMcLib + ", listener = " + l);
                if (rst == 0) {
                    if(isRunedMcLib){
                        return;
                    }
                    states.put(outPutFile, 2);
                    if (l != null) {
                        l.onFinish(outPutFile);
                    }
                } else {
                    states.put(outPutFile, 3);
                    if (l != null) {
                        l.onError(outPutFile);
                    }
                }
                listeners.remove(outPutFile);
            }
        });
    }

    /**
     * Uses VideoLib only, so no ResamplerCallback runs and this tail always reports. It takes no
     * overlay flag. processVideo's keep-quality mixing therefore applies no overlay.
     */
    public void mixAudioAsync(final String inputFile, final String outPutFile, final String mixFile, final long maxCutTimeMs, StatsReporter l) {
        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        if (l != null) {
            listeners.put(outPutFile, l);
        }
        states.put(outPutFile, 0);

        VThreadPool.start(new VRunnable("mixAudio:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void vrun() {
                StatsReporter l = (listeners.get(outPutFile));
                states.put(outPutFile, 1);
                if (l != null) {
                    if (l.isEnabled()) {
                        states.put(outPutFile, 3);
                        return;
                    } else {
                        l.onStart(outPutFile);
                    }
                }

                int rst = 0;
                try {
                    // maxCutTimeMs is passed in seconds, so 15000 becomes 15.0.
                    rst = VideoLib.getInstance().mixAudio(inputFile, mixFile, outPutFile, (maxCutTimeMs / 1000.0F));
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(outPutFile, 3);
                    l = (listeners.get(outPutFile));
                    if (l != null) {
                        l.onError(outPutFile);
                        listeners.remove(outPutFile);
                    }
                    return;
                }

                l = (listeners.get(outPutFile));
                if (rst == 0) {
                    states.put(outPutFile, 2);
                    if (l != null) {
                        l.onFinish(outPutFile);
                    }
                } else {
                    states.put(outPutFile, 3);
                    if (l != null) {
                        l.onError(outPutFile);
                    }
                }
                listeners.remove(outPutFile);
            }
        });
    }

    /**
     * Compresses and mixes audio. VideoMcLib gets raw milliseconds and VideoLib gets seconds, as
     * in zipAndReplaceAudioAsync.
     */
    public void zipAndMixAudioAsync(final String inputFile, final String outPutFile, final String mixFile, final boolean isAddOverlay, final long maxCutTimeMs, StatsReporter l) {
        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        if (l != null) {
            listeners.put(outPutFile, l);
        }
        states.put(outPutFile, 0);

        VThreadPool.start(new VRunnable("zipAndMixAudio:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void vrun() {
                StatsReporter l = (listeners.get(outPutFile));
                states.put(outPutFile, 1);
                if (l != null) {
                    if (l.isEnabled()) {
                        states.put(outPutFile, 3);
                        return;
                    } else {
                        l.onStart(outPutFile);
                    }
                }

                int rst = 0;
                boolean isRunedMcLib = false;
                try {
                    if (isMcLibSupported(inputFile) && !isHuaweiModelBrand() && shouldTranscode(inputFile)) {
                        rst = VideoMcLib.getInstance().zipAndMixAudio(inputFile, mixFile, outPutFile, maxCutTimeMs,
                                isAddOverlay, new ResamplerCallback(outPutFile, l, isAddOverlay));
                        isRunedMcLib = true;
                        // The combined test matches the nested form used elsewhere. Only codes
                        // other than 0 and -5 reach the overlay check or the VideoLib retry.
                        if(rst != 0 && rst != -5) {
                            if(isAddOverlay) {
                                states.put(outPutFile, 3);
                                l.onError(outPutFile);
                                listeners.remove(outPutFile);
                                return;
                            }else {
                                rst = VideoLib.getInstance().zipAndMixAudio(inputFile, mixFile, outPutFile, maxCutTimeMs / 1000.0F);
                                isRunedMcLib = false;
                            }
                        }
                    }else {
                        if (isAddOverlay) {
                            states.put(outPutFile, 3);
                            l.onError(outPutFile);
                            listeners.remove(outPutFile);
                            return;
                        }
                        rst = VideoLib.getInstance().zipAndMixAudio(inputFile, mixFile, outPutFile,
                                maxCutTimeMs / 1000.0F);
                        isRunedMcLib = false;
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(outPutFile, 3);
                    l = (listeners.get(outPutFile));
                    if (l != null) {
                        l.onError(outPutFile);
                        listeners.remove(outPutFile);
                    }
                    return;
                }

                l = (listeners.get(outPutFile));
                if (rst == 0) {
                    if(isRunedMcLib){
                        return;
                    }
                    states.put(outPutFile, 2);
                    if (l != null) {
                        l.onFinish(outPutFile);
                    }
                } else {
                    states.put(outPutFile, 3);
                    if (l != null) {
                        l.onError(outPutFile);
                    }
                }
                listeners.remove(outPutFile);
            }
        });
    }

    /**
     * Deletes the "_vyoucrop_temp" folder that holds imgPath. The marker has 14 characters, so
     * "/x/a_vyoucrop_temp/crop_00.jpeg" is cut to "/x/a_vyoucrop_temp". A path without the marker
     * is ignored.
     */
    public void deleteTempFolder(String imgPath) {
        if (imgPath == null) return;
        int srcEndIndex = imgPath.indexOf("_vyoucrop_temp");
        if (srcEndIndex >= 0) {
            srcEndIndex += 14;
            FileUtils.DeleteFolder(imgPath.substring(0, srcEndIndex), null);
        }
    }

    /**
     * Lists only the getTempDir folder of s. Frames that extractImgsFromVideo wrote under a custom
     * outputFolder are not found here. Returns null for a bad or missing video, or when no usable
     * JPEG is present.
     */
    public static String[] getExtractedImgPaths(String s) {
        if (s == null || s.isEmpty() || !FileUtils.isVideo(s)) {
            return null;
        }

        if (!new File(s).exists()) {
            return null;
        }

        String dir = getTempDir(s);
        File cropDir = new File(dir);
        if (cropDir != null && cropDir.exists() && cropDir.isDirectory()) {
            String[] cropImages = cropDir.list();
            boolean re = false;
            if (cropImages != null) {
                for (int i = 0; i < cropImages.length; ++i) {
                    // Both cover names end in "_temp_cover.jpeg" and are skipped. As in
                    // extractImgsFromVideo, skipped entries keep bare names in the array.
                    if (cropImages[i].contains("_temp_cover.jpeg")) continue;
                    if (cropImages[i].endsWith(".jpeg")) {
                        re = true;
                        cropImages[i] = dir + "/" + cropImages[i];
                    }
                }
            }
            if (re) {
                return cropImages;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the frame folder for src, creating it if needed. Normally the folder is
     * StorageManager.tmpDir plus the file name plus "_vyoucrop_temp". A src that already contains
     * the marker is resolved through getFileNameNoEx instead. Returns null for null src.
     */
    public static String getTempDir(String src) {
        if (src == null) {
            return null;
        }

        String defaultSuffix = StorageManager.tmpDir + FileUtils.getUrlFileName(src) + "_vyoucrop_temp";
        if (src.contains("_vyoucrop_temp")) {
            defaultSuffix = FileUtils.getFileNameNoEx(src) + "_vyoucrop_temp";
        }

        FileUtils.createIfNoExists(defaultSuffix);
        File nomediaFile = new File(defaultSuffix + ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                // A .nomedia file in the folder tells Android's media scanner to skip the images
                // in it. A failure to create it is only logged.
                new File(defaultSuffix, ".nomedia").createNewFile();
            } catch (IOException e) {
                VLog.e(logTag, e);
            }
        }
        return defaultSuffix;
    }

    /**
     * The cover name ends in "_temp_cover.jpeg", so both listing methods skip it when they gather
     * frames.
     */
    public static String getTempCoverPath(String src) {
        if (src == null) {
            return null;
        }

        String defaultSuffix;
        if (src.contains("_vyoucrop_temp")) {
            defaultSuffix = FileUtils.getFileNameNoEx(src) + "_temp_cover.jpeg";
        } else {
            defaultSuffix = getTempDir(src) + "/" + FileUtils.getUrlFileName(src) + "_temp_cover.jpeg";
        }
        return defaultSuffix;
    }

    /**
     * Same rule as getTempCoverPath, with "2" before the suffix. The name still contains
     * "_temp_cover.jpeg", so listings skip it too.
     */
    public static String getSecondCoverPath(String src) {
        if (src == null) {
            return null;
        }

        String defaultSuffix;
        if (src.contains("_vyoucrop_temp")) {
            defaultSuffix = FileUtils.getFileNameNoEx(src) + "2_temp_cover.jpeg";
        } else {
            defaultSuffix = getTempDir(src) + "/" + FileUtils.getUrlFileName(src) + "2_temp_cover.jpeg";
        }
        return defaultSuffix;
    }

    /**
     * Uses the same prefix rule as getCropTargetName, with isVideo in the place of temp. For
     * example, isVideo false with ".../clip.mp4" gives ".../f_video_" + the normalized name +
     * "_H264.mp4".
     */
    public static String getTempH264Path(String src, boolean isVideo) {
        String newName = SportFileUtils.normalizeFileName(src);
        String preFix = "f_sport_";
        if (!isVideo && !FileUtils.getFileName(src).contains("f_sport_")) {
            preFix = "f_video_";
        }
        String newPath = getTempDir(src) + "/" + preFix + newName + "_H264" + "." + FileUtils.getFileExtension(src);
        VLog.v(logTag, "getTempH264VideoTargetName newName:" + newPath);
        return newPath;
    }

    /**
     * Keyed by the input path rather than an output. Frames go to the bitmap cache when VideoMcLib
     * is supported, and to JPEG files otherwise.
     */
    public void getVideoThumbAsync(final float second, final String path, final String outputFolder, final StatsReporter l) {
        if (path == null || path.isEmpty()) {
            return;
        }

        if (l != null) {
            listeners.put(path, l);
        }
        states.put(path, 0);

        VThreadPool.start(new VRunnable("getVideoThum:" + FileUtils.getFileName(path)) {
            @Override
            public void vrun() {
                StatsReporter l = (listeners.get(path));
                if (l != null) {
                    // Unlike the edit jobs, a dropped job here writes no state 3. Its state stays
                    // 0 and its listener stays registered.
                    if (l.isEnabled()) {
                        return;
                    } else {
                        l.onStart(path);
                    }
                }

                states.put(path, 1);
                try {
                    // Exceptions from the VideoMcLib extraction are swallowed, so the job still
                    // ends in state 2. Only extractImgsFromVideo failures reach state 3.
                    if (isMcLibSupported(path)) {
                        try {
                            extractBitmapsFromVideo(second, path, l);
                        } catch (Exception e) {
                            VLog.e(logTag, e);
                        }
                    } else {
                        extractImgsFromVideo(second, path, outputFolder, l);
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(path, 3);
                    l = (listeners.get(path));
                    if (l != null) {
                        l.onError(path);
                        listeners.remove(path);
                    }
                    return;
                }
                states.put(path, 2);
                l = (listeners.get(path));
                if (l != null) {
                    l.onFinish(path);
                    listeners.remove(path);
                }
            }
        });
    }

    /**
     * Only raises the flag while an extraction is running, so a stop sent before
     * extractImgsFromVideo starts is lost. The loop reads the flag before and after each frame.
     */
    public static void stopExtractImgs() {
        VLog.v(logTag, "stopExtractImges isExtractingImags = " + isExtractingImags);
        if (isExtractingImags) {
            isForceStopExtractingImgs = true;
        }
    }

    public void stopMcLib() {
        VideoMcLib.getInstance().stop();
    }

    /**
     * Both calls run inside one try. An exception from the VideoLib call skips the VideoMcLib
     * call, and exceptions are swallowed.
     */
    public void stopAsync() {
        try {
            VideoLib.getInstance().stopAsync();
            VideoMcLib.getInstance().stopAsync();
        } catch (Exception ex) {
        }
    }

    /**
     * Reports with a null path, because this job has no file key. It asks VideoLib to stop, then
     * polls every 100 ms while VideoLib is still busy and not yet stopped.
     */
    public void stopConvertAsync(final StatsReporter l) {
        VThreadPool.start(new VRunnable("stop covert....") {
            @Override
            public void vrun() {
                if (l != null) {
                    l.onStart(null);
                }

                // The 5000 ms budget at 100 ms per check allows at most 50 checks before giving
                // up.
                int remain = 5000;
                try {
                    VideoLib.getInstance().stopConvert();
                    while (VideoLib.getInstance().isOprating && !VideoLib.getInstance().isStoppedConvert() && remain > 0) {
                        try {
                            Thread.sleep(100);
                            remain -= 100;
                        } catch (InterruptedException e) {
                            VLog.e(logTag, e);
                            if (l != null) {
                                l.onError(null);
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    if (l != null) {
                        l.onError(null);
                    }
                    return;
                }

                // A timeout is only logged; onFinish still follows as the finish signal.
                if (remain <= 0) {
                    VLog.e(logTag, "stop wait timeout.");
                }
                if (l != null) {
                    l.onFinish(null);
                }
            }
        });
    }

    /**
     * Picks one job from isMuted, mixFile and isKeepVideoMaxQuality. Muted with a mix replaces
     * audio, muted without one mutes, unmuted with a mix mixes, and neither keeps or compresses.
     * For example, isMuted false, mixFile "a.aac" and keep false run zipAndMixAudioAsync.
     */
    public void processVideo(final String inputFile, final String outPutFile, final boolean isKeepVideoMaxQuality, final boolean isAddOverlay, final boolean isMuted, final String mixFile, final long maxCutTimeMs, final String videoSizeLabel, StatsReporter l) {
        VLog.d(logTag, "inputFile:" + inputFile);
        VLog.d(logTag, "zipOutputFile:" + outPutFile);
        VLog.d(logTag, "isKeepQuality:" + isKeepVideoMaxQuality);
        VLog.d(logTag, "isAddOverlay:" + isAddOverlay);
        VLog.d(logTag, "mute:" + isMuted);
        VLog.d(logTag, "mixAudioFile:" + mixFile);

        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        if (isMuted) {
            if (mixFile != null && !mixFile.isEmpty()) {
                if (isKeepVideoMaxQuality) {
                    replaceAudioAsync(inputFile, outPutFile, mixFile, isAddOverlay, maxCutTimeMs, videoSizeLabel, l);
                } else {
                    zipAndReplaceAudioAsync(inputFile, outPutFile, mixFile, isAddOverlay, maxCutTimeMs, l);
                }
            } else {
                if (isKeepVideoMaxQuality) {
                    muteVideoAsync(inputFile, outPutFile, isAddOverlay, videoSizeLabel, l);
                } else {
                    zipAndMuteVideoAsync(inputFile, outPutFile, isAddOverlay, l);
                }
            }
        } else {
            if (mixFile != null && !mixFile.isEmpty()) {
                if (isKeepVideoMaxQuality) {
                    mixAudioAsync(inputFile, outPutFile, mixFile, maxCutTimeMs, l);
                } else {
                    zipAndMixAudioAsync(inputFile, outPutFile, mixFile, isAddOverlay, maxCutTimeMs, l);
                }
            } else {
                if (isKeepVideoMaxQuality) {
                    keepVideoMaxQualityAsync(inputFile, outPutFile, isAddOverlay, videoSizeLabel, l);
                } else {
                    zipVideoAsync(inputFile, outPutFile, isAddOverlay, l);
                }
            }
        }
    }

    /**
     * VideoMcLib only, with no fallback. An input ruled out by the checks gets rst -1 and ends in
     * state 3 with onError.
     */
    public void transcodeVideoAsync(final String inputFile, final String outPutFile, StatsReporter l) {
        if (inputFile == null || inputFile.isEmpty() || outPutFile == null || outPutFile.isEmpty()) {
            return;
        }

        if (l != null) {
            listeners.put(outPutFile, l);
        }
        states.put(outPutFile, 0);

        VThreadPool.start(new VRunnable("transcodingVideo:" + FileUtils.getFileName(inputFile)) {
            @Override
            public void vrun() {
                StatsReporter l = (listeners.get(outPutFile));
                states.put(outPutFile, 1);
                if (l != null) {
                    if (l.isEnabled()) {
                        states.put(outPutFile, 3);
                        return;
                    } else {
                        l.onStart(outPutFile);
                    }
                }

                int rst = 0;
                boolean isRunedMcLib = false;
                try {
                    if (isMcLibSupported(inputFile) && !isHuaweiModelBrand() && shouldTranscode(inputFile)) {
                        // The callback's overlay flag is false, so its onError ignores engine
                        // failures. The result code checked below reports them instead.
                        rst = VideoMcLib.getInstance().transcodingVideoInner(inputFile, outPutFile, new ResamplerCallback(outPutFile, l, false));
                        isRunedMcLib = true;
                        VLog.v(logTag, "VideoMcLib.getInstance().zipVideo 111 rst = " + rst);
                    } else {
                        rst = -1;
                        isRunedMcLib = false;
                    }
                } catch (Exception e) {
                    VLog.e(logTag, e);
                    states.put(outPutFile, 3);
                    l = (listeners.get(outPutFile));
                    if (l != null) {
                        l.onError(outPutFile);
                        listeners.remove(outPutFile);
                    }
                    return;
                }

                l = (listeners.get(outPutFile));
                VLog.v(logTag, "zipVideo rst = " + rst + ", isMclib = " + isRunedMcLib + ", listener = " + l);
                if (rst == 0) {
                    if (isRunedMcLib) {
                        return;
                    }
                    states.put(outPutFile, 2);
                    if (l != null) {
                        l.onFinish(outPutFile);
                    }
                } else {
                    states.put(outPutFile, 3);
                    if (l != null) {
                        l.onError(outPutFile);
                    }
                }
                listeners.remove(outPutFile);
            }
        });
    }

    /**
     * Replaces any listener under filePath. Null or empty paths and null reporters are ignored.
     * Jobs and callbacks look the listener up on each step, so a listener added mid-job receives
     * the later events.
     */
    public void addListener(String filePath, StatsReporter statsReporter) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        if (statsReporter == null) {
            return;
        }
        listeners.put(filePath, statsReporter);
    }

    /**
     * State 1 sends progress 0, state 2 sends onFinish and state 3 sends onError. Other values are
     * ignored, and the listener stays registered either way.
     */
    public void notifyListener(String path, int state) {
        StatsReporter l = listeners.get(path);
        if (l != null) {
            switch (state) {
                case 1:
                    l.onEvent(path, 0, null);
                    break;
                case 2:
                    l.onFinish(path);
                    break;
                case 3:
                    l.onError(path);
                    break;
            }
        }
    }

    /**
     * Overwrites the state without notifying anyone. notifyListener does that separately.
     */
    public void setState(String pathme, int state) {
        states.put(pathme, state);
    }

    /**
     * Every edit job that can use VideoMcLib checks this before choosing it. mixAudioAsync and the
     * thumbnail jobs do not call it.
     */
    public boolean shouldTranscode(String inputFile) {
        //硬解级别与计数相等时，运动文件不走 VideoMcLib
        return !(PhoneManager.hardDecodeLevel == PhoneManager.counter && SportFileUtils.isSportFileName(FileUtils.getFileName(inputFile)));
    }
}
