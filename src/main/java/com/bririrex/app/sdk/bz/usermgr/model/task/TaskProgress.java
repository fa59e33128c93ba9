package com.bririrex.app.sdk.bz.usermgr.model.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 单个任务的完成进度
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskProgress {
    public int code;
    public String name;
    public int num;
    public int finishNum;
    public int gold;
    public int status;
}
