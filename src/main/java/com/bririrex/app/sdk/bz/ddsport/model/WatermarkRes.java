package com.bririrex.app.sdk.bz.ddsport.model;

/**
 * A sport-mode watermark package the cloud offers: path is its download URL.
 */
public class WatermarkRes {
    public String path;
}
