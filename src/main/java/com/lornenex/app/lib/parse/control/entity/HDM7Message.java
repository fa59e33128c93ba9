package com.lornenex.app.lib.parse.control.entity;

/**
 * One sensor message of a recorded video: GPS, attitude, OBD and speed samples of one instant.
 */
public class HDM7Message {
    private GPSInfo gpsInfo;
    private PoseInfo poseInfo;
    private OBDInfo obdInfo;
    private AccSpeedInfo speedInfo;

    public GPSInfo getGpsInfo() {
        return gpsInfo;
    }

    public void setGpsInfo(GPSInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

    public PoseInfo getPoseInfo() {
        return poseInfo;
    }

    public void setPoseInfo(PoseInfo poseInfo) {
        this.poseInfo = poseInfo;
    }

    public OBDInfo getObdInfo() {
        return obdInfo;
    }

    public void setObdInfo(OBDInfo obdInfo) {
        this.obdInfo = obdInfo;
    }

    public AccSpeedInfo getSpeedInfo() {
        return speedInfo;
    }

    public void setSpeedInfo(AccSpeedInfo speedInfo) {
        this.speedInfo = speedInfo;
    }
}
