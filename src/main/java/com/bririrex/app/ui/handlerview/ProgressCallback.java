/*
 * Turns each deleted count reported during a DeleteTask into a whole percentage of its pendingSet
 * size and shows it on the owner.
 */
package com.bririrex.app.ui.handlerview;

import app.callback.ResultCallback;

/**
 * 执行删除任务的回调，用于实时更新删除操作的进度
 */
class ProgressCallback implements ResultCallback {

    final DeleteTask task;
    ProgressCallback(DeleteTask task) {
        this.task = task;
    }

    @Override
    public Object callBack(Object data) {
        int deleted = (Integer)data;
        // Truncates toward zero: 3 deleted of 8 gives 37.5, shown as 37.
        int progress =(int)((deleted * 1.0f / task.pendingSet.size()) * 100);
        task.owner.showBatchDownloadProgress(progress, deleted, task.pendingSet.size());
        return 0;
    }

}
