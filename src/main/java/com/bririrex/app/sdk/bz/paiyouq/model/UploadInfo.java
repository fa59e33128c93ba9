package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * Where an uploaded file landed on the cloud.
 */
public class UploadInfo {
    public String remotePath;

    public UploadInfo(String remotePath) {
        this.remotePath = remotePath;
    }

    /**
     * Cloud folder for an upload type: 5 GPS/sensor data of a camera known by its version code,
     * 7 of any other camera.
     */
    public static String getTypePath(int type) {
        return "/upload/" + type;
    }
}
