/*
 * Keeps a single advertisement record in sync with a server. The constructor loads the first
 * stored MediaInfo from the AdDao. requestAd then turns the server's JSON into a new MediaInfo,
 * inserts or updates it in the database, and downloads its image into a cache directory that holds
 * one file. If the response carries an error_code, the stored ad is marked inactive and its cached
 * file is deleted. cacheDir must be set by updateCachePath before use, and both download and
 * delete paths call it first.
 */
package app.allavio;

import android.content.Context;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import ad.AdDao;
import app.ad.Downloader;
import app.media2.MediaInfo;
import app.serverapi.ApiResult;
import app.service.BaseService;
import app.status.StorageManager;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class AllaVioAdService extends BaseService {

    /**
     * Static, so every instance shares it; it stays null until updateCachePath runs.
     */
    private static String cacheDir;
    /**
     * Null when the database held no row and no request has succeeded yet.
     */
    public MediaInfo      currentAd;
    private AdDao         adDao;
    private Downloader    downloader;

    public AllaVioAdService(Context context) {
        super(context);
        createSample();
    }

    private void downloadAdImage(MediaInfo info) {
        updateCachePath();
        // 如果文件名相同，不下载
        String fileName = FileUtils.getFileName(info.title);
        String adPath = cacheDir + fileName;
        File fileDir = new File(cacheDir);
        // The directory holds at most one file. If the first entry already has the ad's file name
        // (compared case-insensitively, so a.JPG matches a.jpg), nothing is downloaded; otherwise
        // that entry is deleted to make room.
        File[] cachedFiles = fileDir.listFiles();
        if (cachedFiles != null && cachedFiles.length != 0) {
            File cachedFile = cachedFiles[0];
            if (cachedFile.getName().equalsIgnoreCase(fileName)) return;
            // 先删除之前已经下载好的
            cachedFile.delete();
        }

        downloader.download(info.title, adPath, null);
    }

    @Override
    public void createSample() {
        // 读取数据库，初始化广告数据
        adDao = new AdDao(context);
        List<MediaInfo> res = adDao.queryAll();
        if (res != null && res.size() > 0) {
            currentAd = res.get(0);
        }
        downloader = new Downloader();
    }

    @Override
    public void onStart3() {
    }

    public void updateCachePath() {
        // With root /sdcard and package p this gives /sdcard/Android/data/p/tmp/adimage/; the
        // trailing slash is needed because file names are appended directly.
        cacheDir = StorageManager.getStorageRoot() + "/Android/data/" + context.getPackageName()
                + "/tmp/adimage/";
    }

    public void requestAd() {
        ApiResult result = downloader.request();
        // Any non-zero code leaves the current ad and its cache untouched.
        if (result.code == 0) {
            try {
                JSONObject retObj = new JSONObject((String) result.value);

                // isNull is true both when error_code is absent and when it is JSON null.
                if (retObj.isNull("error_code")) {
                    MediaInfo newAd = new MediaInfo();
                    // 显示时间
                    newAd.type = retObj.optInt("showTime");
                    // 开始生效时间
                    newAd.size = retObj.optLong("startTime");
                    // 结束生效时间
                    newAd.duration = retObj.optLong("endTime");
                    // 链接地址
                    newAd.path = retObj.optString("adLink");
                    // 视频地址或图片地址
                    newAd.title = retObj.optString("adImage");
                    // 是不是有广告
                    newAd.width = 1;
                    // 视频 or 图片
                    newAd.height = retObj.optInt("resType");

                    // There are three cases: no ad yet means insert; an equal ad writes nothing; a
                    // different ad replaces the stored row while keeping its rotation.
                    if (currentAd == null || newAd.equals(currentAd)) {
                        // 首次创建
                        if (currentAd == null) {
                            currentAd = newAd;
                            adDao.insert(currentAd);
                        }
                    } else {
                        // 否则更新
                        newAd.rotation = currentAd.rotation;
                        currentAd = newAd;
                        adDao.update(currentAd);
                    }

                    // Reached in all three cases, so even an unchanged ad re-checks the cached
                    // file.
                    downloadAdImage(currentAd);
                } else {
                    // 把之前的广告设置为无效,并删除文件
                    if (currentAd != null) {
                        // A width of 0 marks the ad inactive, the opposite of the 1 set for a
                        // fresh ad.
                        currentAd.width = 0;
                        adDao.update(currentAd);
                        updateCachePath();
                        String fullPath = cacheDir + FileUtils.getFileName(currentAd.title);
                        File file = new File(fullPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                // Parsing, cast or database failures end up here. Fields changed before the
                // failure stay changed.
                VLog.e("AppAllaVioService", android.util.Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onRelease() {
    }
}
