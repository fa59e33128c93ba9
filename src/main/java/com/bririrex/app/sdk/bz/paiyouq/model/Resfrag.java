package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.util.List;

/**
 * One drive as the track list shows it: the track, its owner and the photos and clips taken
 * during it.
 */
public class Resfrag {
    public long id = -1;
    public long remoteSvrId = -1;
    public long commitDate;
    public User user;
    public MotionTrack track;
    public List<ResObj> resobjs;
}
