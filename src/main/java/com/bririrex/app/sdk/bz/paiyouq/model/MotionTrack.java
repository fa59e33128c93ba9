package com.bririrex.app.sdk.bz.paiyouq.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 行程轨迹: one drive as the track table keeps it, with the points read for it.
 */
public class MotionTrack {
    public long id;
    public String thumbUrl;
    public String startPos;
    public String endPos;
    public String gpsDataPath;
    public String devBssid;
    /** Seconds. */
    public long totalTime;
    public int avgSpeed;
    public int peakSpeed;
    public int totalMileage;
    /** Start of the drive, in milliseconds. */
    public long createTime;
    public boolean isDeleted;
    public boolean isDone;
    public int score;
    public double topElevation;
    public double averageElevation;
    public double addElevation;
    /** "sum/count" of the altitude samples. */
    public String totalElevationStr = "0/0";
    public String resourcePath;
    public String remoteGpsDatas;
    public long remoteSvrId = -1;
    public boolean isRemoteUpdateOk;
    public int sensorStatus = 1;

    public List<TrackPointData> trackPointDatas = new ArrayList<>();
    public TrackPointData gpsFirst;
    public TrackPointData gpsLast;
    public int photoNum;
    public int turnNum;
    public int accelerationNum;
    public int brakesNum;

    /** The track has a GPS data file. */
    public boolean isGpsTrack() {
        return gpsDataPath != null && !gpsDataPath.isEmpty();
    }

    /** The track carries altitude samples. */
    public boolean isElevationInvidlid() {
        return totalElevationStr != null && !totalElevationStr.endsWith("/0");
    }
}
