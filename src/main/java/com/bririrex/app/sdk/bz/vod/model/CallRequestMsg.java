package com.bririrex.app.sdk.bz.vod.model;

/**
 * 视频通话请求：call / accept / rejuct
 */
public class CallRequestMsg extends VallafenMsg {
    /** 发起方的 clientId */
    public String fname;
    public String nick;
    public long userid;

    public CallRequestMsg() {
    }

    @Override
    public String toString() {
        return "CallRequestMsg [action=" + action + ", cid=" + cid + ", fname=" + fname + ", msgid=" + msgid
                + ", nick=" + nick + ", userid=" + userid + "]";
    }
}
