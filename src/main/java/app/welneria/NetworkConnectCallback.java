package app.welneria;

import android.content.Context;
import android.content.DialogInterface;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;

import app.device.Device;
import app.device2.DeviceManager2;
import dialog.DialogUtils;
import dialog.ResultCallback;
import dialog.WaitingCancelDialog;
import app.device3.ConnectCallback;

/**
 * Receives Wi-Fi connection progress for one device and drives both the waiting dialog and the
 * caller's ResultCallback. While the network is not ready, onPreConn shows a cancellable or plain
 * waiting dialog. onConnectResult then either starts a ConnectTask to log in or reports the
 * outcome straight away. Two static flags are shared: NetworkUtils.isConnecting is cleared when a
 * path ends, and DeviceManager2.busy, set by the dialog's cancel callback, makes later steps
 * return without reporting.
 */
class NetworkConnectCallback extends ConnectCallback {

    NetworkConnectCallback(Context context, boolean showDialog, ResultCallback confirmCallBack, Device device, boolean force) {
        this.context = context;
        this.showDialog = showDialog;
        this.callback = confirmCallBack;
        this.device = device;
        this.force = force;
    }

    final Context context;
    final boolean showDialog;
    final ResultCallback callback;
    final Device device;
    final boolean force;
    /**
     * Created only in onPreConn, when showDialog is true and the network was not ready;
     * PostConnectRunnable also reads it to dismiss it.
     */
    WaitingCancelDialog dialog;

    @Override
    public void onConnectResult(boolean result, boolean discover) {
        // A cancelled dialog reports getUCode() with false and stops before any login attempt.
        if (dialog != null && dialog.isCancelled()) {
            NetworkUtils.isConnecting = false;
            if (callback != null) {
                callback.onResult(getUCode(), false);
            }
            return;
        }
        if (DeviceManager2.busy) {
            NetworkUtils.isConnecting = false;
            return;
        }
        // Parsed as (!device.isConnected && result) || force, so force starts a login even when
        // the Wi-Fi step failed or the device is already connected.
        if (!device.isConnected && result || force) {
            ConnectTask connectTask = new ConnectTask(this, "devMgr_connectToDev");
            connectTask.start();
        } else {
            NetworkUtils.isConnecting = false;
            if (callback != null) {
                // Reports 0 on success and getUCode() on failure; the dialog is closed here
                // because no ConnectTask will follow.
                callback.onResult(result ? 0 : getUCode(), true);
            }
            if (dialog != null) {
                dialog.dismiss();
            } else {
                // Without a cancellable dialog, DialogUtils.dismissAll is used instead, which
                // matches the plain waiting dialog path in onPreConn.
                DialogUtils.dismissAll();
            }
        }
    }

    @Override
    public void onException(int result) {

    }

    /**
     * 连接前回调：未就绪时显示等待框，已就绪时直接回调结果
     */
    @Override
    public boolean onPreConn(boolean result, boolean isWifiPower) {
        if (!result) {
            String text = context.getString(R.string.comm_con_wait_camera_network_switch);
            if (showDialog) {
                dialog = new WaitingCancelDialog(context, text);
                dialog.dismissWithCode(40);
                dialog.setLoading(true);
                dialog.dismissWithCode(40);
                // Cancelling sets DeviceManager2.busy, which onConnectResult and
                // PostConnectRunnable check before reporting. The dismiss listener clears
                // isConnecting separately, so a new attempt can begin.
                dialog.setCallback(new app.callback.ResultCallback() {
                    @Override
                    public Object callBack(Object param) {
                        DeviceManager2.busy = true;
                        VLog.v("NetworkUtils", "isCancelConnect:" + DeviceManager2.busy);
                        return null;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog1) {
                        NetworkUtils.isConnecting = false;

                    }
                });
            } else {
                // The plain dialog is not kept, so on this path onConnecting always returns false
                // and PostConnectRunnable falls back to dismissAll.
                DialogUtils.createWaitingDialog(context, text).dismissWithCode(40);
            }

        } else {
            // isConnecting is cleared before the callback, so the callback can start another
            // connection without being dropped by activateNetwork's guard.
            NetworkUtils.isConnecting = false;
            if (callback != null) {
                callback.onResult(0, true);
            }

        }
        return result;
    }

    @Override
    public boolean onConnecting() {
        // Reports the cancel state of the cancellable dialog; without one it is always false.
        if (dialog != null) {
            return dialog.isCancelled();
        }
        return false;
    }

}
