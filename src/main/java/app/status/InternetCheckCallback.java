/*
 * Turns the Boolean answer from checkInternetAsync into ConnectCallback calls. compareTo(true)
 * reports success together with the current Wi-Fi link state. compareTo(false) starts an
 * AsyncConnectTask to restore a network. The returned 0 carries no meaning.
 */
package app.status;

import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.device3.ConnectCallback;

class InternetCheckCallback implements Comparable<Boolean> {
    final WifiNetworkManager outer;
    final ConnectCallback callback;
    InternetCheckCallback(WifiNetworkManager outer, ConnectCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }
    @Override
    public int compareTo(Boolean result) {
        if (result) {
            if (this.callback != null) {
                VLog.v(WifiNetworkManager.MODULE, "internet ok, onConnectResult");
                this.callback.onConnectResult(result, result && this.outer.isWifiInternetConnected());
            }
        } else {
            // Runs even when callback is null, so ensureInternet(null) still triggers the restore.
            SystemUtils.asyncTaskExec(new AsyncConnectTask(this));
        }
        return 0;
    }
}
