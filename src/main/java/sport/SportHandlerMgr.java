/*
 * Loads a video's track data, either a GPS point list or an SR feature set, and drives two overlay
 * views from it: sportView follows playback, while waterView is drawn into bitmaps for a
 * watermark. startAnalyseData, analyseVideoData and initPreviewData do the loading in a VTask and
 * end in setAnalysisData, which fills both views, sets dataReady and starts a handler loop that
 * maps the player position to data indices. joinWaterBitmap starts a thread that renders waterView
 * into a map keyed by millisecond offset, holding off at ten entries. removeExpiredBitmaps drains
 * that map and hands the current bitmap to the recycler. appendTrackPoint, saveGpxFile and
 * closeWriter build, store or discard a temporary GPX file.
 */
package sport;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.sport.SportFileUtils;
import app.status.StorageManager;
import app.events.StatsReporter;
import app.events.VideoOperator;
import app.device.Device;
import app.device3.PhoneManager;
import app.core.AppServices;
import app.welneria.ScreenUtils;
import app.player.AbsMediaPlayer;
import app.ui3.WeakOwnerHandler;
import app.media.VideoItem;
import app.track.GprmcUtils;
import gps.GpsRmcInfo;

/**
 * 运动数据处理管理类，负责更新运动视图并生成水印图片
 */

public class SportHandlerMgr {
    /**
     * Shared temporary GPX file: appendTrackPoint appends to it, saveGpxFile copies it into the
     * cache dir and closeWriter deletes it.
     */
    private final static String tempGpxPath = StorageManager.sportTmpDir + "tempSportFileUrl.gpx";
    private StatsReporter errorListener;//错误上报监听
    private String analysisPath;//分析路径
    /**
     * Keys are millisecond offsets, index times intervalMs. The map is concurrent because the
     * render thread fills it while other methods remove from it.
     */
    private Map<Integer, Bitmap> waterBitmaps;//存放所有图片的集合
    /**
     * Cached map size, written by drawWaterBitmap and removeExpiredBitmaps; the render thread
     * waits while it is 10 or more.
     */
    private int waterBitmapSize;//图片的集合的个数
    /**
     * Read only once, when the render thread starts, to decide whether its loop runs at all.
     */
    private int maxCacheSize = 10;//集合的最大个数

    private int srcWidth;//成品视频的宽
    private int srcHeight;//成品视频的高

    private long videoDuration;//视频的时长

    //是否手动停止，true:手动停止,不在往集合添加数据了
    private boolean cancelled;

    //检测是否出错
    private boolean waterFailed;
    /**
     * Next data index the render thread will draw; reset by startJoinWater and release.
     */
    private int nextIndex;
    /**
     * Highest data index already pushed to sportView. updateProgress only acts on a larger index,
     * and resetProgress sets it back to 0.
     */
    private int lastSecond;
    /**
     * Milliseconds per data index, 1000 / frequency, recomputed in startJoinWater; with frequency
     * 10 it is 100, so index 23 is stored under key 2300.
     */
    private int intervalMs = 1000;//取值间隔
    private SportHandlerView sportView;//显示当前进度的视图，包含预览的View
    private SportHandlerView waterView;//预览的View，提供图片的帧数据给预览使用
    //接口回调
    private VCallBack joinCallback;

    private AbsMediaPlayer mediaPlayerLib;//播放器

    private FileWriter gpxWriter;//写文件对象
    private boolean preview;//是否是预览
    private VideoOperator bitmapRecycler;//接收已取出的水印图片

    /**
     * Gates resumeUpdate, joinWaterBitmap, closeWriter and saveGpxFile; setEnabled clears it, and
     * analysis sets it true again.
     */
    private boolean enabled = true;//initData调用后，只有为true的时候才可以执行相关操作
    /**
     * Data points per second. loadSportData reads it from the route file and analyseSrFeature
     * forces it to 10, so loading data changes it as a side effect.
     */
    private int frequency = 1;//运动数据的频率，默认为1s
    public boolean dataReady = false;//表示数据分析是否完成
    private boolean keepSourceSize;//保持视频原尺寸，不限制为1920*1080
    private boolean layoutAdapt;//自适应预览布局,默认false
    private boolean paused;//是否暂停播放
    private boolean showMarker=true;
    /**
     * Period in milliseconds for both handler loops and for the render thread's wait.
     */
    private long sleepInterval = 50;
    /**
     * Number of points in the loaded data set; updateFrame stops rendering past it.
     */
    private int totalDataSize;//数据集合的总数
    /**
     * True after an SR feature set is loaded and false after a GPS list; selects updateFrame
     * versus playEventAt on the views.
     */
    private boolean isSrData=true;


