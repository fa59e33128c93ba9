/*
 * Keeps a UI-liveness flag that lapses on its own and a connecting-device flag tied to it. The
 * setters and touch refresh updateTime. isUiLive clears uiLive once updateTime is older than 1.1
 * times UiStatus.timeoutMs. Any false uiLive also clears connectingDevice.
 */
package app.cysanor;

import com.bririrex.app.sdk.sync.UiStatus;

public class ValidatedFlags {
    private boolean uiLive = false;
    private boolean connectingDevice = false;
    private long updateTime = System.currentTimeMillis();

    public void setConnectingDevice(boolean connectingDevice) {
        this.connectingDevice = connectingDevice;
        this.updateTime = System.currentTimeMillis();
    }

    public boolean isConnectingDevice() {
        //connectingDevice与uiLive绑定
        if (isUiLive()) {
            return this.connectingDevice;
        }
        return false;
    }

    /**
     * Keeps uiLive alive by resetting the expiry clock without changing either flag.
     */
    public void touch(boolean downloading) {
        this.updateTime = System.currentTimeMillis();
    }

    public boolean isUiLive() {
        //uiLive与updateTime实时同步，超过一段时间后，自动过期
        if (this.uiLive) {
            // With timeoutMs at, say, 10000, uiLive stays true while less than 11000 ms have
            // passed since the last update.
            this.uiLive = System.currentTimeMillis() - this.updateTime < (UiStatus.timeoutMs * 1.1f);
        }

        //connectingDevice与uiLive绑定，uiLive过期，connectingDevice同步过期
        this.expireConnectingDevice();

        return this.uiLive;
    }

    public void expireConnectingDevice() {
        if (!this.uiLive) {
            this.connectingDevice = false;
        }
    }

    public void setUiLive(boolean uiLive) {
        this.uiLive = uiLive;
        this.updateTime = System.currentTimeMillis();

        //connectingDevice与uiLive绑定，uiLive过期，connectingDevice同步过期
        this.expireConnectingDevice();
    }
}
