/*
 * A background runnable that logs in to the device held by a NetworkConnectCallback. When it
 * finishes, it hands its outcome to PostConnectRunnable through the application's UI handler.
 */
package app.welneria;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VRunnable;

import app.core.AppServices;

class ConnectTask extends VRunnable {

    final NetworkConnectCallback connectCallback;
    /**
     * Holds -1 until vrun stores the code returned by connectDevice; any nonzero code gets the
     * handling in vrun.
     */
    int result = -1;

    @Override
    protected void onEnd() {
        // Posting through the global UI handler moves result delivery and dialog dismissal off
        // this task's thread.
        VApplication.getApplication().globalUiHanlder.post(new PostConnectRunnable(this));
    }

    ConnectTask(NetworkConnectCallback connectCallback, String name) {
        super(name);
        this.connectCallback = connectCallback;
    }


    @Override
    public void vrun() {
        // Uses the login level stored on the device; NetworkUtils.activateNetwork's background
        // step repeats this same login and code handling.
        result = AppServices.getInstance().deviceManager.connectDevice(connectCallback.device, connectCallback.device.loginLevel, false);

        if (result != 0) {
            // Code 8194 is forwarded as message 264451 with the device, and code 1996488789 shows
            // the login-rejected toast. Other failures get no handling here.
            if (result == 8194) {
                AppServices.getInstance().deviceManager
                        .dispatchMessage(264451, connectCallback.device);
            } else if (result == 1996488789) {
                ToastUtils.showShort(R.string.device_msg_login_rejectee);
            }
        }
    }
}
