/*
 * Runs once transcoding for a tapped share entry finishes: dismisses the loading dialog, if any,
 * and shares the file written at targetPath, turned into a file URI, with the listener's app, type
 * and text.
 */
package app.welneria;

import android.net.Uri;

import app.media.VideoItem;

class CompressFinishTask implements Runnable {
    final VideoCompressCallback callback;

    CompressFinishTask(VideoCompressCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        if (callback.listener.shareUtils.loadingDialog != null) {
            callback.listener.shareUtils.loadingDialog.dismiss();
        }
        Uri uri = Uri.parse(
                VideoItem
                        .toFileUri(callback.targetPath));
        callback.listener.shareUtils.shareToApp(callback.listener.appInfo, callback.listener.resType, uri,
                callback.listener.text);
    }
}
