/*
 * Sorts playback file entries by inherited start time, with any entry ranking above null, and
 * prints name, times and scale.
 */
package app.playback;

import app.player.PlaybackState;

/**
 * 回放文件数据结构信息(最小的包括多个)
 *
 */
public class DevFileInfo extends PlaybackState implements Comparable<DevFileInfo>{
    /**
     * Read when each object is built, so changing defaultRatio only affects objects created
     * afterwards.
     */
    public int ratio = defaultRatio;
    public static int defaultRatio = 0;
    public static int maxCount = 3;
    @Override
    public int compareTo(DevFileInfo another) {
        if(another == null)
            return 1;
        if(this.startTime > another.startTime)
            return 1;
        else if(this.startTime < another.startTime)
            return -1;
        else
            return 0;
    }

    @Override
    public String toString() {
        return "DevFileInfo{" + "name:" + this.name + ",startTime:" + this.startTime + ",endTime:" + this.endTime + ",compressRaito=" +
                this.scale + "}";
    }
}
