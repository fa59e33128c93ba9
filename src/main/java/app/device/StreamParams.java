/*
 * Stream and network capabilities of a device, held in Device.capacity. Device reads
 * smallStreamFlag in isSmallStreamSupported, wifiMode in hasNetworkMode and networkType in
 * isMobileNetwork.
 */
package app.device;

/**
 * 设备的连接参数，包括流媒体质量、音频参数、网络模式及支持范围
 */
public class StreamParams {

    public String resolutionRatio;// 分辨率ID
    public int bitRate;// 码率
    public int frameRate = 30;// 帧率
    public int sampleRate;// 音频采样率
    public String audioType;// 音频编码
    /**
     * Starts at 1, the value Device uses as CHANNEL_MAIN; the frame rates start at 30 and
     * curLiveMode at -1.
     */
    public int curStreamType = 1;
    public int curFrameRate = 30;
    public int curLiveMode = -1;

    public boolean hasAudio = false;
    public boolean smallStreamFlag = false;
    public boolean supportThumb;
    public int wifiMode = 0;

    public int networkType = 0;
    public int networkMode = 0;

    public StreamParams() {
    }


    @Override
    public String toString() {
        return "resolutionRatio:" + resolutionRatio +
                ",bitRate:" + bitRate +
                ",frameRate:" + frameRate +
                ",sampleRate:" + sampleRate +
                ",audioType:" + audioType +
                "| curStreamType:" + curStreamType +
                ",curFrameRate:" + curFrameRate + "curLiveMode: " + curLiveMode +
                ",wifiMode:" + wifiMode +
                ",networkType:" + networkType +
                ",networkMode:" + networkMode;

    }

}
