/*
 * Handles a tap on one app entry in the single-file share panel. For videos it first records a
 * pre-share count chosen by the target package prefix. It then either sends the file straight to
 * the app or, for sport-named videos, sends a transcoded H.264 copy, transcoding it first through
 * VideoCompressCallback when the copy is missing. Finally it remembers the app as last used for
 * its type and counts the share for two package prefixes.
 */
package app.welneria;

import android.net.Uri;
import android.view.View;

import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.core.AppServices;
import app.events.VideoOperator;
import app.media.VideoItem;
import app.sport.SportFileUtils;

import java.io.File;

class ShareItemClickListener implements View.OnClickListener {
    final Uri fileUri;
    final int resType;
    final ShareUtils.AppInfo appInfo;
    final String text;
    /**
     * Owner of the last-app fields, the Context and the loading dialog that the compress tasks
     * reach through this listener.
     */
    final ShareUtils shareUtils;

    ShareItemClickListener(ShareUtils shareUtils, final Uri fileUri, final int resType,
                           final ShareUtils.AppInfo appInfo, final String text) {
        this.shareUtils = shareUtils;
        this.fileUri = fileUri;
        this.resType = resType;
        this.appInfo = appInfo;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        VLog.v("ShareUtils", "fileUri.getPath() = " + fileUri.getPath());

        Uri localUri = null;
        // 埋点统计
        if (resType == ShareUtils.TYPE_VIDEO) {
            if (appInfo.packageName.startsWith("com.tencent.mm")) {
                AppServices.getInstance().countTracker.addCountInfo(new StatisticCountInfo(
                        StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_WECHAT_BEFORE));
            } else if (appInfo.packageName.startsWith("com.tencent.mobileqq")) {
                AppServices.getInstance().countTracker.addCountInfo(new StatisticCountInfo(
                        StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_QQ_BEFORE));
            } else if (appInfo.packageName.startsWith("com.sina.weibo")) {
                AppServices.getInstance().countTracker.addCountInfo(new StatisticCountInfo(
                        StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_WEIBO_BEFORE));
            } else {
                AppServices.getInstance().countTracker.addCountInfo(new StatisticCountInfo(
                        StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_OTHER_BEFORE));
            }
        }

        // Sport files are not sent as they are: the path from getTempH264Path is reused when that
        // file already exists, so a second share skips transcoding.
        if (resType == ShareUtils.TYPE_VIDEO && SportFileUtils
                .isSportFileName(FileUtils.getFileName(fileUri.getPath()))) {
            String shareFile = VideoOperator.getTempH264Path(fileUri.getPath(), false);
            if (new File(shareFile).exists()) {
                localUri = Uri.parse(VideoItem.toFileUri(shareFile));
                shareUtils.shareToThirdPlatform(appInfo, resType, localUri, text);
            } else {
                // Transcoding runs asynchronously; VideoCompressCallback shares the result on
                // finish, or the original file on error, so nothing is sent in this branch.
                VideoOperator.getInstance(shareUtils.context).transcodeVideoAsync(fileUri.getPath(), shareFile,
                        new VideoCompressCallback(this, shareFile));
            }
        } else {
            shareUtils.shareToApp(appInfo, resType, fileUri, text);
        }
        // The last app is recorded at once, even while a transcode is still pending, and
        // showShareInner lists it first next time; any type other than TYPE_IMAGE, including
        // TYPE_TEXT, updates lastVideoApp.
        if (resType == ShareUtils.TYPE_IMAGE) {
            shareUtils.lastImageApp = appInfo;
        } else {
            shareUtils.lastVideoApp = appInfo;
        }

        // Share counts depend only on the package prefix, whatever the resource type.
        if (appInfo.packageName.startsWith("com.tencent.mm")) {
            AppServices.getInstance().shareTracker.countShare("weixinVideo");
        } else if (appInfo.packageName.startsWith("com.sina.weibo")) {
            AppServices.getInstance().shareTracker.countShare("weiboVideo");
        }
    }
}
