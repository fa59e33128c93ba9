package com.bririrex.app.sdk.bz.vod.model;

/**
 * 记录仪 SIM 卡信息与流量套餐
 */
public class SimCardParamInfo {
    /** 生命周期状态：已停用 */
    public static final String LIFE_STATE_DEACTIVATED = "DEACTIVATED_NAME";
    /** 生命周期状态：已激活 */
    public static final String LIFE_STATE_ACTIVATED = "ACTIVATED_NAME";
    /** 停用原因：流量用完 */
    public static final int ASSISTANT_FLOW_USED_UP = 4;

    public int simSupport;
    public String simCcid = "";
    public String lifeState = "";
    public int assistantflag;
    public long lastModifyDate;
    public long tempModifyDate;
    public int simCardType = 1;
    public int plugstatus;
    public int planStatus;
    public long expiryDate;
    public double dataTotalTraffic;
    public double dataUsedTraffic;
    public double dataRemainTraffic;
    public double dataUsedThisMonth;
    public double dateAlarmThreashold;
    public int simNetworkState;

    /** 卡已因流量用完而停用 */
    public boolean isHalfDeactivatedState() {
        return LIFE_STATE_DEACTIVATED.equals(lifeState) && assistantflag == ASSISTANT_FLOW_USED_UP;
    }

    /** 卡已插入但未激活，需提示用户启用 */
    public boolean isNeedSimEnableTip() {
        return simSupport == 1 && !LIFE_STATE_ACTIVATED.equals(lifeState) && !isHalfDeactivatedState();
    }

    @Override
    public String toString() {
        return "SimCardParamInfo [simSupport=" + simSupport + ", simCcid=" + simCcid + ", lifeState=" + lifeState
                + ", assistantflag=" + assistantflag + ", lastModifyDate=" + lastModifyDate + ", plugstatus=" + plugstatus
                + ", planStatus=" + planStatus + ", dataTotalTraffic=" + dataTotalTraffic + ", dataUsedTraffic=" + dataUsedTraffic + "]";
    }
}
