/*
 * Mutable holder for SD card storage figures, card health and smart-card wear counters, plus the
 * list of playback files. It does no computing of its own. Every field but one is public and
 * unsynchronized, so the code that fills it decides which figures stay consistent with each other.
 * resetSmartState clears part of the smart-card block, and both toString methods only format the
 * current values for logging.
 */
package app.device;

import java.util.ArrayList;
import java.util.List;

import app.playback.PlaybackFileInfo;

public class RemoteResStatis {
    public long                 storeAllSize       = 0;                  // 总容量
    public long                 nbNum              = 0;                  // 当前nb(紧急事件保存 + 远程下载视频)文件数
    public long                 nbSize             = 0;                  // 当前nb(紧急事件保存 + 远程下载视频)所占大小
    public long                 freeSize           = 0;                  // 当前剩余容量
    public long                 otherSize          = 0;                  // sd卡上的其他对象占用的空间
    public long                 gWarnNum           = 0;                  // 当前g(加速度触发后，围绕触发的视频事件区间为warn)文件数
    public long                 gWarnSize          = 0;                  // 当前g文件所占大小
    public long                 playbackSize       = 0;                  // 当前回放占用的空间
    public long                 playbackRemainSize = 0;                  // 当前可用回放剩余空间
    public long                 lastUpdateTime     = 0;                  // 上次更新时间
    public boolean              isSdcardOk         = true;               // sd卡是否正常
    public boolean              isSDcardFormating  = false;              // sd卡是否在格式化
    private boolean             isJustFormat       = false;                 // 是否刚刚直接格式化过
    public long                 allTimeLong        = 0;                  // 计算总时长(s)
    public boolean              isSmartCard;                             // 是否是智能sd卡
    public int                  smartVersion;                            // 智能卡接口版本
    public int                  backUpBlockUsedNum;                      // 后备块已经使用的块数
    public int                  backUpBlockSpareNum;                     // 后备块剩余的未使用块数
    public int                  lifeTime;                                // sd卡的生命周期
    public int                  consumeLifeTime;                         // 已经消耗掉的的生命周期
    public int                  spareLifeTime;                           // 剩余的寿命周期
    public int                  playbackFileNum;                         // 当前回放文件个数
    public int                  imageNum;                                // 回放文件中图片文件个数
    /**
     * Default per-video size in bytes as written: 1024 * 1024 * 150 = 157,286,400. It is computed
     * in int and widened to long without overflow.
     */
    public long                 singleVideoSize    = 1024 * 1024 * 150;  // 单个视频文件所占空间
    /**
     * Integer arithmetic runs left to right: 1024 * 1024 * 3 = 3,145,728, then / 2 = 1,572,864, so
     * the halving is exact and nothing is truncated.
     */
    public long                 singleImageSize    = 1024 * 1024 * 3 / 2; // 单个图片文件所占空间
    public boolean              isUseNewStatis     = false;
    /**
     * Starts as an empty ArrayList, so it is non-null unless a caller assigns null. It is not
     * included in toString.
     */
    public List<PlaybackFileInfo> items            = new ArrayList<PlaybackFileInfo>();

    /**
     * Zeroes isSmartCard, smartVersion, the two backup block counts, lifeTime and consumeLifeTime.
     * spareLifeTime and all storage counters keep their values, so a caller that needs those
     * cleared has to set them separately.
     */
    public void resetSmartState() {
        isSmartCard = false;
        smartVersion = 0;
        backUpBlockUsedNum = 0;
        backUpBlockSpareNum = 0;
        lifeTime = 0;
        consumeLifeTime = 0;
    }

    /**
     * Display entry for one storage category: a byte size, a description string and a flag marking
     * the entry that represents remaining space. Instances start at size 0, an empty description
     * and isRemain false.
     */
    public static class ShowCameraInfo {
        public long size        = 0;       // 当前该分类的文件大小
        public String dateStr   = "";    // 当前该分类的描述
        public boolean isRemain = false; // 当前是否为剩余

        @Override
        public String toString() {
            return "ShowCameraInfo [size=" + size + ", dateStr=" + dateStr + ", isReamin=" + isRemain + "]";
        }
    }

    @Override
    public String toString() {
        // Concatenates every scalar field, including the private isJustFormat flag, but leaves out
        // the items list, so the output length does not grow with the number of playback files.
        return "RemoteResStatis{" +
                "storeAllSize=" + storeAllSize +
                ", nbNum=" + nbNum +
                ", nbSize=" + nbSize +
                ", freeSize=" + freeSize +
                ", otherSize=" + otherSize +
                ", gWarnNum=" + gWarnNum +
                ", gWarnSize=" + gWarnSize +
                ", playbackSize=" + playbackSize +
                ", playbackRemainSize=" + playbackRemainSize +
                ", lastUpdateTime=" + lastUpdateTime +
                ", isSdcardOk=" + isSdcardOk +
                ", isSDcardFormating=" + isSDcardFormating +
                ", isJustFormat=" + isJustFormat +
                ", allTimeLong=" + allTimeLong +
                ", isSmartCard=" + isSmartCard +
                ", smartVersion=" + smartVersion +
                ", backUpBlockUsedNum=" + backUpBlockUsedNum +
                ", backUpBlockSpareNum=" + backUpBlockSpareNum +
                ", lifeTime=" + lifeTime +
                ", consumeLifeTime=" + consumeLifeTime +
                ", spareLifeTime=" + spareLifeTime +
                ", playbackFileNum=" + playbackFileNum +
                ", iamgeNum=" + imageNum +
                ", singleVideoSize=" + singleVideoSize +
                ", singleImageSize=" + singleImageSize +
                ", isUseNewStatis=" + isUseNewStatis +
                '}';
    }
}
