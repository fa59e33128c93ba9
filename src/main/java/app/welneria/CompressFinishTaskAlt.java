/*
 * Completes the shareToAppWithCompress path: after transcoding it closes any loading dialog and
 * sends the file written at targetPath, as a file URI, to the stored app with the stored type and
 * text.
 */
package app.welneria;

import android.net.Uri;

import app.media.VideoItem;

class CompressFinishTaskAlt implements Runnable {
    final ThirdPartyCompressCallback callback;

    CompressFinishTaskAlt(ThirdPartyCompressCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        if (callback.shareUtils.loadingDialog != null) {
            callback.shareUtils.loadingDialog.dismiss();
        }
        Uri localUri = Uri.parse(
                VideoItem.toFileUri(callback.targetPath));
        callback.shareUtils.shareToThirdPlatform(callback.appInfo, callback.resType, localUri,
                callback.text);
    }
}
