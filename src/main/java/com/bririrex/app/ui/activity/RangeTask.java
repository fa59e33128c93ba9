/*
 * Background task that grabs one video frame for the range being dragged on the crop bar and shows
 * it over the player. It reads the active path and frame size from the listener's activity and
 * disables the next button while it runs. On completion it writes the range into the activity and
 * starts the newest range left in the activity's taskQueue, so previews run one after another.
 */
package com.bririrex.app.ui.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.SystemUtils;

import app.events.VideoOperator;

class RangeTask extends AsyncTask<Object, Boolean, Object> {
    final CropSeekListener listener;
    final long start;
    final long end;
    /**
     * Set only in the fallback branch of doInBackground; onPostExecute loads the image from it.
     */
    private String thumbnailPath;

    RangeTask(CropSeekListener listener, long start, long end) {
        this.listener = listener;
        this.start = start;
        this.end = end;
    }

    @Override
    protected Object doInBackground(Object... params) {

        // The frame time is start if start differs from the activity's cropStart, meaning the
        // start handle moved, else end; e.g. cropStart 2000, start 2000, end 9000 gives 9000.
        if (VideoOperator.isMcLibSupported(listener.activity.getActivePath())) {
            return VideoOperator.extractBitmap(listener.activity.getActivePath(),
                    listener.activity.cropStart != start ? start : end);
        } else {
            // This branch writes a frame-sized image file and returns an Integer status rather
            // than a Bitmap.
            thumbnailPath = VideoOperator.getSecondCoverPath(listener.activity.getActivePath());
            return VideoOperator.extractThumbWithSize(listener.activity.getActivePath(), thumbnailPath,
                    listener.activity.frameLayoutParams.width, listener.activity.frameLayoutParams.height,
                    listener.activity.cropStart != start ? start : end);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A frame is shown only while a drag is still under way; after onSeekEnd it stays hidden.
        if (!listener.seekEnded && result != null) {
            // Integer 0 is the success status of the file-based extraction.
            if (result instanceof Integer && ((Integer) result).intValue() == 0) {
                listener.activity.setFrameBitmap(ImgUtils.getImageThumbnail(thumbnailPath, listener.activity.frameLayoutParams.width,
                        listener.activity.frameLayoutParams.height));
            }
            if (result instanceof Bitmap) {
                listener.activity.setFrameBitmap((Bitmap) result);
            }
        }
        // The range is written even when no frame is shown.
        listener.activity.setCropStart(start);
        listener.activity.setCropEnd(end);

        listener.activity.nextButton.setEnabled(true);

        // Same drain as in CropSeekListener: all but the newest queued range are dropped and that
        // one runs.
        if (listener.activity.taskQueue.size() > 0) {

            while (listener.activity.taskQueue.size() > 1) {
                listener.activity.taskQueue.remove();
            }

            listener.activity.pendingTask = listener.activity.taskQueue.poll();
            SystemUtils.asyncTaskExec(listener.activity.pendingTask);
        }
    }

    @Override
    protected void onPreExecute() {
        listener.activity.nextButton.setEnabled(false);
    }

}
