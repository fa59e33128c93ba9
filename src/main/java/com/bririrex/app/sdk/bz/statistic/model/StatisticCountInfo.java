package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 一次功能计数（表 statisticcount 的一行）
 */
public class StatisticCountInfo {
    public static final int CONFIG_TYPE_COUNT = 1;

    public long id;
    public String name;
    public int code;
    public int configType = CONFIG_TYPE_COUNT;
    public long count;
    public long date;
    public boolean isNeedUpdate = true;

    public StatisticCountInfo() {
    }

    public StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO info) {
        this(info, 1);
    }

    public StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO info, long count) {
        this.name = info.getStatisticName();
        this.code = info.code;
        this.count = count;
        this.date = System.currentTimeMillis();
    }
}
