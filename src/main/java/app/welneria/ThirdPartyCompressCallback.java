/*
 * Receives transcoding events for a share started by shareToAppWithCompress and posts a Runnable
 * for each relevant one on the application's globalUiHanlder: start opens the loading dialog,
 * events update its progress, finish shares the transcoded file at targetPath and error shares the
 * original fileUri. It holds the app, type, text and both file locations, so the share can
 * complete after shareToAppWithCompress has returned.
 */
package app.welneria;

import android.net.Uri;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

import app.events.StatsReporter;

class ThirdPartyCompressCallback implements StatsReporter {
    /**
     * Where the transcoder writes; the finish task shares this path, not fileUri.
     */
    final String targetPath;
    final ShareUtils.AppInfo appInfo;
    final int resType; 
    final String text; 
    /**
     * Original file, sent by the error task when transcoding fails.
     */
    final Uri fileUri;
    final ShareUtils shareUtils;

    ThirdPartyCompressCallback(ShareUtils shareUtils, String shareFile, ShareUtils.AppInfo appInfo,
                               int resType, String text, Uri fileUri) {
        this.shareUtils = shareUtils;
        this.targetPath = shareFile;
        this.appInfo = appInfo;
        this.resType = resType;
        this.text = text;
        this.fileUri = fileUri;
    }

    @Override
    public void onError(String targetFile) {
        VLog.v("ShareUtils", "onError targetFile = " + targetFile);
        Runnable runnable = new CompressErrorTaskAlt(this);
        VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void onRecord(String t, String u, String v) {
    }

    @Override
    public void onEvent(String taskId, int progress, Object extra) {
        // Progress arrives through onEvent, not onProgress; the posted task caps it at 100 when
        // shown.
        Runnable runnable = new CompressProgressTaskAlt(this,progress);
        VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    @Override
    public void onPause(String taskId) {

    }

    @Override
    public void onStart(String taskId) {
        Runnable runnable = new CompressStartTaskAlt(this);
        VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    @Override
    public void onFinish(String targetFile) {
        VLog.v("ShareUtils", "onFinish targetFile = " + targetFile);
        Runnable runnable = new CompressFinishTaskAlt(this);
        VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    @Override
    public void onProgress(String taskId, int cmdCode, long cmdValue,
                  long totalTime, Object cmdBody) {
    }
}
