/*
 * Holds camera settings and storage figures, with two computed operations: computeBitrateRatio
 * estimates recording length from card size and the bitrate of a chosen quality, and parseParams
 * records where each resolution tag sits in an underscore-separated string. clone gives a shallow
 * copy.
 */
package app.device;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 与设备通用的各种参数
 *
 */
public class DeviceParams implements Cloneable {
    public int storageMode;

    /**
     * 声音大小
     */
    public int sound = 25;
    public boolean soundEnabled = true;
    /**
     * 图像质量
     */
    public int graphicQC = DEFAULT_GRAPHIC_QC;
    /**
     * 运动检测
     */
    public int gSensor;
    public int gSensorMode;
    public int gSensorLevel;
    public int gSensorRange;
    /**
     * 事件前后量
     */
    public int eventBefore;
    public int eventAfter;
    /**
     * SD卡容量
     */
    public int sdCapacity;
    /**
     * SD卡剩余容量
     */
    public int sdSpare;
    /**
     * 高分辨率码率
     */
    public int hbBitrate;
    public int hsBitrate;
    /**
     * 中分辨率码率
     */
    public int mbBitrate;
    public int msBitrate;
    /**
     * 低分辨率码率
     */
    public int lbBitrate;
    public int lsBitrate;
    /**
     * 编码方式
     */
    public int encodeMode;
    /**
     * 循环录像使用空间
     */
    public int cycleRecordSpace;
    /**
     * 设备运行时间
     */
    public int devRunTime;
    public int ldcState;
    /**
     * ldc额外添加字段
     */
    public int ldcExtra;
    /**
     * 分辨率标签是否已经解析
     */
    public boolean parsed = false;
    /**
     * 分辨率标签及其在参数串中的位置
     */
    public String[] res4Tag = new String[]{"", ""};
    /**
     * Each pair uses the res4Tag layout: element 0 is compared with the split pieces, and element
     * 1 receives the matching index as text.
     */
    public String[] res7Tag = new String[]{"", ""};
    public String[] res10Tag = new String[]{"", ""};
    public String[] res12Tag = new String[]{"", ""};
    public String[] res14Tag = new String[]{"", ""};
    public String[] res16Tag = new String[]{"", ""};
    /**
     * 绑定按键值
     */
    public int btnMatch;
    public int gpsStatus;
    public static int DEFAULT_DISPLAY_MODE;
    /**
     * Copies the static DEFAULT_DISPLAY_MODE at construction, so changing the static later affects
     * only new instances.
     */
    public int displayMode = DEFAULT_DISPLAY_MODE;

    public long totalSpace;
    public long freeSpace;

    public long lastRecordTime;

    /**
     * 是否支持快门声音配置
     */
    public boolean shutterEnabled;
    public boolean hasDisplay;

    /**
     * Evaluated at construction while devRunTime is still 0, so it equals the creation time; later
     * changes to devRunTime do not update it.
     */
    public long bootTime = System.currentTimeMillis() - devRunTime;;
    /**
     * 默认的图像质量
     */
    public static int DEFAULT_GRAPHIC_QC = 2;
    public int rotateAngle = -1;
    public int lightMode = -1;


    /**
     * 保留空间
     */
    public int reserveSpace;
    /**
     * 镜像模式
     */
    public int flipMode;
    public int videoDownloadMode;
    /** 2k playback plays the small (ND) stream instead of the full (HD) one. */
    public boolean playbackNd;
    /** tar_download_mode: 0 na, 1 single, 2 tgz, 3 the camera's own format. */
    public int tarDownloadMode;
    /**
     * 提示音模式
     */
    public int soundMode;

    public String extraInfo = "";
    /**
     * 最后一次同步数据时间
     */
    public long lastSyncTime;
    /**
     * 是否打开宽动态
     */
    public boolean wdrSwitch = false;
    /**
     * 实景上下镜像（设置页）：0 不支持，1 开，2 关
     */
    public int wdrMode;
    /**
     * 开机自动录像开关（设置页）
     */
    public boolean recordSwitch;
    /**
     * 电子狗状态：0 不支持，1 开，2 关，3 开（无数据），4 关（无数据）
     */
    public int edogStatus;
    /**
     * 逆光补偿
     */
    public int lightCompensate;
    /**
     * 录像模式
     */
    public int recordMode = 0;
    /**
     * 灵敏度
     */
    public int sensitivity = 0;
    /**
     * 自动录像
     */
    public int autoRecord = 0;
    /**
     * 时间组件
     */
    public int timeStamp = 0;
    /**
     * 水印
     */
    public int watermark = 0;
    /**
     * 布局
     */
    public int layAside = 0;
    /**
     * 关系
     */
    public int relationShip = 0;
    /**
     * 4G流量: data used over the direct (own SIM) and the relayed link
     */
    public long directDataVolume;
    public long undirectDataVolume;
    /**
     * 彩色模式
     */
    public int colorMode = 0;
    public int lcdMode = 0;
    public int lampMode = 0;
    /**
     * 录音
     */
    public boolean audioRecord = true;
    /**
     * 录像时间
     */
    public int recordIndex = -1;

    public int wifiBand = 0;

