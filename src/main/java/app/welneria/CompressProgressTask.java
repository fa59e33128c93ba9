/*
 * Shows transcoding progress for a tapped share entry by rewriting the loading dialog message with
 * the current percentage; when no dialog exists yet, only the log line is written.
 */
package app.welneria;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

class CompressProgressTask implements Runnable {
    final VideoCompressCallback callback;
    final int progress;

    CompressProgressTask(VideoCompressCallback cb, int progress) {
        this.callback = cb;
        this.progress = progress;
    }

    @Override
    public void run() {
        VLog.v("ShareUtils", "onProgressChanged progress = " + progress);
        if (callback.listener.shareUtils.loadingDialog != null) {
            // Values above 100 are capped, so 130 shows as 100% and 42 as 42%.
            callback.listener.shareUtils.loadingDialog.updateMessage(String
                    .format(
                            VApplication.getApplication().curActivity
                                    .getString(R.string.share_video_compressing),
                            (progress > 100 ? 100 : progress) + "%"));
        }
    }
}
