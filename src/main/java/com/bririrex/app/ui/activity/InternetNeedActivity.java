/*
 * Base for screens that need internet. On every onResume it either reports connected at once or
 * asks netMgr.ensureInternet to connect. It then forwards the outcome to the subclass's
 * onConnectionStateChanged. Results are dropped while the activity is finishing or not shown.
 */
package com.bririrex.app.ui.activity;

import app.device3.ConnectCallback;

public abstract class InternetNeedActivity extends AbsActionbarActivity {
    /**
     * Replaced on each onResume without internet and cleared in onDestroy.
     */
    private ConnectCallback connectCallback;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        connectCallback = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 未联网时先发起连接，已联网则直接回调
        if(!netMgr.isInternetConnected()) {
            connectCallback = new ConnectCallback() {
                @Override
                public boolean onPreConn(boolean success, boolean attention) {
                    // A successful pre-connect reports connected immediately; a failed one reports
                    // nothing from here.
                    if(success) {
                        handleConnectResult(true);
                    }
                    return success;
                }

                @Override
                public boolean onConnecting() {
                    // Returns true once the activity is no longer shown.
                    return !isActivityShow();
                }

                @Override
                public void onConnectResult(boolean success, boolean silent) {
                    handleConnectResult(success);
                }

                @Override
                public void onException(int error) {
                }
            };
            netMgr.ensureInternet(connectCallback);
        } else {
            handleConnectResult(true);
        }
    }

    private void handleConnectResult(boolean isConnected) {
        // Every callback path goes through this guard, so a subclass never gets a state change
        // while finishing or hidden.
        if (!isFinishing() && isActivityShow()) {
            onConnectionStateChanged(isConnected);
        }
    }

    protected abstract void onConnectionStateChanged(boolean isConnected);
}
