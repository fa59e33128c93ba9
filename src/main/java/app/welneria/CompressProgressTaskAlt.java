/*
 * Shows transcoding progress for a shareToAppWithCompress share by rewriting the loading dialog
 * message with the percentage; without a dialog only the log line is written.
 */
package app.welneria;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

class CompressProgressTaskAlt implements Runnable {
    final ThirdPartyCompressCallback callback;
    final int progress;

    CompressProgressTaskAlt(ThirdPartyCompressCallback callback, int progress) {
        this.callback = callback;
        this.progress = progress;
    }

    @Override
    public void run() {
        VLog.v("ShareUtils", "onProgressChanged progress = " + progress);
        // Values above 100 are capped, so 130 shows as 100% and 42 as 42%.
        if (callback.shareUtils.loadingDialog != null) {
            callback.shareUtils.loadingDialog.updateMessage(String
                    .format(VApplication.getApplication().curActivity
                            .getString(R.string.share_video_compressing),
                            (progress > 100 ? 100 :progress) + "%"));
        }
    }
}
