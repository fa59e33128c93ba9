/*
 * Handles a failed transcode started by shareToAppWithCompress: dismisses any loading dialog and
 * falls back to sending the original fileUri to the stored app.
 */
package app.welneria;

class CompressErrorTaskAlt implements Runnable {
    final ThirdPartyCompressCallback callback;

    CompressErrorTaskAlt(ThirdPartyCompressCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        if (callback.shareUtils.loadingDialog != null) {
            callback.shareUtils.loadingDialog.dismiss();
        }
        callback.shareUtils.shareToThirdPlatform(callback.appInfo, callback.resType, callback.fileUri,
                callback.text);
    }
}
