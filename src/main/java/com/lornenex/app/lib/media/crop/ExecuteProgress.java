/*
 * Holds one progress report from an FFmpeg run: a state code from FFmpegState, a progress value
 * and a progress time, with toString for logging.
 */
package com.lornenex.app.lib.media.crop;

public class ExecuteProgress {

    public int state = 0;

    public int progress;

    public long progressTime;

    /**
     * Used for bare state changes; progress and time both start at 0.
     */
    public ExecuteProgress(int state) {
        this(state, 0, 0);
    }

    public ExecuteProgress(@YQMediaCrop.FFmpegState int state, int progress, long progressTime) {
        this.state = state;
        this.progress = progress;
        this.progressTime = progressTime;
    }

    @Override
    public String toString() {
        return "ExecuteProgress{" +
                "state=" + state +
                ", progress=" + progress +
                ", progressTime=" + progressTime +
                '}';
    }
}
