package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.util.ArrayList;

/**
 * 行程故事: a drive with the photos and videos taken during it.
 */
public class Resfrag {
    public long commitDate;
    public User user;
    public MotionTrack track;
    public ArrayList<ResObj> resobjs;
}
