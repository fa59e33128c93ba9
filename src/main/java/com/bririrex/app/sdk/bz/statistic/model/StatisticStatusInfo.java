package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 设备某项设置的当前值（表 statisticstatus 的一行）
 */
public class StatisticStatusInfo {
    public static final int CONFIG_TYPE_STATUS = 2;

    public long id;
    public String name;
    public int code;
    public int configType = CONFIG_TYPE_STATUS;
    public String uuid;
    public int type;
    public String configValue;
    public boolean isNeedUpdate = true;

    public StatisticStatusInfo() {
    }

    public StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO info, String uuid, String value) {
        this.name = info.statisticName;
        this.code = info.code;
        this.uuid = uuid;
        this.configValue = value;
    }
}
