package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * Drive score of one day; time is the day's start in ms.
 */
public class TrackDayInfo {
    public long time;
    public int score;
}
