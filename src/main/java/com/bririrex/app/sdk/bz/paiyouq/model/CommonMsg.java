package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * A message the cloud keeps for the user; isNew until it has been read.
 */
public class CommonMsg {
    public long id;
    public String msg;
    public boolean isNew;
}
