/*
 * Continues an alarm refresh after netMgr.ensureInternet has tried to connect. A successful
 * pre-connect or a successful connection calls dispatchLoad with the task's flags. A failed
 * connection shows a network error toast and closes the alarm screen.
 */
package com.bririrex.app.ui.activity;

import com.cam.pelnoren_app.R;

import app.device3.DefaultConnectCallback;

import app.welneria.ToastUtils;

class RefreshConnectCallback extends DefaultConnectCallback {
    final RefreshTask task;

    RefreshConnectCallback(RefreshTask task){
        this.task=task;
    }

    @Override
    public void onConnectResult(boolean success, boolean silent) {
        if (!success) {
            ToastUtils.showLong(R.string.svr_network_err);
            task.activity.finish();
            task.activity.pullRefreshList.onRefreshComplete();
        }else {
            task.activity.dispatchLoad(task.isPullDown, task.showLoading);
        }
    }

    @Override
    public boolean onPreConn(boolean success, boolean attention) {
        // Shows the loading dialog first, whether or not the pre-connect succeeded.
        task.activity.showLoading(task.showLoading);
        if(success){
            task.activity.dispatchLoad(task.isPullDown, task.showLoading);
        }
        return success;
    }
}