    /**
     * sportView shows the live overlay and waterView is only drawn into bitmaps; resetState then
     * clears the cancel, failure and progress state.
     */
    public SportHandlerMgr(SportHandlerView sportView,SportHandlerView waterView, AbsMediaPlayer mediaPlayerLib) {
        this.sportView = sportView;
        this.waterView = waterView;
        this.mediaPlayerLib = mediaPlayerLib;
        resetState();
    }

    /**
     * 获取视频的GPX数据，单次获取一个结果集
     */
    private List<GpsRmcInfo> loadSportData(String videoPath, String routeFile, boolean readRealRecord) {
        // A real recorded track is read straight from the video. Otherwise the route file is cut
        // to the video's time span and interpolated. The start time comes from the normalized
        // video file name and the span is videoDuration, so that field must be set first.
        // frequency is overwritten from the route file before interpolation, which later changes
        // the progress and bitmap key math.
        if (readRealRecord) {
            return SportHandHelper.loadSportTrack(videoPath);
        } else {
            if (StringUtils.isEmpty(routeFile)) return null;
            frequency = SportHandHelper.getGpsEndTime(routeFile);
            String videoFile = SportFileUtils.normalizeFileName(videoPath);
            long startTime = SportFileUtils.parseTimestamp(videoFile);
            List<GpsRmcInfo> gpsSet = SportHandHelper.loadRoutesInTimeRange(routeFile, startTime, videoDuration);
            return GprmcUtils.interpolateGps(gpsSet, startTime, videoDuration, frequency);
        }
    }

    /**
     * 更新水印视图的帧并生成对应的图片
     */
    private void updateFrame(final int progress) {
        // Runs on the render thread once per data index. Setting cancelled ends that thread's
        // loop, and waterFailed lets the handler's wait end through joinCallback.
        if(waterView==null){
            VLog.i("SportHandlerMgr","createWaterBitmap fail,waterView == null");
            //回调，create数据发生异常，不等待下去
            waterFailed=true;//数据错误，不继续生成bitmap
            cancelled=true;
            return;
        }
        // With no data, one bitmap of the view as it stands is still drawn at key 0 before the
        // loop stops.
        if (totalDataSize == 0 || waterView==null) {
            //dataSizes==0说明没有数据，即不会在此创建bitmap，结果集为空
            waterFailed=true;//数据错误，不继续生成bitmap
            cancelled=true;
            drawWaterBitmap(0);
            VLog.i("SportHandlerMgr","createWaterBitmap fail, dataSizes == 0");
            return;
        }
        // Indices 0 through totalDataSize are drawn. The first index past it, or a cancel from
        // release or clearBitmaps, ends the loop.
        if(progress>totalDataSize||cancelled){
            cancelled=true;
            return;
        }

        waterView.setVideoDuration(videoDuration);
        if (isSrData) {
            waterView.updateFrame(progress);
            // Near the end of the set the normal layout is shown: with frequency 10 and 600
            // points, index 580 gives 58 + 2 >= 60.
            if (videoDuration > 0 && progress/frequency+2 >= totalDataSize/frequency ) {
                waterView.showNormalLayout();
            }
        } else {
            waterView.playEventAt(progress, frequency);
        }
        drawWaterBitmap(progress);
    }

    /**
     * 初始化数据，采集或者分析完成后调用
     *
     * @param analysisData 待分析的数据，SR分析后返回值保存到本地的gpx或者normal数据集
     */
    private void setAnalysisData(Object analysisData,String analysisPath,long videoCreateTime) {
        // Only an SR feature set or a List is taken. Any other object leaves totalDataSize and
        // isSrData unchanged but still marks the data ready. Both branches push the same data to
        // sportView and, when present, to waterView, and resumeUpdate then restarts the polling
        // loop.
        if (analysisData instanceof SR_S_FEATURE_INFO) {
            SR_S_FEATURE_INFO srCorData = (SR_S_FEATURE_INFO) analysisData;
            totalDataSize=srCorData.length;
            sportView.setSrData(srCorData,videoCreateTime);
            if(waterView!=null){
                waterView.setSrData(srCorData,videoCreateTime);
            }
            isSrData = true;
        } else if (analysisData instanceof List) {
            List<GpsRmcInfo> gpsRmcInfos = (List<GpsRmcInfo>) analysisData;
            totalDataSize=gpsRmcInfos.size();
            sportView.setNormalData(gpsRmcInfos);
            if(waterView!=null){
                waterView.setNormalData(gpsRmcInfos);
            }
            isSrData = false;
        }
        dataReady = true;
        resumeUpdate();
    }

