package com.bririrex.app.sdk.bz.paiyouq.model;

import java.util.List;

/**
 * Body of the cloud's delete-tracks request.
 */
public class MotionTrackList {
    public List<Long> trackIdList;
}
