/*
 * Shows one device's working status in a row and lets the user ask for standby or parking mode. A
 * click goes through a login check, then ensureInternet, then switchDeviceMode, which reconnects
 * the cloud broker if needed and authorizes the device on a background task. If authorization
 * succeeds, control moves to the standby path or the parking path. The standby path checks the
 * line state and then sends a standby command whose listener reports the outcome later; the
 * parking path polls the line state. Both paths report back through onSwitchSucceeded and
 * onSwitchFailed, which share the waitingDialog field, and msgArrival redraws the row when a
 * matching device message arrives.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.ui.activity.MainActivity;

import app.download.callback.ResultListener;
import app.config2.DeviceSupport;
import app.device3.ConnectCallback;
import app.core.AppServices;
import app.device.Device;
import dialog.DialogUtils;
import dialog.LoadingDialog;
import app.service.MsgListener;
import app.welneria.LoginChecker;
import app.welneria.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row view for one device: it shows the device's working status and offers standby and parking
 * switches. setDeviceAndActivity must run before any click or message, because device and activity
 * are dereferenced without null checks everywhere except refreshDevStatus.
 */
public class G4DevListMoreInfoView extends LinearLayout implements View.OnClickListener,MsgListener {
    private Context context;
    private View rootView;
    private Device device;
    private LinearLayout allStateLayout;
    private TextView standbyModeText, parkingModeText;
    private ImageView normalStatusIcon, parkingStatusIcon;
    private RelativeLayout normalStatusLayout, standbyStatusLayout, parkingStatusLayout, offlineStatusLayout, poweroffStatusLayout;
    private VodService vodService;
    private Activity activity;
    /**
     * Set to true when an authorization task starts and set back in its onPostExecute; a switch
     * request that arrives while it is true is dropped, so overlapping calls from
     * connectThenSwitchMode run only once.
     */
    private boolean checkingAuth;
    /**
     * Shared by the standby and parking paths: it is created lazily, and the success and failure
     * handlers null it after dismissing it, so the next switch builds a fresh dialog.
     */
    private DialogUtils waitingDialog;
    /**
     * Every constructor calls initView, so the child views and listeners exist whichever
     * constructor the layout inflater picks.
     */
    public G4DevListMoreInfoView(Context context) {
        super(context);
        initView(context);
    }

    public G4DevListMoreInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public G4DevListMoreInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    /**
     * 切换设备模式
     *
     * @param mode 0: standby, 1: parking, 3: all-state layout
     */
    private void switchDeviceMode(final int mode) {
        // A second request during an authorization in flight is only logged, so a double tap or a
        // repeated connect callback starts one task.
        if (checkingAuth) {
            VLog.v("G4DevListMoreInfoView", "isCheckingUserAuthAndDoSomething return.");
            return;
        }
        checkingAuth = true;
        AsyncTask< Object, Void, Integer> below4GTask = new AsyncTask<Object, Void, Integer>(){
            @Override
            protected Integer doInBackground(Object... params) {
                // When the broker is disconnected, the task drops any old MQTT session first and
                // then connects with the current user's cloud credentials, so authorization below
                // runs on a fresh connection.
                if (!vodService.isConnected()) {
                    AppServices.getInstance().vodManager.disconnectMqtt();
                    User user = AppServices.getInstance().accountService.getCurrentUser();
                    AppServices.getInstance().vodManager.connectDefaultBroker(user.cloudName, user.cloudPassword);
                }
                User user = AppServices.getInstance().accountService.getCurrentUser();
                // Local state is synced to the server and the task pauses through
                // TimeUtils.sleep(10) before authorizing, so authorization sees the synced data.
                AppServices.getInstance().vodManager.syncLocalToServer(false);
                TimeUtils.sleep(10);
                // The returned code drives onPostExecute: 0 means authorized, 629143 gets a
                // specific tip, and any other value is treated as a network error.
                return AppServices.getInstance().vodManager.authorizeDevice(user, device.devUuid);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Mode 0 goes to the standby path, mode 1 to the parking path and mode 3 to
                // onParkingModeSwitched; other modes do nothing even when authorized.
                if (result == 0) {
                    if (3 == mode) {
                        onParkingModeSwitched();
                    } else if (mode == 0) {
                        switchToStandbyMode();
                    } else if (1 == mode) {
                        switchToParkingMode();
                    }
                } else if (result == 629143) {
                    ((MainActivity) activity).showNotAuthorityTip();
                } else {
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    ToastUtils.showLong(R.string.svr_network_err);
                }
                // Reached in all three result branches, so the guard is released whatever the
                // authorization code was.
                checkingAuth = false;
            }
        };

        SystemUtils.asyncTaskExec(below4GTask);
    }


