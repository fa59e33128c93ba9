package com.bririrex.app.sdk.bz.statistic.model;

/**
 * A row of the statisticcount table; the statistics service gives it its members.
 */
public class StatisticCountInfo {
}
