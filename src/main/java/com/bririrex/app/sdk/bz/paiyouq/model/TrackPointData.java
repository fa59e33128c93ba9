package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * 行程关键点: a point of a drive (type 0/1 GPS start/end, 2 car data, 3 photo, 4 turn,
 * 5 acceleration, 6 brake, 7/8 first/last located point).
 */
public class TrackPointData {
    public long id;
    public int type;
    public int gpsType;
    public double latitude;
    public double longitude;
    /** Milliseconds. */
    public long time;
    public int speed;
    public double elevation;
    public String location;
    public String imgName;
    public String imgRemotePath;
    public String averageColor;
    public String carPropertyData;
    public String devBssid;
    /** The line of the camera's event file this point was read from. */
    public String originalFlag;
}