    private void initView(Context context) {
        this.context = context;
        // Because this view is passed as the root, the layout is attached to it and rootView is
        // this view.
        rootView = View.inflate(context, R.layout.g4_devlist_more_info_layout, this);

        allStateLayout = (LinearLayout) rootView.findViewById(R.id.dev_all_state_layout);
        standbyModeText = (TextView) rootView.findViewById(R.id.switch_to_standby_mode);
        parkingModeText = (TextView) rootView.findViewById(R.id.switch_to_parking_mode);
        normalStatusIcon = rootView.findViewById(R.id.g4_dev_normal_status_icon);
        // The standby, offline and power-off icons are looked up but kept only as locals; only the
        // normal and parking icons change at run time.
        ImageView standbyStatusIcon = rootView.findViewById(R.id.g4_dev_standby_status_icon);
        parkingStatusIcon = rootView.findViewById(R.id.g4_dev_parking_status_icon);
        ImageView offlineStatusIcon = rootView.findViewById(R.id.g4_dev_offline_status_icon);
        ImageView poweroffStatusIcon = rootView.findViewById(R.id.g4_dev_poweroff_status_icon);
        normalStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_normal_status_layout);
        standbyStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_standby_status_layout);
        parkingStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_parking_status_layout);
        offlineStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_offline_status_layout);
        poweroffStatusLayout = (RelativeLayout) rootView.findViewById(R.id.g4_dev_poweroff_status_layout);
        // This is the same vodManager the background tasks fetch again through AppServices.
        vodService = AppServices.getInstance().vodManager;
        setListeners();
    }

    //如果云服务未连接，重新连接
    private boolean checkCloudConnect() {
        // When disconnected, a reconnect starts on the thread pool and the switch is reported as
        // failed at once; the caller returns false and does not go on, so the user must retry once
        // connected.
        if (!vodService.isConnected()) {
            VThreadPool.start(new VRunnable("start_cloud_service") {

                @Override
                public void vrun() {
                    AppServices.getInstance().vodManager.disconnectMqtt();
                    User user = AppServices.getInstance().accountService.getCurrentUser();
                    AppServices.getInstance().vodManager.connectDefaultBroker(user.cloudName, user.cloudPassword);
                }
            });
            onSwitchFailed();
            return false;
        }

        return true;
    }

    private void setListeners() {
        // All three clickable views share onClick, which tells them apart by view id.
        allStateLayout.setOnClickListener(this);
        standbyModeText.setOnClickListener(this);
        parkingModeText.setOnClickListener(this);
    }

    /**
     * The line-state query runs in the background; -1 means the device query failed. Only mode 0
     * does anything afterwards: it sends the standby command only when workingStatus is 3 (the
     * parking status set by onSwitchSucceeded), and otherwise shows a "status changed" toast.
     */
    private void sendModeSwitchCommand(final int swtichMode) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>(){
            @Override
            protected Integer doInBackground(Object... params) {
                return vodService.queryDevLineState(device.vodDevice, device.devUuid);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == -1) {//查询盒子信息失败
                    onSwitchFailed();
                    return;
                }

                if (swtichMode == 0) {
                    if (device.workingStatus != 3) {
                        ToastUtils.showLong(R.string.g4_dev_status_changed_not_support_switch);
                    } else {
                        sendStandbyCommand();
                    }
                }
            }
        });
    }

    /** 连接设备之后再切换模式*/
    private void connectThenSwitchMode(final int mode){
        // Makes sure the phone has internet before switching; switchDeviceMode can run from both
        // onPreConn and onConnectResult, and the checkingAuth guard drops the second call while
        // the first is still running.
        AppServices.getInstance().phoneManager.statManager.ensureInternet(new ConnectCallback() {
            @Override
            public boolean onConnecting() {
                return false;
            }

            @Override
            public boolean onPreConn(boolean isForce, boolean isUserAction) {
                // A forced connection switches at once and returns true; otherwise open loading
                // dialogs close and a wait tip is shown with the argument 5000.
                if (isForce) {
                    switchDeviceMode(mode);
                } else {
                    LoadingDialog.dismissAll();
                    DialogUtils.create(activity, activity.getString(R.string.comm_con_wait_internet_switch)).show(5000);
                }
                return isForce;
            }

            @Override
            public void onConnectResult(boolean isSuccess, boolean isForce) {
                // On failure, a toast replaces the loading dialogs; on success, the mode switch
                // starts.
                if (!isSuccess) {
                    LoadingDialog.dismissAll();
                    ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                } else {
                    switchDeviceMode(mode);
                }
                // Loading dialogs are dismissed in both outcomes.
                LoadingDialog.dismissAll();
            }

            @Override
            public void onException(int errortype)
            {

            }
        });
    }

    private void onParkingModeSwitched() {
    }

    /**
     * 切换设备执行完毕
     *
     * @param mode 目标模式
     */
    private void onSwitchSucceeded(final int mode) {
        // Logged at debug level on each success.
        VLog.d("G4DevListMoreInfoView", "----swtichToSuc()-----");
        // Work is posted to the UI handler so this can be called from any thread, including the
        // standby listener callbacks. Mode 0 sets status 2 (standby) and mode 1 sets 3 (parking),
        // which are the matching cases in refreshDevStatus.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }

                if (mode == 0) {
                    device.workingStatus = 2;
                } else if (mode == 1) {
                    device.workingStatus = 3;
                }
                refreshDevStatus();
            }
        });
    }

    /**
     * Posts to the UI handler so that the standby listener callbacks can report failure off the
     * main thread; it closes the shared dialog and shows the same toast for both modes.
     */
    private void onSwitchFailed() {
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }

                ToastUtils.showLong(R.string.g4_dev_switch_to_standby_failed);
            }
        });
    }

    /** 切换到待机模式*/
    private void switchToStandbyMode() {
        // The standby command is sent only when the cloud connection is already up; otherwise
        // checkCloudConnect has already reported failure.
        if (checkCloudConnect()) {
            sendModeSwitchCommand(0);
        }
    }

    /** 切换到驻车模式*/
    private void switchToParkingMode() {
        AsyncTask<Object, Void, Integer> switchToParkingModeTask =  new AsyncTask<Object, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                // The dialog is built lazily from this view's context; dismissing before show(80)
                // re-shows one that is already on screen.
                if (waitingDialog == null) {
                    waitingDialog = DialogUtils.create(context, context.getString(R.string.g4_dev_switching_waiting_tip));
                }
                waitingDialog.dismiss();
                waitingDialog.show(80);
            }

            @Override
            protected Integer doInBackground(Object... params) {
                // A first query that returns -1 ends the task with -1, which onPostExecute reports
                // as a failure.
                int lineState = vodService.queryDevLineState(device.vodDevice, device.devUuid);
                if (lineState == -1) {//查询盒子信息失败
                    return -1;
                }

                // Parking can only be entered from status 2 (standby); -2 marks that refusal, and
                // onPostExecute then only closes the dialog.
                if (device.workingStatus != 2) {
                    ToastUtils.showLong(R.string.g4_dev_status_changed_not_support_switch);
                    return -2;
                }

                // Polls up to 20 times, 3000 ms apart (about 60 s): a workingStatus of 3 or a
                // query result of 3 succeeds at once. A result of 2 on the first pass sends QoS
                // message 101 with the SIM CCID, and a nonzero reply aborts with -1. For example,
                // results of 2 on passes 0 through 19 send one message and then return -1 after
                // the 20th sleep.
                int timeCount = 0;
                do {
                    if (3 == device.workingStatus) {
                        return 0;
                    }
                    int ret = AppServices.getInstance().vodManager.queryDevLineState(device.vodDevice, device.devUuid);
                    if (ret == 3) {
                        return 0;
                    } else if (ret == 2) {
                        if (timeCount == 0) {
                            int ret2 = AppServices.getInstance().vodManager.sendQosMessage(device.simCardInfo.simCcid, device.devUuid, 101);
                            if (ret2 != 0) {
                                return -1;
                            }
                        }
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        VLog.e("G4DevListMoreInfoView", e);
                    }
                    timeCount++;
                } while (timeCount < 20);
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // -1 and any other nonzero code go to onSwitchFailed; 0 and -2 only close the
                // dialog, without changing workingStatus or refreshing the view.
                if (result != 0 && result != -2) {
                    onSwitchFailed();
                } else if ((result == -2) || (result == 0)) {
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                        waitingDialog = null;
                    }
                }
            }
        };
        SystemUtils.asyncTaskExec(switchToParkingModeTask);
    }

    /** 发送待机命令*/
    private void sendStandbyCommand() {
        AsyncTask<Object, Void, Integer> sendStandbyCommandTask = new AsyncTask<Object, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                if (waitingDialog == null) {
                    // This dialog is built on the application's current activity rather than this
                    // view's context.
                    waitingDialog = DialogUtils.create(VApplication.getApplication().curActivity, context.getString(R.string.g4_dev_switching_waiting_tip));
                }
                waitingDialog.dismiss();
                waitingDialog.show(10);
            }

            @Override
            protected Integer doInBackground(Object... params) {
                // The listener reports later: onFinish (logged as a timeout) and onError fail;
                // onSuccess parses the reply, where a "result" of "ok" marks standby (mode 0) as
                // done and any other value fails. 10 * 1000 is passed as the last argument.
                int ret = AppServices.getInstance().vodManager.startStandBy(device.vodDevice, new ResultListener() {
                    @Override
                    public void onFinish() {
                        VLog.d("G4DevListMoreInfoView", "----switchToStandbyMode onTimeOut()-----");
                        onSwitchFailed();
                    }

                    @Override
                    public void onSuccess(String msg) {
                        VLog.v("G4DevListMoreInfoView", "startRemoteStandby onResponse msg = " + msg);
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            if (!jsonObject.isNull("result")) {
                                String result = jsonObject.optString("result");
                                if ("ok".equals(result)) {
                                    onSwitchSucceeded(0);
                                } else {
                                    onSwitchFailed();
                                }
                            }
                        } catch (JSONException e) {
                            VLog.e("G4DevListMoreInfoView", e.toString());
                        }
                    }

                    @Override
                    public void onError() {
                        VLog.d("G4DevListMoreInfoView", "----switchToStandbyMode onError()-----");
                        onSwitchFailed();
                    }
                }, 10 * 1000);

                // A nonzero return is handled as a failure in onPostExecute; 0 leaves the outcome
                // to the listener above.
                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != 0) {
                    onSwitchFailed();
                }
            }
        };
        SystemUtils.asyncTaskExec(sendStandbyCommandTask);
    }

    /** 刷新设备状态*/
    public void refreshDevStatus() {
        // With no device set, nothing is changed. Otherwise exactly one of the five status layouts
        // is shown: 1 normal, 2 standby, 3 parking, 4 power-off, and any other value offline.
        VLog.d("G4DevListMoreInfoView", "refreshDevStatus()");
        if (device != null) {
            VLog.d("G4DevListMoreInfoView", "refreshDevStatus() dev != null");
            switch (device.workingStatus) {
                // Any status code without its own case, including 0, shows the offline layout.
                default:
                    offlineStatusLayout.setVisibility(View.VISIBLE);
                    offlineStatusLayout.requestLayout();
                    normalStatusLayout.setVisibility(View.GONE);
                    standbyStatusLayout.setVisibility(View.GONE);
                    parkingStatusLayout.setVisibility(View.GONE);
                    poweroffStatusLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    offlineStatusLayout.setVisibility(View.GONE);
                    normalStatusLayout.setVisibility(View.GONE);
                    standbyStatusLayout.setVisibility(View.VISIBLE);
                    standbyStatusLayout.requestLayout();
                    parkingStatusLayout.setVisibility(View.GONE);
                    poweroffStatusLayout.setVisibility(View.GONE);
                    break;
                case 4:
                    offlineStatusLayout.setVisibility(View.GONE);
                    normalStatusLayout.setVisibility(View.GONE);
                    standbyStatusLayout.setVisibility(View.GONE);
                    parkingStatusLayout.setVisibility(View.GONE);
                    poweroffStatusLayout.setVisibility(View.VISIBLE);
                    poweroffStatusLayout.requestLayout();
                    break;
                case 3:
                    offlineStatusLayout.setVisibility(View.GONE);
                    normalStatusLayout.setVisibility(View.GONE);
                    standbyStatusLayout.setVisibility(View.GONE);
                    parkingStatusLayout.setVisibility(View.VISIBLE);
                    // For parking and normal status, the icon also shows whether the device's MQTT
                    // link is online.
                    if (this.device.vodDevice.isMqttOnline()) {
                        parkingStatusIcon.setImageResource(R.drawable.device_parking_mode_status_icon);
                    }else {
                        parkingStatusIcon.setImageResource(R.drawable.device_parking_mode_not_online_status_icon);
                    }

                    parkingStatusLayout.requestLayout();
                    poweroffStatusLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    offlineStatusLayout.setVisibility(View.GONE);
                    normalStatusLayout.setVisibility(View.VISIBLE);
                    if (this.device.vodDevice.isMqttOnline()) {
                        normalStatusIcon.setImageResource(R.drawable.device_normal_status_icon);
                    }else {
                        normalStatusIcon.setImageResource(R.drawable.device_normal_no_online_status_icon);
                    }

                    normalStatusLayout.requestLayout();
                    standbyStatusLayout.setVisibility(View.GONE);
                    parkingStatusLayout.setVisibility(View.GONE);
                    poweroffStatusLayout.setVisibility(View.GONE);
                    break;
            }

            // The standby and parking buttons show only for devices that DeviceSupport reports as
            // supporting 4G wake-up.
            if (DeviceSupport.isSupport4GAwaken(device)) {
                standbyModeText.setVisibility(View.VISIBLE);
                parkingModeText.setVisibility(View.VISIBLE);
            } else {
                standbyModeText.setVisibility(View.GONE);
                parkingModeText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean msgArrival(int what,final Object obj){
        switch (what){
            // Only this message code is handled. The object is compared with this row's device
            // using equals, and a match posts the refresh to the UI handler, so the views are
            // updated on that handler's thread.
            case 17825812:
                if (device.equals((Device) obj)){
                    VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshDevStatus();
                        }
                    });
                }
                break;
            default:
                break;
        }
        // Returns false for every message, handled or not.
        return false;
    }
    @Override
    public void onClick(View v) {
        // Each button passes its mode to connectThenSwitchMode from the login callback: 3 for the
        // all-state layout, 0 for standby and 1 for parking.
        if (v.getId() == R.id.dev_all_state_layout) {
            LoginChecker.checkLogin(activity, new LoginChecker.LoginCallback() {
                @Override
                public void onResult(boolean success) {
                    connectThenSwitchMode(3);
                }
            });
        } else if (v.getId() == R.id.switch_to_standby_mode) {
            LoginChecker.checkLogin(activity, new LoginChecker.LoginCallback() {
                @Override
                public void onResult(boolean success) {
                    connectThenSwitchMode(0);
                }
            });
        }
        // A separate if rather than else-if; since the three ids differ, at most one branch runs
        // per click.
        if (v.getId() == R.id.switch_to_parking_mode) {
            LoginChecker.checkLogin(activity, new LoginChecker.LoginCallback() {
                @Override
                public void onResult(boolean success) {
                    connectThenSwitchMode(1);
                }
            });
        }
    }

    public void setDeviceAndActivity(Device device, Activity activity) {
        this.device = device;
        this.activity = activity;
        // Refreshing here draws the new device's status as soon as the row is bound.
        refreshDevStatus();
    }

}
