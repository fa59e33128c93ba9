package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * Result of a track operation on the cloud: 0 done, 1 server failure, 4 no internet.
 */
public class TrackOptResult {
    public int result;
    public MotionTrack track;
}
