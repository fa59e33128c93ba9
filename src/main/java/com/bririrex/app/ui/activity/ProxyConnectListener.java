/*
 * Receives connection progress after ProxyStarter asks netMgr.ensureInternet for internet access,
 * and starts proxy playback once the link is up. It shares the starter's loader, url and started
 * flag, so ProxyStarter and this listener start playback at most once between them. A failed start
 * resets the flag so that a later callback can try again.
 */
package com.bririrex.app.ui.activity;

import app.device3.ConnectCallback;

class ProxyConnectListener extends ConnectCallback {
    final ProxyStarter starter;

    ProxyConnectListener(ProxyStarter starter) {
        this.starter = starter;
    }

    @Override
    public boolean onPreConn(boolean connected, boolean wifiInternetConnected) {
        // A missing or stopped loader returns true; without a connection it returns false.
        if (starter.urlLoader == null || starter.urlLoader.isStopped())
            return true;

        if (!connected) {
            return false;
        }
        if (!starter.started && starter.urlLoader != null && !starter.urlLoader.isStopped()) {
            try {
                starter.started = true;
                starter.owner.localPath = String.format("http://127.0.0.1:%s/%s", starter.urlLoader.getPort(), starter.url);
                int seekSec = starter.owner.compressed ? 3000 : 4000;
                starter.owner.mediaCtrl.playUrlAt(starter.owner.localPath, 3, seekSec);
            } catch (Exception e) {
                // 忽略异常
                starter.started = false;
            }
        }
        return true;
    }

    @Override
    public void onException(int connectResult) {

    }

    @Override
    public boolean onConnecting() {
        // Reports true once the starter's loader is missing or stopped.
        return starter.urlLoader == null || starter.urlLoader.isStopped();
    }

    @Override
    public void onConnectResult(boolean success, boolean wifiInternetConnected) {
        // Nothing happens after a failed connection or once playback has already started.
        if (starter.started || !success)
            return;

        if (starter.urlLoader == null || starter.urlLoader.isStopped())
            return;

        try {
            starter.started = true;
            starter.owner.localPath = String.format("http://127.0.0.1:%s/%s", starter.urlLoader.getPort(), starter.url);
            int seekSec = starter.owner.compressed ? 3000 : 4000;
            starter.owner.mediaCtrl.playUrlAt(starter.owner.localPath, 3, seekSec);
        } catch (Exception e) {
            // 忽略异常
            starter.started = false;
        }
    }
}
