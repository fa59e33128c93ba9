package com.bririrex.app.sdk.bz.vod.model;

/**
 * SIM卡信息 of a 4G camera: its card, life state and data traffic (MB), as the camera and the
 * cloud report them and the device table keeps them.
 */
public class SimCardParamInfo {
    /** Life state the app itself sets when the user stops the card. */
    private static final String DEACTIVATED = "DEACTIVATED_NAME";
    /** assistantflag of a card the user stopped. */
    private static final int STOPPED_BY_USER = 4;

    public int simSupport;
    public String simCcid;
    public String lifeState;
    public int assistantflag;
    public int simNetworkState;
    public int simCardType;
    public int plugstatus;
    /** Seconds. */
    public long lastModifyDate;
    public long tempModifyDate;
    public long expiryDate;
    public int planStatus;
    public double dataTotalTraffic;
    public double dataUsedTraffic;
    public double dataUsedThisMonth;
    public double dataRemainTraffic;
    public double dateAlarmThreashold;

    /** Stopped by the user: the card can be started again from the app. */
    public boolean isHalfDeactivatedState() {
        return DEACTIVATED.equals(lifeState) && assistantflag == STOPPED_BY_USER;
    }

    /** Stopped for another reason than the user's: the user is told to start it. */
    public boolean isNeedSimEnableTip() {
        return DEACTIVATED.equals(lifeState) && assistantflag != STOPPED_BY_USER;
    }

    @Override
    public String toString() {
        return "SimCardParamInfo [simSupport=" + simSupport + ", simCcid=" + simCcid + ", lifeState="
                + lifeState + ", assistantflag=" + assistantflag + ", lastModifyDate=" + lastModifyDate
                + ", planStatus=" + planStatus + ", dataRemainTraffic=" + dataRemainTraffic + "]";
    }
}
