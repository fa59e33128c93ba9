/*
 * Runs after a failed transcode for a tapped share entry: closes the shared loading dialog if one
 * exists, then sends the untranscoded file to the chosen app instead.
 */
package app.welneria;

class CompressErrorTask implements Runnable {
    final VideoCompressCallback callback;

    CompressErrorTask(VideoCompressCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        if (callback.listener.shareUtils.loadingDialog != null) {
            callback.listener.shareUtils.loadingDialog.dismiss();
        }
        callback.listener.shareUtils.shareToApp(callback.listener.appInfo, callback.listener.resType, callback.listener.fileUri,
                callback.listener.text);
    }
}
