package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * Driving totals of a user over a time window, as the cloud reports them. Times in ms, mileage in
 * metres.
 */
public class TrackTotalInfo {
    private static TrackTotalInfo lastInfo;

    public long userId;
    public long strat;
    public long end;
    public long totalTime;
    public long totalMileage;
    public int driveScore;
    public String driveComment;
    public int sensorStatus = 1;
    public long totalAccelerationNum;
    public long totalBrakesNum;
    public long totalTurnNum;

    /**
     * Keeps the latest totals read from the cloud.
     */
    public static void saveLastInfo(TrackTotalInfo info) {
        lastInfo = info;
    }
}
