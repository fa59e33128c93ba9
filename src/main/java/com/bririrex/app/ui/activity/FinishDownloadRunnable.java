package com.bririrex.app.ui.activity;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.media.DownloadTask2;

/**
 * Runs on the UI thread once a download's data arrives. With no open dialog the file is reloaded
 * now; otherwise the finished dialog shows its result and closes itself, and the reload waits
 * until it has closed.
 */
class FinishDownloadRunnable implements Runnable {
    final PlaybackDownOneFileActivity activity;
    final DownloadTask2 task;

    FinishDownloadRunnable(PlaybackDownOneFileActivity activity, DownloadTask2 task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        VLog.v(PlaybackDownOneFileActivity.TAG, "finishDownload");
        // As the screen's other callbacks: a screen being closed shows nothing more (the record
        // was already updated; loading the cover into a destroyed screen throws)
        if (activity.isFinishing()) {
            return;
        }
        if (activity.downloadDialog == null || !activity.downloadDialog.isShowing()) {
            // resolveLocalPath prefixes the package dir to the task's file name, so the new local
            // copy is found and played.
            activity.loadPlaybackCover(activity.resolveLocalPath(FileUtils.getFileName(task.path)));
            activity.refreshControls();
            activity.setPlayingState(false);
            return;
        }
        activity.downloadDialog.showSuccess(activity.getString(R.string.dialog_download_finish_des));
        activity.downloadDialog.setOnDismissListener(new FinishDownloadDismissListener(this));
        activity.downloadDialog.startAutoDismiss();
    }
}