    /**
     * Divides eight times the card figure (sdSpare when spare, else sdCapacity) by the bitrate for
     * vRatio 0 (hbBitrate), 1 (mbBitrate) or 2 (lbBitrate). An unknown vRatio or a zero bitrate
     * divides by Integer.MAX_VALUE instead, which gives 0 rather than a division by zero. Example:
     * sdSpare 1000, mbBitrate 4, vRatio 1 gives 8000 / 4 = 2000. The multiplication is int
     * arithmetic, so card figures above Integer.MAX_VALUE / 8 wrap.
     */
    public int computeBitrateRatio(int vRatio, boolean spare) {
        int result = 0;

        if (spare) {
            result = (int) ((sdSpare * 8) / (vRatio == 0 ? hbBitrate == 0 ? Integer.MAX_VALUE : hbBitrate : vRatio == 1 ? mbBitrate == 0 ? Integer.MAX_VALUE : mbBitrate : vRatio == 2 ? lbBitrate == 0 ? Integer.MAX_VALUE : lbBitrate : Integer.MAX_VALUE));
        } else {
            result = (int) ((sdCapacity * 8) / (vRatio == 0 ? hbBitrate == 0 ? Integer.MAX_VALUE : hbBitrate : vRatio == 1 ? mbBitrate == 0 ? Integer.MAX_VALUE : mbBitrate : vRatio == 2 ? lbBitrate == 0 ? Integer.MAX_VALUE : lbBitrate : Integer.MAX_VALUE));
        }

        return result;
    }


    /**
     * Splits flag on underscores, and for each piece that equals a tag's element 0 stores the
     * piece's index as text in element 1; a later match overwrites an earlier one. Tags are tried
     * from res16Tag down to res4Tag, so a piece is recorded for at most one tag. Example: with
     * res16Tag[0] set to "A", the flag "x_A" sets res16Tag[1] to "1".
     */
    public void parseParams(String flag) {
        if (StringUtils.isEmpty(flag) || flag.toLowerCase().equals("")) {
            // In this case earlier indices stay as they were. A non-empty flag with no match
            // leaves parsed and the indices unchanged.
            parsed = false;
            return;
        }

        String[] arr = flag.split("_");
        for (int i = 0; i < arr.length; i++) {
            if (res16Tag[0].equals(arr[i])) {
                res16Tag[1] = i + "";
                parsed = true;
            } else if (res14Tag[0].equals(arr[i])) {
                res14Tag[1] = i + "";
                parsed = true;
            } else if (res12Tag[0].equals(arr[i])) {
                res12Tag[1] = i + "";
                parsed = true;
            } else if (res10Tag[0].equals(arr[i])) {
                res10Tag[1] = i + "";
                parsed = true;
            } else if (res7Tag[0].equals(arr[i])) {
                res7Tag[1] = i + "";
                parsed = true;
            } else if (res4Tag[0].equals(arr[i])) {
                res4Tag[1] = i + "";
                parsed = true;
            }
        }

        VLog.v("tag", "16:" + res16Tag[1] + " 14:" + res14Tag[1] + " 12:" + res12Tag[1] + " 10:" + res10Tag[1] + " 7:" + res7Tag[1] + " 4:" + res4Tag[1]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("DeviceParamInfo [");
        sb.append("sound=").append(sound).append("")
                .append(soundEnabled).append(", ");
        sb.append("graphicQC=").append(graphicQC).append(", ");
        sb.append("wdrSwitch=").append(wdrSwitch).append(", ");
        sb.append("gSensor=").append(gSensor).append(", ");
        sb.append("gSensorLevel=").append(gSensorLevel).append(", ");
        sb.append("gSensorRange=").append(gSensorRange).append(", ");
        sb.append("eventBefore=").append(eventBefore).append(", ");
        sb.append("eventAfter=").append(eventAfter).append(", ");
        sb.append("sdCapacity=").append(sdCapacity).append(", ");
        sb.append("sdSpare=").append(sdSpare).append(", ");
        sb.append("hbBitrate=").append(hbBitrate).append(", ");
        sb.append("hsBitrate=").append(hsBitrate).append(", ");
        sb.append("mbBitrate=").append(mbBitrate).append(", ");
        sb.append("msBitrate=").append(msBitrate).append(", ");
        sb.append("lbBitrate=").append(lbBitrate).append(", ");
        sb.append("lsBitrate=").append(lsBitrate).append(", ");
        sb.append("cycleRecordSpace=").append(cycleRecordSpace).append(", ");
        sb.append("devRunTime=").append(devRunTime).append(", ");
        sb.append("ldcState=").append(ldcState).append("").append(ldcExtra).append(", ");
        sb.append("btnMatch=").append(btnMatch).append(", ");
        sb.append("displayMode=").append(displayMode).append(",");
        sb.append("layAside=").append(layAside).append(",");
        sb.append("relationShip=").append(relationShip).append("]");

        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DeviceParams p = null;
        // super.clone copies the fields shallowly, so the six res*Tag arrays are shared, and
        // parseParams on the clone also changes the original's indices.
        p = (DeviceParams) super.clone();
        return p;
    }

}
