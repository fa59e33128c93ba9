/*
 * Opens the loading dialog when a shareToAppWithCompress transcode begins and stores it in
 * ShareUtils.loadingDialog for the progress, finish and error tasks.
 */
package app.welneria;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

import dialog.DialogUtils;

class CompressStartTaskAlt implements Runnable {
    final ThirdPartyCompressCallback callback;

    CompressStartTaskAlt(ThirdPartyCompressCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        VLog.v("ShareUtils", "onStart");
        // The percentage slot is filled with an empty string until progress arrives.
        callback.shareUtils.loadingDialog = DialogUtils.createLoading(VApplication.getApplication().curActivity, String
                .format(VApplication.getApplication().curActivity
                        .getString(R.string.share_video_compressing), ""));
        callback.shareUtils.loadingDialog.showWithTimeout(600);
    }
}