    /**
     * 读取输入视频分辨率，如果分辨率超过1080p,统一转为1080p
     */
    private void readVideoSize(String videoPath) {
        // With no path, the output size falls back to waterView's current size. If the metadata
        // read fails, the error listener gets the path and the method returns early. srcWidth and
        // srcHeight then keep their previous values, and no layout adaptation happens.
        if (videoPath == null) {
            srcWidth = waterView.getWidth();
            srcHeight = waterView.getHeight();
        } else {
            try {
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                // 将视频文件路径设置给MediaMetadataRetriever对象
                r.setDataSource(videoPath);
                // 获取宽
                srcWidth = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                // 获取高
                srcHeight = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                VLog.v(TAG, "srcWidth：" + srcWidth + " srcHeight" + srcHeight);
            } catch (Exception ex) {
                VLog.d(TAG, "srcWidth Exception");
                if (errorListener != null) {
                    errorListener.onError(videoPath);
                }
                return;
            }
        }
        // Each axis is capped on its own, so 3840x2160 becomes 1920x1080; with keepSourceSize the
        // source size is kept.
        int newSrcW = Math.min(srcWidth, 1920);
        int newSrcH = Math.min(srcHeight, 1080);
        if (!keepSourceSize) {
            srcWidth = newSrcW;
            srcHeight = newSrcH;
        }

        //修改运动的布局的位置，所有布局的高宽都要重新设置，系统会重新计算高宽和字体位置
        if (layoutAdapt) {
            int navBarHeight = ScreenUtils.getNavBarHeight(AppServices.getInstance().context, true);
            // Adaptation only applies when the navigation bar is taller than 10 px.
            if (navBarHeight > 10) {
                DisplayMetrics d = ScreenUtils.getDisplayMetrics(AppServices.getInstance().context);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) waterView.getLayoutParams();
                lp.width = waterView.getWidth();//获取当前布局的宽
                // Height follows the screen's aspect ratio: a 1080 px wide view on a 2400x1080
                // screen gets 1080 * 1080 / 2400 = 486.
                lp.height = waterView.getWidth() * d.heightPixels / d.widthPixels;//获取屏幕的高度
                // When the flag is set, the view takes the full screen height at 16:9, so a 1080
                // px height gives a 1920 px width, and the right layout is offset by the old width
                // minus 1920. Otherwise the offset is the navigation bar height.
                if (PhoneManager.enabledFlag) {
                    lp.height = d.heightPixels;
                    lp.width = d.heightPixels * 16 / 9;
                    waterView.setRightLayout(waterView.getWidth() - (lp.width));
                } else {
                    waterView.setRightLayout(navBarHeight);
                }
                waterView.setLayoutParams(lp);
                //更新所有布局，因为上面比例肯定是屏幕的宽：高 >16:9 ,所以保证此布局在图片区域内不发生变形。
                waterView.setFixationView(false);
                // Fixation is switched off while the new size is applied and back on afterwards,
                // so the inner layouts are recomputed for that size.
                waterView.setViewWidthAndHight(lp.width, lp.height);
                waterView.setFixationView(true);
            }
        }
    }

    /**
     * 下载解压并解析运动数据
     */
    private void unzipAndAnalyse(final String videoPath, String routeUrl, final VCallBack callback) {
        // The archive is cached in sportTmpDir under the file name taken from the URL. If it
        // already exists it is unzipped in place. An unzip failure deletes it, so a later call
        // downloads it again, and analysis only starts when local data is then found. Otherwise an
        // empty URL fails at once, and a non-empty one is downloaded first.
        final String routePath = StorageManager.sportTmpDir + FileUtils.getFileName(routeUrl);
        File tmpFile = new File(routePath);
        if (tmpFile.exists()) {
            String unZipPath = StorageManager.sportTmpDir;
            if (!CommonUtil.unZip(routePath, unZipPath, true)) {
                FileUtils.deleteFile(routePath);
                VLog.e(TAG, routePath + " unTar fail. delete it.");
                callback.callBack(false);
                return;
            }
            boolean result = SportHandHelper.getLocalDataState(videoPath) >= 0;
            if (result) {
                startAnalyseData(videoPath, routePath, 0, callback);
            } else {
                callback.callBack(false);
            }
            return;
        } else if (StringUtils.isEmpty(routeUrl)) {
            callback.callBack(false);
            return;
        }
        //远程路径下载完成后解析
        SportHandHelper.downloadFile(routeUrl, tmpFile, new VCallBack() {
            @Override
            public Object callBack(Object res) {
                // Analysis starts whenever the download callback fires. Duration 0 is passed, so
                // the stored videoDuration is kept.
                startAnalyseData(videoPath, routePath, 0, callback);
                return false;
            }
        });
    }

    /**
     * Derives track data for a cropped video from its source video's sport file. An sr_ file is
     * analysed again against the result video at frequency 10. A normal_ file is analysed for the
     * video item and saved to sportCacheDir under a name built from the result video, keeping the
     * route file's frequency. Without a sport file nothing happens.
     */
    public static void analyseCropVideo(final String editVideoPath, String resultVideoPath, VideoItem videoItem) {
        //先解析并生产解析文件
        String routeFullPath = SportHandHelper.getLocalSportPath(editVideoPath);
        VLog.v(TAG, "AnalysisCropVideo srcVideoPath:" + editVideoPath + " saveNamePath:" + resultVideoPath + " sportPath:" + routeFullPath);
        if (!StringUtils.isEmpty(routeFullPath) && new File(routeFullPath).exists()) {
            //生成OK
            if (FileUtils.getFileName(routeFullPath).contains("sr_")) {
                //SR
                SportHandHelper.analyzeSrData(resultVideoPath, routeFullPath, true, 10);
            } else if (FileUtils.getFileName(routeFullPath).contains("normal_")) {
                //NORMAL
                List<GpsRmcInfo> gpsRmcInfos = SportHandHelper.analyzeNormalData(routeFullPath, videoItem);
                int frequency1 = SportHandHelper.getGpsEndTime(routeFullPath);
                String finalRouteFullPath = StorageManager.sportCacheDir + SportHandHelper.createSportFileName(0, resultVideoPath);
                SportHandHelper.saveSportData(finalRouteFullPath, gpsRmcInfos, frequency1);
            }

        }
    }

    /**
     * Called from the constructor.
     */
    private void resetState() {
        cancelled = false;
        waterFailed = false;
        lastSecond = 0;
    }

    /**
     * 生成水印Bitmap并放入集合
     */
    private void drawWaterBitmap(int index) {
        // Renders waterView into a srcWidth by srcHeight bitmap. A null bitmap is logged and
        // skipped, leaving a gap at that key, since nextIndex still advances.
        Bitmap bitmap = MapUtils.makeBitmapFromView(waterView, srcWidth, srcHeight, errorListener);
        if(bitmap==null){
            VLog.v(TAG, "null == bitmap：" + index);
        }else{
            waterBitmaps.put(intervalMs * index, bitmap);
            this.waterBitmapSize = waterBitmaps.size();
            VLog.v(TAG, "waterBitmapSize:" + waterBitmapSize + " index:" + index + " key:" + index * intervalMs+" dataSizes:"+totalDataSize);
        }
    }

    /**
     * 实时更新当前播放进度
     *
     * @param currPosition 播放进度
     */
    private void updateProgress(long currPosition) {
        // Turns a position in ms into a data index. With frequency 10 the divisor is 100, so 2350
        // ms gives index 23; with frequency 1, 2350 ms gives 2.
        int progress = (int) (currPosition / (1000 / frequency));
        if(dataReady&&sportView != null ) {
            if (currPosition == 0 && lastSecond > 0) resetProgress(); // once per return to 0: resetProgress re-sends this tick at once
            // An unknown duration is taken from the player's current position.
            if (videoDuration == 0) {
                videoDuration = mediaPlayerLib.getCurrentPosition();
            }
            // Only a forward move updates the view, at most once per index, and nothing is pushed
            // while paused.
            if (progress > lastSecond && !paused) {
                sportView.setVideoDuration(videoDuration);
                lastSecond = progress;
                if (isSrData) {
                    sportView.updateFrame(progress);
                    // Within 2000 ms of the end the normal layout is shown when showMarker allows;
                    // with duration 60000 this covers position 58500.
                    if (showMarker&&videoDuration>0&&(currPosition + 2000 >= videoDuration && currPosition - 2000 <videoDuration)) {
                        sportView.showNormalLayout();
                    }
                } else {
                    sportView.playEventAt(progress, frequency);
                }

            }
        }
    }


    private final static String TAG = "SportHandlerMgr";
    /**
     * Runs two self-rescheduling loops: message 1 waits for the watermark cache, and message
     * 131074 polls the player. Each tick posts itself again after sleepInterval until its exit
     * condition is met.
     */
    private WeakOwnerHandler<SportHandlerMgr> messageHandler = new WeakOwnerHandler<SportHandlerMgr>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            long delay;

            int msgIndex = msg.what;
            //等待水印图片缓存足够或出错后回调
            if (msgIndex == 1) {
                // Removing pending copies keeps only one wait loop alive. The wait ends once five
                // bitmaps are cached or rendering failed, and joinCallback gets true in both
                // cases.
                this.removeMessages(1);
                if (waterBitmaps.size() >= 5 ||  waterFailed) {
                    joinCallback.callBack(true);
                    return;
                }
                delay = sleepInterval;
            } else if (msgIndex == 131074) {
                // Without a player the loop stops and is not posted again.
                if (mediaPlayerLib == null) {
                    VLog.v(TAG, "mediaPlayerLib == null");
                    return;
                }
                if (dataReady&&dataReady && mediaPlayerLib.getState() != AbsMediaPlayer.PlayerState.PLAYER_END) {
                    updateProgress(mediaPlayerLib.getDuration());
                }
                delay = sleepInterval;
                // While paused the loop stops; resumeUpdate restarts it.
                if (paused) {
                    return;
                }
            } else {
                return;
            }

            //延时
            this.sendEmptyMessageDelayed(msgIndex, delay);
        }
    };

    /**
     * Prepares and starts watermark rendering. The map is emptied, the output size is read from
     * analysisPath, and waterView is measured and laid out at its current size so it can be drawn
     * off screen. intervalMs must be set before the thread starts, because drawWaterBitmap keys on
     * it.
     */
    private void startJoinWater() {
        if(waterView==null){
            VLog.d(TAG,"null==waterView");
            joinCallback.callBack(false);
            return;
        }
        if (waterBitmaps == null) {
            waterBitmaps = new ConcurrentHashMap<Integer, Bitmap>();
        } else {
            waterBitmaps.clear();
        }
        readVideoSize(analysisPath);
        waterBitmapSize = 0;

        nextIndex = 0;
        int widthMeas = View.MeasureSpec.makeMeasureSpec(waterView.getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeas = View.MeasureSpec.makeMeasureSpec(waterView.getHeight(), View.MeasureSpec.EXACTLY);
        waterView.measure(widthMeas, heightMeas);
        waterView.layout(0, 0, waterView.getMeasuredWidth(), waterView.getMeasuredHeight());
        waterView.hideTotalLayout();

        cancelled = false;
        waterFailed = false;
        intervalMs = 1000 / frequency;
        new VRunnable("create_water_bitmap_thread") {
                    @Override
                    public void vrun() {
                        // Evaluated once. After the clear above the map is empty, so the loop runs
                        // until cancelled.
                        boolean isCreated = waterBitmaps.size() < maxCacheSize;
                        while (!cancelled && isCreated) {
                            // While ten bitmaps are waiting, the thread sleeps instead of
                            // rendering; removeExpiredBitmaps lowers the count.
                            if (waterBitmapSize >= 10) {
                                VThreadUtil.sleep(sleepInterval);
                                continue;
                            }
                            updateFrame(nextIndex);
                            nextIndex++;
                        }
                    }
                }.

                        start();
        // The wait loop begins after three intervals, 150 ms with the default sleepInterval.
        messageHandler.sendEmptyMessageDelayed(1, sleepInterval * 3);
    }

    /**
     * Clears the pause and replaces any pending poll with an immediate one, so repeated calls do
     * not start a second loop. Nothing is posted unless the manager is enabled and the data are
     * ready.
     */
    private void resumeUpdate() {
        paused = false;
        messageHandler.removeMessages(131074);
        if (enabled && dataReady) {
            messageHandler.sendEmptyMessage(131074);
        }
    }

    /**
     * Only when enabled, closes the writer and deletes the temp GPX file, which discards unsaved
     * points.
     */
    public void closeWriter() {
        if (gpxWriter != null && enabled) {
            IoUtils.closeSilently(gpxWriter);
            gpxWriter = null;
            FileUtils.deleteFile(tempGpxPath);
        }
    }

    /**
     * 重置轨迹并设置创建时间
     */
    public void resetWithTime(long createTime) {
        // Clears both tracks and sets the new creation time. videoDuration is zeroed so it is
        // fetched again on the next poll or analysis.
        if (sportView != null) {
            sportView.resetTrack();
            sportView.setCreateTime(createTime);
        }
        if (waterView != null) {
            waterView.resetTrack();
            waterView.setCreateTime(createTime);
        }
        videoDuration = 0;
    }

    /**
     * 删除过期的数据集
     */
    public void removeExpiredBitmaps(long starTime,long vdoDuration) {
        //删除过期数据
        if (waterBitmaps == null) return;
        // Called with the current playback time. The time is floored to a multiple of intervalMs
        // and wrapped by the video duration: with intervalMs 100, 2350 in a 60000 ms video gives
        // 2300. The entry at that key goes to bitmapRecycler, smaller keys are dropped and larger
        // keys stay. When the wrapped value is 0, every key not above starTime is handed over.
        // ConcurrentHashMap allows removing entries during this iteration.
        int minIndex = 0;
        Bitmap bitmap = null;
        for (Map.Entry<Integer, Bitmap> entry : waterBitmaps.entrySet()) {
            int key = entry.getKey();
            long progress = starTime / intervalMs * intervalMs;
            progress = progress % vdoDuration;
            minIndex = minIndex <= key ? key : minIndex;
            if (progress == key || progress == 0 && starTime >= key) {
                bitmap = waterBitmaps.remove(key);
                if (bitmapRecycler != null) {
                    bitmapRecycler.setOverlayBitmap(bitmap);
                }
            } else if (key < progress) {
                waterBitmaps.remove(key);
            }
            this.waterBitmapSize = this.waterBitmaps.size();
        }
    }

    /**
     * 弹出水印页面后，调用合成这个方法后合成水印。
     */
    public void joinWaterBitmap(final VCallBack callBack) {
        // The callback is stored before the checks so the wait loop can reach it. A null callback
        // ends here without rendering, and a disabled manager answers false.
        joinCallback = callBack;
        if (null == callBack) {
            VLog.v(TAG, "joinWaterBitmap callBack is null");
            return;
        }
        if (!enabled) {
            callBack.callBack(false);
            return;
        }

        startJoinWater();
    }

    /**
     * Loads SR data for a preview from the track dir named after the device bssid. doPost uses the
     * callback's return as a boolean for visibility. When videoCreateTime is not positive, it
     * falls back to the time parsed from the preview file name, then installs the data. With no
     * data or no sportView the callback gets false.
     */
    public void initPreviewData(final Device device, final String previewPath, final long videoCreateTime, final boolean routeState, final VCallBack callback) {
        if (StringUtils.isEmpty(previewPath) ) {
            VLog.e(TAG, "initData faile:" + previewPath);
            callback.callBack(false);
            return;
        }

        new VTask<Object, Object>() {
            @Override
            protected Object doBackground(Object param1) {
                String localSportPath = StorageManager.trackDir + FileUtils.forceTrimFileName(device.bssid);
                return analyseSrFeature(previewPath,localSportPath , routeState);
            }

            @Override
            protected void doPost(Object analysisData) {
                VLog.v(TAG, "AnalysisSrDataPreview --> " + (analysisData != null));
                if (analysisData != null && sportView != null) {
                    boolean isVisiable = (boolean) callback.callBack(true);
                    sportView.setVisibility(isVisiable ? View.VISIBLE : View.INVISIBLE);

                    long createTime = videoCreateTime;
                    if (createTime <= 0) {
                        createTime = SportFileUtils.parseTimestamp(SportFileUtils.normalizeFileName(previewPath));
                    }
                    setAnalysisData(analysisData,previewPath, createTime);
                    enabled = true;
                    dataReady = true;
                    resumeUpdate();
                } else {
                    callback.callBack(false);
                }
            }
        };
    }

    public void copyGpxFile(String previewDataType, final String previewFileName) {
        String sportPath;
        String fileName = SportFileUtils.normalizeFileName(previewFileName);
        String prefix = null;
        if (new File(StorageManager.sportTmpDir + "sr_" + fileName + ".gpx").exists()) {
            prefix = "sr_";
            sportPath = StorageManager.sportCacheDir + "sr_" + fileName + ".gpx";
        } else if (new File(StorageManager.sportTmpDir + "normal_" + fileName + ".gpx").exists()) {
            prefix = "normal_";
            sportPath = StorageManager.sportCacheDir + "normal_" + fileName + ".gpx";
        } else {
            return;
        }

        String sportTmp = StorageManager.sportTmpDir + prefix + fileName + ".gpx";
        SportHandHelper.copySportFile(sportTmp, sportPath);
    }

    /**
     * 分析数据，主要是字节流分析、数据存储、相关业务流程处理
     *
     * @param videoPath 本地视频路径或者带视频名称的gpx文件的本地路径
     */


    public void startAnalyseData(final String videoPath, final String routePath, long videoDuration, final VCallBack callback) {

        // An empty path fails at once. If data is already loaded the callback gets true without
        // reloading, so release must clear dataReady before another video can be analysed.
        if (StringUtils.isEmpty(videoPath) ) {
            VLog.e(TAG, "initData faile:" + this.videoDuration + " " + videoPath + " " + routePath);
            callback.callBack(false);
            return;
        }
        if (dataReady) {
            callback.callBack(true);
            return;
        }
        // Saved for readVideoSize when watermark rendering starts.
        this.analysisPath = videoPath;
        // A zero duration keeps the stored value.
        if (0 != videoDuration) {
            this.videoDuration = videoDuration;
        }
        new VTask<Object, Object>() {
            @Override
            protected Object doBackground(Object param1) {
                // A negative type means no track data and leads to a false callback. Types 0, 4
                // and 8 load a GPS list, with 8 reading the real recorded track. Types 1, 5 and 7
                // analyse SR data, with 7 passing the flag on. Any other type returns null.
                int netSportSDK = SportHandHelper.getTrackDataType(videoPath, preview);
                VLog.v(TAG, "startAnlyData = " + netSportSDK + " videoPath:" + videoPath + " " + preview + " gpxPath:" + routePath);
                if (netSportSDK < 0) return null;
                enabled = true;
                // A duration that is still unknown is read from the video file.
                if (SportHandlerMgr.this.videoDuration == 0) {
                    SportHandlerMgr.this.videoDuration = VideoOperator.getVideoDuration(videoPath);
                }

                Object analysisData = null;
                if (netSportSDK == 0 || netSportSDK == 4 || netSportSDK == 8) {
                    String localSportPath = SportHandHelper.getLocalSportPath(videoPath);
                    analysisData = loadSportData(videoPath, localSportPath, netSportSDK == 8);
                } else if (netSportSDK == 1 || netSportSDK == 5 || netSportSDK == 7) {
                    String localSportPath = SportHandHelper.getLocalSportPath(videoPath);
                    analysisData = analyseSrFeature(videoPath, localSportPath, netSportSDK == 7);
                }
                return analysisData;
            }

            @Override
            protected void doPost(Object analysisData) {
                VLog.v(TAG, "startAnlyData " + analysisData);
                if (analysisData != null && sportView != null) {
                    Object o = callback.callBack(true);
                    // A null return from the callback counts as visible.
                    boolean isVisiable = null == o ? true : (boolean) o;
                    sportView.setVisibility(isVisiable ? View.VISIBLE : View.INVISIBLE);
                    // The creation time is parsed from the normalized video file name.
                    long videoCreateTime = SportFileUtils.parseTimestamp(SportFileUtils.normalizeFileName(videoPath));
                    setAnalysisData(analysisData,videoPath, videoCreateTime);
                } else {
                    callback.callBack(false);
                }
            }
        };
    }

    /**
     * Gets the video path when reading its size fails, and is also passed to bitmap rendering.
     */
    public void setErrorListener(StatsReporter errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Receives the bitmap that removeExpiredBitmaps takes for the current time.
     */
    public void setBitmapRecycler(VideoOperator bitmapRecycler) {
        this.bitmapRecycler = bitmapRecycler;
    }

    /**
     * Live points go to sportView. Playback points, and any point when there is no sportView, are
     * appended to the temp GPX file. Write errors are only printed.
     */
    public void appendTrackPoint(GpsRmcInfo gpsRmcInfo, boolean isPlayback) {
        if (gpsRmcInfo == null) return;
        VLog.v(TAG, "updateCropVideoNormal:" + gpsRmcInfo.toString());
        //更新视图显示
        if (sportView != null && !isPlayback) {
            sportView.postDataUpdate(gpsRmcInfo);
        } else {
            try {
                if (gpxWriter == null) {
                    // The file is opened in append mode, so points accumulate until saveGpxFile
                    // moves the file away or closeWriter deletes it.
                    gpxWriter = new FileWriter(tempGpxPath, true);
                }
                SportHandHelper.writeTrackPoints(gpxWriter, gpsRmcInfo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Disabling also stops the polling loop, and resumeUpdate will not restart it until the
     * manager is enabled again.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            messageHandler.removeMessages(131074);
        }
    }

    /**
     * Forces frequency to 10 before analysis, so later index math uses 100 ms steps.
     */
    public SR_S_FEATURE_INFO analyseSrFeature(String videoPath, String localSportPath, boolean isSROrignew) {
        setFrequency(10);
        SR_S_FEATURE_INFO srSFeatureInfo = SportHandHelper.analyzeSrData(videoPath, localSportPath, isSROrignew, frequency);
        return srSFeatureInfo;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Only with an open writer and enabled: writes the end-time record with the current frequency,
     * then closes and clears the writer. The temp file is then copied into sportCacheDir under a
     * name built from the video. On IOException closeWriter also deletes the temp file.
     */
    public void saveGpxFile(String videoName) {
        if (gpxWriter != null && enabled) {
            try {
                SportHandHelper.writeGpsEndTime(gpxWriter, frequency);
            } catch (IOException e) {
                IoUtils.closeSilently(gpxWriter);
                closeWriter();
            } finally {
                IoUtils.closeSilently(gpxWriter);
                gpxWriter = null;
            }
            String savePath = StorageManager.sportCacheDir + SportHandHelper.createSportFileName(0, videoName);
            VLog.v(TAG, "savePath=" + savePath);
            SportHandHelper.copySportFile(tempGpxPath, savePath);
        }
    }

    /**
     * Existing local data is analysed directly, with routeUrl passed as the route path; otherwise
     * the archive is unzipped or downloaded first.
     */
    public void analyseVideoData(String editVideoPath, String routeUrl, long videoDuration, VCallBack callback) {
        if (StringUtils.isEmpty(editVideoPath)) {
            callback.callBack(false);
            return;
        }
        this.videoDuration = videoDuration;
        boolean localDataState = SportHandHelper.getLocalDataState(editVideoPath) >= 0;
        if (!localDataState) {
            unzipAndAnalyse(editVideoPath, routeUrl, callback);
        } else {
            startAnalyseData(editVideoPath, routeUrl, videoDuration, callback);
        }
    }

    public void setKeepSourceSize(boolean keepSize) {
        this.keepSourceSize = keepSize;
    }

    /**
     * 释放资源，例如handler等
     */
    public void release() {
        // Cancelling stops the render thread and both handler loops are cancelled. dataReady is
        // cleared so analysis can run again, and the temp GPX file is discarded.
        this.cancelled = true;
        if (waterBitmaps != null) {
            waterBitmaps.clear();
        }
        if (sportView != null) {
            sportView.clearHandler();
        }
        if (waterView != null) {
            waterView.hideTotalLayout();
            waterView.clearHandler();
        }
        this.waterBitmapSize = 0;
        this.nextIndex = 0;

        messageHandler.cancelAll();
        dataReady = false;
        closeWriter();
    }

    //设置GPS的频率
    public void setFrequency(int frequency) {
        // updateProgress and startJoinWater divide 1000 by it, so it must be non-zero.
        this.frequency = frequency;
    }

    public void setLayoutAdapt(boolean layoutAdapt) {
        this.layoutAdapt = layoutAdapt;
    }

    /**
     * Without sportView, waterView is not updated either.
     */
    public void setSportType(int type) {
        if (sportView == null) return;
        sportView.setSportType(type);
        if(waterView!=null){
            waterView.setSportType(type);
        }
    }

    /**
     * When false, updateProgress never shows the normal layout near the end.
     */
    public void setShowMarker(boolean showMarker) {
        this.showMarker = showMarker;
    }

    /**
     * VISIBLE becomes GONE, while INVISIBLE or GONE becomes VISIBLE; returns the new visibility.
     */
    public boolean toggleVisibility() {
        boolean visible;
        if (sportView.getVisibility() == View.VISIBLE) {
            visible = false;
            sportView.setVisibility(View.GONE);
        } else {
            visible = true;
            sportView.setVisibility(View.VISIBLE);
        }
        return visible;
    }

    /**
     * Rewinds progress so the next poll redraws from the start, and restarts polling at once.
     */
    public void resetProgress() {
        this.lastSecond = 0;
        if (sportView != null) {
            sportView.resetAll();
        }
        resumeUpdate();
    }

    public void setNeedShowTrack(boolean needShowTrack) {
        sportView.setNeedShowTrack(needShowTrack);
    }

    /**
     * 显示下一秒的帧
     */
    public void advanceSecond() {
        // Draws the frame after lastSecond without advancing lastSecond; with a 60000 ms duration
        // this happens while lastSecond is at most 59.
        if (!dataReady) {
            return;
        }
        if (sportView != null) {
            if (lastSecond < videoDuration / 1000) {
                sportView.updateFrame(lastSecond + 1);
            }
        }
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    /**
     * Stops polling, and the next handler tick also returns without posting again.
     */
    public void pause() {
        paused = true;
        messageHandler.removeMessages(131074);
    }

    /**
     * Stops the render thread and empties the cache, but unlike release it keeps the handlers and
     * the loaded data.
     */
    public void clearBitmaps() {
        cancelled = true;
        if (waterBitmaps != null) {
            waterBitmaps.clear();
        }
    }

}
