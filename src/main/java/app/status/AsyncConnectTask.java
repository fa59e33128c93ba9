/*
 * Brings a network back after the internet probe fails. In the background it switches Wi-Fi on and
 * waits for it. It then asks the manager to restore the recorded original network and polls until
 * the Wi-Fi link is up. The returned integer reaches onPostExecute, which passes it to the
 * ConnectCallback held by the InternetCheckCallback.
 */
package app.status;

import android.os.AsyncTask;

import com.bririrex.app.sdk.utils.VLog;

class AsyncConnectTask extends AsyncTask<Object, Void, Integer> {
    final InternetCheckCallback check;
    AsyncConnectTask(InternetCheckCallback check) {
        super();
        this.check = check;
    }
    @Override
    protected Integer doInBackground(Object... params) {
        try {
            check.outer.wifiHandler.enableWifi();
            // Polls once a second for at most ten passes, so Wi-Fi gets about 10 seconds to come
            // up before the failure return below.
            for (int i = 0; i < 10 && !check.outer.mainWifiMgr.isWifiEnabled(); i += 1) {
                Thread.sleep(1000);
            }

            if (!check.outer.mainWifiMgr.isWifiEnabled()) {
                return 65799;
            }

            if (check.outer.isWifiInternetConnected()) {
                return 65792;
            }

            if (check.callback != null && check.callback.onConnecting()) {
                return 65801;
            }
            // 尝试恢复原始Wi-Fi连接。
            check.outer.restoreOriginalNetwork(true);

            // 每300毫秒检查一次，最多约20秒
            int waited = 0;
            while (true) {
                // waited grows before each check, so the 67th pass reaches 20100 and returns; at
                // most 66 sleeps of 300 ms, about 19.8 seconds, are spent.
                waited += 300;
                if (waited >= 20000) {
                    return 65796;
                }
                if (check.outer.isWifiInternetConnected()) {
                    return 65792;
                }
                Thread.sleep(300);

                if (check.callback != null && check.callback.onConnecting()) {
                    return 65801;
                }
            }
        } catch (Exception ex) {
		/*
		* 此处请与 ConnectTask 中一致处理
		* */
            VLog.e(WifiNetworkManager.MODULE, "connect wifi exception.", ex);
            return 65808;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (check.callback == null) return;
        check.callback.setUCode(result);
        // Only 65792 counts as success; onConnectResult is still sent either way, built from
        // current link state rather than from the code.
        if (result != 65792) {
            check.callback.onException(result);
        }
        boolean isNetConn = check.outer.isInternetConnected();
        check.callback.onConnectResult(isNetConn, isNetConn && check.outer.isWifiInternetConnected());
    }
}
