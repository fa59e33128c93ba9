package com.bririrex.app.sdk.bz.usermgr.model.task;

import java.util.List;

/**
 * 用户的任务：普通任务与唯一性任务
 */
public class TaskInfo {
    public int id;
    public int userId;
    public int gold;
    public int loginDays;
    public List<TaskProgress> normalTasks;
    public List<TaskProgress> uniqueTask;
}
