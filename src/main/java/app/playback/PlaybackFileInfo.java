/*
 * Describes one recorded video span on a time axis: its start, end, duration, speed scale, warning
 * timestamps and the join points where device files were stitched together. extendTo grows a span
 * over a following file and records the join. splitBy cuts another span out of this one, either
 * trimming one end or splitting it in two, and hands out the warning and join timestamps to match.
 * clone copies both lists, so cutting a copy leaves the source intact, and compareTo orders spans
 * by start time.
 */
package app.playback;

import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 回放文件信息(大)
 *
 */
public class PlaybackFileInfo implements  Cloneable, Comparable<PlaybackFileInfo>{
    private static String logTag = "PlaybackFileInfo";
    public String name;
    public long startTime;
    public long endTime;
    public long duration;
    public float scale = 1f;// 缩放视频的文件倍率
    //设备端视频文件预警信息
    public List<Long> warnTimeList = new ArrayList<Long>();
    //文件速度警告开始索引
    public int scaleStart;
    //文件速度警告结束索引
    public int scaleEnd;
    //文件帧率
    public int frameRate;
    //文件质量
    public int quality;

    //本地视频文件是否被删除
    public boolean deleted = false;
    //设备端摄像头文件拼接时间戳
    public List<Long> splitTimeList;
    /** Where the crop screen's dial draws the file: its first and last pixel. */
    public int boundLeft;
    public int boundRight;

    public PlaybackFileInfo(){
    }

