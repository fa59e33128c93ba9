/*
 * Starts local-proxy playback for a network URL. When compareTo gets true it plays through the
 * captured loader's port; when it gets false it asks netMgr for internet access with a
 * ProxyConnectListener, which finishes the start.
 */
package com.bririrex.app.ui.activity;

import app.operate.TrackedTask;

class ProxyStarter implements Comparable<Boolean> {

    final NetworkPlayerActivity owner;
    final String url;
    TrackedTask urlLoader;
    boolean started;

    ProxyStarter(NetworkPlayerActivity owner, String url) {
        this.owner = owner;
        this.url = url;
        // Keeps the loader that exists at construction, even if the activity later replaces its
        // own.
        this.urlLoader = owner.urlLoader;
        this.started = false;
    }

    @Override
    public int compareTo(Boolean preCon) {
        // A missing or stopped loader ends here without playing.
        if (preCon) {
            if (urlLoader == null || urlLoader.isStopped())
                return 0;

            if (!started && urlLoader != null && !urlLoader.isStopped()) {
                try {
                    started = true;
                    owner.localPath = String.format("http://127.0.0.1:%s/%s", urlLoader.getPort(), url);
                    int seekSec = owner.compressed ? 3000 : 4000;
                    owner.mediaCtrl.playUrlAt(owner.localPath, 3, seekSec);
                } catch (Exception e) {
                    // 忽略异常
                    started = false;
                }
            }
        } else {
            owner.netMgr.ensureInternet(new ProxyConnectListener(this));
        }
        // The result is 0 on every path.
        return 0;
    }
}
