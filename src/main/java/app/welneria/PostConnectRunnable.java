/*
 * Completes a ConnectTask on the UI handler. It clears isConnecting, then, unless
 * DeviceManager2.busy records a cancel, reports the device's sessionState to the caller and closes
 * the waiting dialog.
 */
package app.welneria;

import app.device2.DeviceManager2;
import dialog.DialogUtils;

class PostConnectRunnable implements Runnable {

    final ConnectTask connectTask;

    PostConnectRunnable(ConnectTask connectTask) {
        this.connectTask = connectTask;
    }

    @Override
    public void run() {

        // Cleared even when the result is dropped, so a new connection attempt can begin.
        NetworkUtils.isConnecting = false;
        if (DeviceManager2.busy) {
            return;
        }
        if (connectTask.connectCallback.callback != null) {
            connectTask.connectCallback.callback.onResult(connectTask.connectCallback.device.sessionState, true);
        }
        // Closes the cancellable dialog if NetworkConnectCallback created one; otherwise it uses
        // DialogUtils.dismissAll, as onConnectResult does.
        if (connectTask.connectCallback.dialog != null) {
            connectTask.connectCallback.dialog.dismiss();
        } else {
            DialogUtils.dismissAll();
        }
    }
}