    public PlaybackFileInfo(String name, long startTime, long endTime, long duration, float scale) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.scale = scale;
    }

    /**
     * Keeps the join list only when it has entries, so an empty list leaves splitTimeList null,
     * the same empty state that splitBy restores; size() is called on the argument, so it must not
     * be null.
     */
    public PlaybackFileInfo(String name, long startTime, long endTime, long duration, float scale, List<Long> splitTimeList) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.scale = scale;
        if(splitTimeList.size() > 0){
            this.splitTimeList = splitTimeList;
        }
    }

    /**
     * Upper-cases the name and, when it fully matches S or Q, fourteen digits, two numeric fields
     * and MP4, returns the last field as the scale; a last field of 4 gives 4.0, and any other
     * name gives 1.
     */
    public static float parseFileScale(String name){
        float scale = 1f;
        if(name != null) {
            Matcher tester = Pattern.compile("(S|Q)_([0-9]{14})_([0-9]{0,5})_([0-9]{0,5}).MP4").matcher(name.toUpperCase());
            if (tester.matches()) {
                VLog.v(logTag, "name:" + name + ":matcher PLAYBACK_FILENAME_PATTERN");
                scale = Float.parseFloat(tester.group(4));
            }
        }
        return scale;
    }

    /**
     * Absorbs a following span by taking its end, recomputing duration from this start and noting
     * its start as a join. Example: 0–100 extended by 101–200 becomes 0–200 with duration 200 and
     * joins [101]. The other span's warning times are not copied.
     */
    public void extendTo(PlaybackFileInfo fileInfo) {
        this.endTime = fileInfo.endTime;
        this.duration = this.endTime - this.startTime;
        if(splitTimeList == null) {
            splitTimeList = new ArrayList<>();
        }
        splitTimeList.add(fileInfo.startTime);
    }

    @Override
    public int compareTo(PlaybackFileInfo another) {
        if(another == null)
            return 1;
        if(this.startTime > another.startTime)
            return 1;
        else if(this.startTime < another.startTime)
            return -1;
        else
            return 0;
    }


    /**
     * Removes item's span from this one. A shared start trims the front and a shared end trims the
     * back, and both return null. Otherwise this keeps the part before item, and a new span
     * covering the part after item is returned.
     */
    public PlaybackFileInfo splitBy(PlaybackFileInfo item) {
        PlaybackFileInfo splitItem = null;
        if(item.startTime == this.startTime) {
            this.startTime = item.endTime;
            this.duration = this.endTime - this.startTime;
            //警告时间分隔
            for (Iterator<Long> iter = this.warnTimeList.iterator(); iter.hasNext();) {
                Long curWarnTime = iter.next();
                if(curWarnTime < this.startTime) {
                    iter.remove();
                }
            }
            //拼接时间轴分割
            if(this.splitTimeList == null){
                return splitItem;
            }
            // The first join goes with the trimmed front, the last one with a trimmed back, and a
            // list that empties goes back to null.
            this.splitTimeList.remove(0);
            if(this.splitTimeList.size() == 0){
                this.splitTimeList = null;
            }
        }else if(item.endTime == this.endTime){
            this.endTime = item.startTime;
            this.duration = this.endTime - this.startTime;
            //警告时间分隔
            for (Iterator<Long> iter = this.warnTimeList.iterator(); iter.hasNext();) {
                Long curWarnTime = iter.next();
                if(curWarnTime > this.endTime){
                    iter.remove();
                }
            }
            //拼接时间轴分割
            if(this.splitTimeList == null || this.splitTimeList.size() <= 0){
                return splitItem;
            }
            this.splitTimeList.remove(this.splitTimeList.size() - 1);
            if(this.splitTimeList.size() == 0){
                this.splitTimeList = null;
            }
        }else{
            // Example: this 0–300 with item 100–200 leaves this at 0–99 and returns 200–300 with
            // duration 100, named after item and keeping this scale.
            splitItem = new PlaybackFileInfo(item.name, item.endTime, endTime, endTime - item.endTime, scale);
            this.endTime = item.startTime - 1;
            this.duration = this.endTime - this.startTime;
            //警告时间分隔
            for (Iterator<Long> iter = this.warnTimeList.iterator(); iter.hasNext();) {
                Long curWarnTime = iter.next();
                if(curWarnTime > this.endTime){
                    // Warnings after the kept part move to the new span, except those inside item,
                    // which are dropped: in the example 150 is dropped and 250 moves.
                    if(curWarnTime >= splitItem.startTime)
                        splitItem.warnTimeList.add(curWarnTime);
                    iter.remove();
                }
            }
            //拼接时间轴分割
            if(this.splitTimeList == null){
                return splitItem;
            }
            List<Long> splitTimeItem = new ArrayList<>();
            for (Iterator<Long> iter = this.splitTimeList.iterator(); iter.hasNext();) {
                Long curSplitTime = iter.next();
                // Joins at or after the kept end leave this list, and only those after the new
                // span's start move to it, so a join at 100 is dropped and one at 250 moves.
                if(curSplitTime >= this.endTime){
                    if(curSplitTime > splitItem.startTime)
                        splitTimeItem.add(curSplitTime);
                    iter.remove();
                }
            }
            if(this.splitTimeList.size() == 0){
                this.splitTimeList = null;
            }
            if(splitTimeItem.size() > 0) {
                splitItem.splitTimeList = splitTimeItem;
            }
        }
        return  splitItem;
    }

    /**
     * super.clone shares the lists, so both are copied and splitBy or extendTo on the clone leave
     * the original's lists alone; the catch leaves the result null.
     */
    @Override
    public Object clone() {
        Object o=null;
        try{
            o = super.clone();
            //视频文件预警时间
            if(warnTimeList!=null){
                List<Long> items = new ArrayList<>();
                items.addAll(warnTimeList);
                ((PlaybackFileInfo) o).warnTimeList = items;
            }
            //视频文件拼接时间
            if(splitTimeList!=null){
                List<Long> items = new ArrayList<>();
                items.addAll(splitTimeList);
                ((PlaybackFileInfo) o).splitTimeList = items;
            }
        }catch(CloneNotSupportedException e){

        }
        return o;
    }

    @Override
    public String toString() {
        return "PlaybackFileInfo [name=" + name + ", startTime=" + startTime + ", endTime=" + endTime + ", duration="
                + duration + ", warnTimeList=" + warnTimeList + ", splitTimeList="
                + splitTimeList + ", scaleStart=" + scaleStart + ", scaleEnd=" + scaleEnd
                + ", isDelete=" + this.deleted + "]";
    }
}
