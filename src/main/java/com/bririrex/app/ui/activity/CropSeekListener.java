/*
 * Reacts to drags on the crop seek bar. While the user drags, playback stops and each new range
 * becomes a RangeTask that fills the activity's preview frame. When the drag ends, the range is
 * written into the activity and that range plays. It shares the activity's taskQueue and
 * pendingTask with RangeTask, so a new preview task starts here only when no earlier one is
 * running, and only the newest queued range is kept.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;

import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.seekbar.VideoCropSeekBar;

import app.operate.VideoOperateMgr;

class CropSeekListener implements VideoCropSeekBar.SeekBarListener {
    final ShareVideoCropActivity activity;
    /**
     * True outside a drag and false during one; RangeTask shows its frame only while this is
     * false.
     */
    boolean seekEnded;

    CropSeekListener(ShareVideoCropActivity activity) {
        this.activity = activity;
        this.seekEnded = true;
    }

    @Override
    public void onSeekStart(VideoCropSeekBar seekBar) {
        seekEnded = false;
    }

    @Override
    public void onSeekEnd(VideoCropSeekBar seekBar, long start, long end) {
        seekEnded = true;
        // A cancelled AsyncTask never reaches onPostExecute, so the next button that RangeTask
        // would re-enable is re-enabled here instead.
        if (activity.pendingTask != null) {
            VLog.v("ShareVideoCropActivity", "cancle runTask");
            activity.pendingTask.cancel(true);
            activity.nextButton.setEnabled(true);
        }
        activity.seekPosition = start;
        activity.setCropStart(start);
        activity.setCropEnd(end);
        try {
            // A playback failure is only logged, so the preview frame below is still hidden.
            VideoOperateMgr.getInstance().seekAndPlay(activity.videoView, activity.getActivePath(),
                    activity.cropStart, activity.cropEnd);
        } catch (Exception e) {
            VLog.e("ShareVideoCropActivity", e);
        }
        activity.setFrameBitmap(null);
    }

    @Override
    public void onSeekProgress(VideoCropSeekBar seekBar, long start, long end, boolean fromUser) {
        if (!seekEnded) {
            VideoOperateMgr.getInstance().stop(activity.videoView, true);
        }

        activity.cropTask = new RangeTask(this, start, end);

        activity.taskQueue.offer(activity.cropTask);

        // If a task is still running, its onPostExecute starts the queued range later.
        if (activity.taskQueue.size() > 0 && (activity.pendingTask == null ||
                activity.pendingTask.getStatus() != AsyncTask.Status.RUNNING)) {

            // Older ranges are dropped, e.g. with three queued events only the third runs.
            while (activity.taskQueue.size() > 1) {
                activity.taskQueue.remove();
            }

            activity.pendingTask = activity.taskQueue.poll();

            SystemUtils.asyncTaskExec(activity.pendingTask);
        }
    }
}
