/*
 * Connects the phone to one device's Wi-Fi and reports the outcome through a ConnectCallback.
 * connectWifi does the blocking work and returns a numeric code, and vrun stores it in result.
 * onEnd then posts a runnable to the AppServices handler, and that runnable calls reportResult
 * with the stored code. Every wait pass checks the callback's onConnecting and the
 * DeviceManager2.busy flag, so another connection attempt can cut this one short.
 */
package app.status;

import android.net.NetworkInfo;

import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import app.core.AppServices;
import app.device.Device;
import app.device2.DeviceManager2;
import app.device3.ConnectCallback;

class ConnectTask extends VRunnable {
    final WifiNetworkManager outer;
    final ConnectCallback callback;
    final Device device;
    final long timeoutMs;
    /**
     * Written by vrun and read by the posted runnables, so it must be set before onEnd posts them.
     */
    int result;

    ConnectTask(WifiNetworkManager outer, String name, ConnectCallback callback, Device device, long timeoutMs) {
        super(name);
        this.outer = outer;
        this.callback = callback;
        this.device = device;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void vrun() {
        this.result = this.connectWifi();
    }

    @Override
    protected void onEnd() {
        // If posting fails, waits 100 ms and posts once more; a second failure is swallowed and no
        // result reaches the callback.
        try {
            AppServices.getInstance().handler.post(new ConnectTaskPostRunnable(this));
        } catch (Exception ignore) {
            TimeUtils.sleep(100);
            try {
                AppServices.getInstance().handler.post(new ConnectTaskRetryRunnable(this));
            } catch (Exception ignore2) {
            }
        }
    }

    void reportResult(int result) {
        boolean isConn = 65792 == result;
        try {
            this.callback.setUCode(result);
            if (!isConn) this.callback.onException(this.callback.getUCode());
            // 移动网络
            if (!isConn && this.device.devType == 2) {
                isConn = this.outer.wifiHandler.isWifiLinkUp() || this.outer.isMobileNetworkConnected();
            }

            VLog.i(WifiNetworkManager.MODULE, this.device.ssid + " is connected?" + isConn + " errcode:" + result);
            this.callback.onConnectResult(isConn, isConn || this.outer.wifiHandler.isWifiConnected());

        } catch (Exception ex) {
            VLog.e(WifiNetworkManager.MODULE, "");
        } finally {
            // In finally, so a success still sends a forced device-switch notification even if a
            // callback method threw.
            if (isConn) this.outer.notifyDeviceSwitch(true, this.device);
        }
    }

    // 连接设备wifi
    int connectWifi() {
        int code;
        try {
            if (!this.outer.mainWifiMgr.isWifiEnabled()) {
                long ts = System.currentTimeMillis();
                // 尝试打开 wifi
                this.outer.wifiHandler.enableWifi();
                // Polls every 500 ms for up to 10 seconds from ts; the body runs at least once.
                do {
                    //if connecting,return asy_stack
                    if (this.callback.onConnecting()) return 65801;

                    if (this.outer.mainWifiMgr.isWifiEnabled()) break;

                    TimeUtils.sleep(500);
                } while ((System.currentTimeMillis() - ts) < 10000);
            }

            if (this.callback.onConnecting()) return 65801;

            if (!this.outer.mainWifiMgr.isWifiEnabled()) {
                VLog.v(WifiNetworkManager.MODULE, "wait wifi enable failed.");
                return 65799;
            }
            // 移动网络：已连通则成功，否则恢复原始网络
			if (this.device.devType == 2) {
				if (this.outer.wifiHandler.isWifiLinkUp()) {
					return 65792;
				}
				// devType 2 does not join a device network; it restores the recorded one and then
				// only waits for any Wi-Fi link.
				outer.restoreOriginalNetwork(true);
			} else {
				// 判断当前链接的wifi是否就为设备
				boolean sameDev = this.outer.wifiHandler.checkCameraWifiMatch(this.device.bssid, this.device.ssid, this.device.ipAddr);
				if (sameDev) {
					return 65792;
				}
				// 连接配置好的设备网络。
				this.outer.wifiHandler.connectToWifi(this.device.ssid, this.device.wifiPassword, 3);
			}

			long ts = System.currentTimeMillis();
			int nConnTryTimes = 0;
			// Example: with a saved config the loop may stop after the 13th pass, about 6 seconds,
			// if the phone is still not on the SSID; without one it waits past pass 40, about 20
			// seconds, unless timeoutMs ends first.
			int nConnMaxTimes = 12;
			boolean bFirstRound = false;
			// 没有配置时先扫描，并延长等待次数，稍后再重新连接一次
			if (!this.device.hasConfig) {
				this.outer.wifiHandler.startScan();
				nConnMaxTimes = 40;
				bFirstRound = true;
			}
			while ((System.currentTimeMillis() - ts) < this.timeoutMs) {
				//if connecting,return asy_stack
				if (this.callback.onConnecting()) return 65801;
				if (DeviceManager2.busy) {
					return 65801;
				}

				++nConnTryTimes;
				VLog.v(WifiNetworkManager.MODULE, "wifi don't connected, wait " + (System.currentTimeMillis() - ts));
				if (this.device.devType == 2) {
					if (this.outer.wifiHandler.isWifiLinkUp()) {
						return 65792;
					}
				} else {
					//使能WIFI
					if (nConnTryTimes % 5 == 0) {
						this.outer.wifiHandler.enableSavedNetwork(this.device.ssid);
					}

					boolean connectioned = this.outer.wifiHandler.isConnectedTo(this.device.ssid);
					// Stopping early needs both conditions; if the phone is on the SSID but
					// checkCameraWifiMatch keeps failing, the loop runs until timeoutMs.
					if (nConnTryTimes > nConnMaxTimes && !connectioned) {
						break;
					}

					// 判断当前链接的wifi是否就为设备
					boolean sameDev = this.outer.wifiHandler.checkCameraWifiMatch(this.device.bssid, this.device.ssid, this.device.ipAddr);
					if (sameDev) {
						return 65792;
					}

					// For an unconfigured device one extra connect is made once past half the
					// budget, on pass 21 of 40, after the earlier scan has had time.
					if (bFirstRound && !connectioned && nConnTryTimes > (nConnMaxTimes / 2)) {
						this.outer.wifiHandler.connectToWifi(this.device.ssid, this.device.wifiPassword, 3);
						bFirstRound = false;
					}
				}

				//循环工作500毫秒
				TimeUtils.sleep(500);
			}

			// Reached on timeout or early break; the checks are ordered, so a missing scan result
			// wins over a disable reason, which wins over the last detailedState.
			if (!this.outer.wifiHandler.hasScannedSsid(this.device.ssid)) {
				// 指定ssid未扫描到
				code = 65797;
			} else if (3 == this.outer.wifiHandler.getDisableReason(this.device.ssid)) {
				// 密码错误，已经自动禁用。
				code = 65794;
			} else if (NetworkInfo.DetailedState.OBTAINING_IPADDR == this.outer.detailedState) {
				// 获取IP地址失败
				code = 65795;
			} else if (NetworkInfo.DetailedState.AUTHENTICATING == this.outer.detailedState) {
				code = 65793;
			} else {
				code = 65796;
			}
		} catch (Exception ex) {
            /*
            * 此处与 AsyncConnectTask 一致
            * */
			VLog.e(WifiNetworkManager.MODULE, "connect wifi exception.", ex);
			code = 65808;
		}
		return code;
	}
}
