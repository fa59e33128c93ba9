/*
 * Bridges transcoding events for a tapped share entry back to its ShareItemClickListener: start,
 * progress events, finish and error each post a task on the application's globalUiHanlder. Those
 * tasks drive the shared loading dialog and then send either the transcoded file at targetPath or,
 * on error, the original file.
 */
package app.welneria;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

import app.events.StatsReporter;

class VideoCompressCallback implements StatsReporter {
    final ShareItemClickListener listener;
    /**
     * Path the transcoder writes to; the finish task shares this file, not the listener's fileUri.
     */
    final String targetPath;

    VideoCompressCallback(ShareItemClickListener listener, String shareFile) {
        this.listener = listener;
        this.targetPath = shareFile;
    }

    @Override
    public void onError(String targetFile) {
        VLog.v("ShareUtils", "onError targetFile = " + targetFile);
        Runnable runnable = new CompressErrorTask(this);
        VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    @Override
    public boolean isEnabled() {
        // Returns false on every call.
        return false;
    }

    @Override
    public void onRecord(String t, String u, String v) {
    }

    @Override
    public void onEvent(String taskId, int progress, Object extra) {
        // Progress comes through onEvent; onProgress, onPause and onRecord ignore their calls.
        Runnable runnable = new CompressProgressTask(this,progress);
        VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    @Override
    public void onPause(String taskId) {

    }

    @Override
    public void onStart(String taskId) {
        Runnable runnable = new CompressStartTask(this);
        VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    @Override
    public void onFinish(String targetFile) {
        VLog.v("ShareUtils", "onFinish targetFile = " + targetFile);
        Runnable runnable = new CompressFinishTask(this);
        VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    @Override
    public void onProgress(String taskId, int cmdCode, long cmdValue,
                  long totalTime, Object cmdBody) {
    }
}
