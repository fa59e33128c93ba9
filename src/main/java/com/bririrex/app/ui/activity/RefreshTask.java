/*
 * Carries one alarm-screen refresh request (the activity, the loading flag and the pull direction)
 * into the network check. Its compareTo takes a Boolean network-availability value instead of
 * ordering anything.
 */
package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.utils.VLog;

class RefreshTask implements  Comparable<Boolean>{
    final  JACAlarmActivity activity;
    final boolean showLoading;
    final boolean isPullDown;

    RefreshTask(JACAlarmActivity activity, boolean showLoading, boolean isPullDown){
        this.activity = activity;
        this.showLoading = showLoading;
        this.isPullDown = isPullDown;
    }

    @Override
    public int compareTo(Boolean isNetWorkAvailable) {
        VLog.v("JACAlarmActivity", "isNetWorkAvailableOfGet = " + isNetWorkAvailable);
        if(isNetWorkAvailable){
            activity.showLoading(showLoading);
            activity.dispatchLoad(isPullDown,showLoading);
        }else{
            activity.netMgr.ensureInternet(new RefreshConnectCallback(RefreshTask.this));
        }
        return 0;
    }
}
