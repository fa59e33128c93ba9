/*
 * Finishes the reload after a download's success dialog closes: it reloads the downloaded file
 * through the activity's path resolver, refreshes the controls, resets the playing state and
 * clears downloadDialog so later callbacks find no open dialog.
 */
package com.bririrex.app.ui.activity;

import android.content.DialogInterface;

import com.bririrex.app.sdk.utils.FileUtils;

class FinishDownloadDismissListener implements DialogInterface.OnDismissListener {
    final FinishDownloadRunnable runnable;

    FinishDownloadDismissListener(FinishDownloadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        runnable.activity.loadPlaybackCover(runnable.activity.resolveLocalPath(FileUtils.getFileName(runnable.task.path)));
        runnable.activity.refreshControls();
        runnable.activity.setPlayingState(false);
        runnable.activity.downloadDialog = null;
    }
}
