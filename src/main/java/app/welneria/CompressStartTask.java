/*
 * Opens the loading dialog when transcoding for a tapped share entry begins and stores it in
 * ShareUtils.loadingDialog, where the progress, finish and error tasks later update or dismiss it.
 */
package app.welneria;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

import dialog.DialogUtils;

class CompressStartTask implements Runnable {
    final VideoCompressCallback callback;

    CompressStartTask(VideoCompressCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        VLog.v("ShareUtils", "onStart");
        // The message gets an empty percentage until the first progress event replaces it.
        callback.listener.shareUtils.loadingDialog = DialogUtils.createLoading(
                VApplication.getApplication().curActivity, String.format(
                        VApplication.getApplication().curActivity.getString(
                                R.string.share_video_compressing), ""));
        callback.listener.shareUtils.loadingDialog.showWithTimeout(600);
    }
}
