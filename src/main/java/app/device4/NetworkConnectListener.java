/*
 * Connection callback tied to one device: it is active only when built with a non-null device and
 * goes idle after reset or any exception. A successful connect result on an active listener passes
 * the device to the phone manager's dispatchMessage; once idle, nothing sets it active again.
 */
package app.device4;

import app.core.AppServices;
import app.device.Device;
import app.device3.ConnectCallback;
import app.device3.PhoneManager;
import app.status.WifiNetworkManager;

public class NetworkConnectListener extends ConnectCallback {
    private PhoneManager phoneManager;
    private Device device;
    private boolean idle = true;
    
    public NetworkConnectListener(Device device) {
        this.device = device;
        if(this.device != null) {
            // Only a non-null device makes the listener active, so phoneManager is set in exactly
            // the cases where onConnectResult can reach it.
            this.idle = false;
            this.phoneManager = AppServices.getInstance().phoneManager;
            WifiNetworkManager wifiStatManager = this.phoneManager.statManager;
        }
    }
    
    /**
     * 重置监听器
     */
    public void reset() {
        this.idle = true;
    }
    
    /**
     * 是否监听器闲置（初始闲置）
     */
    public boolean isIdle() {
        return this.idle;
    }

    @Override
    public boolean onConnecting() {
        // The return value is simply the idle flag, so an active listener returns false.
        return this.idle;
    }

    @Override
    public void onException(int exceptionType) {
        this.idle = true;
    }

    @Override
    public boolean onPreConn(boolean wifierr, boolean devicerr) {
        return false;
    }

    @Override
    public void onConnectResult(boolean connected, boolean quality) {
        // Idle listeners ignore results, which also keeps the null phoneManager of a device-less
        // listener from being used.
        if(this.idle)
            return;
        
        if(connected) {
            //连接成功
            this.phoneManager.dispatchMessage(131585, device);
        }
    }

}
