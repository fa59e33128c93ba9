/*
 * Turns messages from the phone, device, alarm, track and call managers into toasts, dialogs and
 * background tasks. The constructor registers this listener for each message id, and msgArrival
 * dispatches by id, posting dialog work to the UI thread. Call requests queue in pendingRequests
 * under requestLock. The first request opens a timed CallRequestDialog, and a tap on agree or
 * reject answers every queued request on a worker thread through replyPending. Any dismissal of
 * that dialog empties the queue.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.CallRequestMsg;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.widget.CircleNetworkImageView;

import app.alarm.JacAlarmManager;
import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.device.handler.DeviceFlags;
import app.device2.DeviceManager2;
import app.device3.PhoneManager;
import app.download2.MediaScanManager;
import app.livevideo.LiveVideoService;
import app.welneria.ToastUtils;
import app.service.MsgListener;
import app.track.TrackService;
import alarm.Alarm;
import dialog.DeviceDetailDialog;
import dialog.DialogFactory;
import dialog.LoadingDialog;
import dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class UiMsgHandler implements MsgListener {

    private PhoneManager deviceService;
    private DeviceManager2 deviceInfo;
    private TrackService trackService;
    private Context context;
    private JacAlarmManager alarmManager;

    private View dialogView;
    private CircleNetworkImageView headImage;
    private TextView nicknameView;
    private ImageView agreeView;
    private ImageView rejectView;
    private LoadingDialog callDialog;
    /**
     * Seconds the call request dialog stays open, passed to showWithTimeout.
     */
    private int timeoutSeconds = 15; // 回调超时时间
    /**
     * Filled on the message thread, read by replyPending on a worker and cleared by
     * CallRequestDialog.dismiss, so every access holds requestLock.
     */
    private List<CallRequestMsg> pendingRequests = new ArrayList<CallRequestMsg>();
    private Object requestLock = new Object();
    /**
     * Kept so showDataRoamingDialog can tell whether one is already on screen.
     */
    private MessageDialog confirmDialog;

    /**
     * All fields are set before registerMessages, because it registers on deviceService,
     * deviceInfo, alarmManager and trackService.
     */
    public UiMsgHandler(Context context) {
        this.context = context;
        this.deviceService = AppServices.getInstance().phoneManager;
        LiveVideoService playbackService = AppServices.getInstance().liveVideoService;
        MediaScanManager networkManager = AppServices.getInstance().mediaScanManager;
        this.deviceInfo = AppServices.getInstance().deviceManager;
        this.alarmManager = AppServices.getInstance().alarmManager;
        this.trackService = AppServices.getInstance().trackService;
        registerMessages();
    }

    /**
     * forceRefresh is set before showing, and message 17825811 offers this dialog only while it is
     * false, so the current device object gets it once whether or not the user confirms.
     */
    private void showCollectDialog() {
        final MessageDialog dialog = DialogFactory.createMessageDialog(VApplication.getApplication().curActivity,getString(R.string.track_data_allow_collect_tip));
        dialog.cancelable = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppServices.getInstance().configManager.setEnabled(true);
            }
        });
        deviceInfo.getCurrentDevice().forceRefresh = true;
        dialog.show();
    }

    private void showContentDialog(final View dialogView) {	
        VApplication.getApplication().curActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Built on first use and then reused, so every later request shows in the same
                // CallRequestDialog.
                callDialog =  callDialog==null?new CallRequestDialog(context, "live_broadcast_dialog"):callDialog;

                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Width is 80% of the shorter screen side, so a 1080 by 1920 screen gives 864 in
                // either orientation.
                int windowW = dm.widthPixels > dm.heightPixels ? (int) (dm.heightPixels * 0.8) : (int) (dm.widthPixels * 0.8);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(windowW, LinearLayout.LayoutParams.WRAP_CONTENT);
                callDialog.setContentView(dialogView, lp);
                callDialog.showWithTimeout(timeoutSeconds);
            }
        });
    }

    /**
     * Builds a fresh view and stores it in dialogView, which msgArrival then hands to
     * showContentDialog, so this must run first. The nickname is set at once; the avatar loads on
     * a worker and stays unset if the lookup throws or returns null.
     */
    private void showCallRequest(final CallRequestMsg request) {
        dialogView = View.inflate(context, R.layout.vod_answer_dialog_layout, null);

        headImage = (CircleNetworkImageView) dialogView
                .findViewById(R.id.requester_head_img);
        nicknameView = (TextView) dialogView.findViewById(R.id.requester_nickname_tv);
        agreeView = (ImageView) dialogView.findViewById(R.id.yes_iv);
        rejectView = (ImageView) dialogView.findViewById(R.id.no_iv);
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, User>(){
            @Override
            protected User doInBackground(Object... params) {
                User user = new User();
                user.id = request.userid;
                try {
                    return AppServices.getInstance().accountService.queryUserInfo(user);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(User result) {
                if(result != null)
                    headImage.setImageUrl(RemoteUtils.getImgDownUrls(result.coverPath));
            }
        });

        nicknameView.setText(request.nick);
        agreeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VLog.v("UiMsgHandler", "onClick agreeView");
                // The lock covers submitting the task. The loop over pendingRequests runs later
                // on a worker thread and takes the lock for each read.
                synchronized (requestLock) {

                    // replyPending calls vodManager once per queued request, so it runs off the UI
                    // thread; a toast appears only when no reply succeeded.
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>(){
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return replyPending(true);
                        }

                        @Override
                        protected void onPostExecute(Integer ret) {
                            if (ret != 0) {
                                ToastUtils.showLong(R.string.comm_msg_set_failed);
                            }
                            // callDialog is a CallRequestDialog, so this dismiss also empties
                            // pendingRequests for the next round.
                            callDialog.dismiss();
                        }
                    });

                }
            }
        });
        rejectView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VLog.v("UiMsgHandler","onClick rejectView");
                synchronized (requestLock) {

                    // Same flow as agree, but each queued request is declined.
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>(){
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return replyPending(false);
                        }

                        @Override
                        protected void onPostExecute(Integer ret) {
                            if (ret != 0) {
                                ToastUtils.showLong(R.string.comm_msg_set_failed);
                            }
                            callDialog.dismiss();
                        }
                    });

                }
            }
        });
    }

    /**
     * Waits for the device status query on a worker before opening the detail dialog; the dialog
     * opens whatever the query returns.
     */
    private void showRemoteDialog(final Device device) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Object... params) {
                int res = AppServices.getInstance().vodManager.queryDeviceStatus(device.vodDevice);
                return res == 0;
            }
            @Override
            protected void onPostExecute(Boolean success) {
                new DeviceDetailDialog(context, device).show();
            }
        });
    }

    private void showSingleButtonDialog(final String msg) {
        if (StringUtils.isEmpty(msg))
            return;
        // dismissAll first closes any other LoadingDialog, so this one is not stacked on top of
        // them.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismissAll();
                final LoadingDialog dialog = new LoadingDialog(VApplication.getApplication().curActivity, "general_single_button_dlg");
                dialog.setButtonStyle(LoadingDialog.ButtonStyle.ONE_BUTTON_VIEW);
                dialog.setMessage(msg);
                dialog.cancelable = true;
                dialog.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Each id is registered with the service that sends it; call messages are registered only when
     * vodManager is present.
     */
    private void registerMessages() {
        deviceService.register(132097, this);
        deviceService.register(132353, this);

        deviceInfo.register(263170, this);
        deviceInfo.register(263171, this);
        deviceInfo.register(1114114, this);
        deviceInfo.register(262146, this);
        deviceInfo.register(17825811, this);
        deviceInfo.register(17825813, this);

        alarmManager.register(328193, this);

        trackService.register(MsgIds.GPS_STATE_CHANGE, this);

        deviceInfo.register(MsgIds.PARKING_LOCAL_ALARM_SHOW_DLG, this);

        if (AppServices.getInstance().vodManager != null) {
            VLog.v("UiMsgHandler", "AppLib.getInstance().vodService.register(GlobalMsgID.VOD_CALL_REQUEST, this);");
            AppServices.getInstance().vodManager.register(MsgIds.VOD_CALL_REQUEST, this);
            AppServices.getInstance().vodManager.register(1114122, this);
        }
    }

    private void showWifiStateDialog(final String extra){

        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {

                LoadingDialog.dismissAll();
                final LoadingDialog dialog = new LoadingDialog(VApplication.getApplication().curActivity, "general_single_button_dlg");
                View contentView = View.inflate(context, R.layout.dialog_wifi_state_change, null);
                TextView tipsView = (TextView) contentView.findViewById(R.id.tv_dlg_iov);
                // extra is formatted into the wifi_sta_change text after that text passes through
                // IOVWifiUtils.ToDBC.
                tipsView.setText(String.format(IOVWifiUtils.ToDBC(getString(R.string.wifi_sta_change)), extra));
                View btnView = contentView.findViewById(R.id.btn_dialog_wifi_sta_change);
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int windowW = dm.widthPixels > dm.heightPixels ? (int) (dm.heightPixels * 0.8) : (int) (dm.widthPixels * 0.8);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(windowW, LinearLayout.LayoutParams.WRAP_CONTENT);
                dialog.setContentView(contentView, lp);

                 dialog.show();
            }
        });

    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public void showDataRoamingDialog(){
        String mobileTip = context.getResources().getString(R.string.device_con_wifi_useless);
        Activity curActivity = VApplication.getApplication().curActivity;
        // Nothing is shown without a current activity or while an earlier roaming dialog is still
        // showing, so repeated messages do not stack dialogs.
        if (curActivity == null)
            return;
        if (confirmDialog != null && confirmDialog.isShowing())
            return;
        confirmDialog = DialogFactory.createMessageDialog(curActivity, mobileTip);
        confirmDialog.setConfirmText(getString(R.string.comm_btn_setting));
        confirmDialog.setCancelText(getString(R.string.comm_btn_cancel));
        confirmDialog.setConfirmClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                confirmDialog.dismiss();
                // Read again at click time, because the current activity can change while the
                // dialog is open; confirm then opens the system data roaming settings.
                Activity curActivity = VApplication.getApplication().curActivity;
                if (curActivity == null)
                    return;
                curActivity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));

            }
        });

        confirmDialog.show();

    }

    /**
     * Toast cases only set content, and the single toast at the end shows it; dialog cases build
     * their own UI. Always returns false.
     */
    @Override
    public boolean msgArrival(int msgId, Object extra) {
        String content = "";
        switch (msgId) {
            case 132353:
                // Posted because showDataRoamingDialog builds views and has to run on the UI
                // thread.
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        showDataRoamingDialog();
                    }
                });
                break;
            case 132097:
                String connected = String.format(getString(R.string.wifi_connetected), extra);
                // No toast when the formatted text ends with _ddp_rear.
                if(connected.endsWith("_ddp_rear")){
                    //后录像不提示
                }else
                    content = connected;
                break;
            case 262146:
                // extra must be a Boolean here; its value picks the success or failure text.
                if ((Boolean) extra) {
                    content = getString(R.string.setting_msg_camera_match_pair_success);
                } else {
                    content = getString(R.string.setting_msg_camera_match_pair_fail);
                }
                break;
            case 263170:
                String str = getString(R.string.storage_msg_dev_sdcard_format_fail);
                showSingleButtonDialog(str);
                break;
            case 263171:
                String str2;
                // One model name gets the emmc wording; without a current device the general text
                // is used.
                if (deviceInfo.getCurrentDevice() != null && DeviceSupport.getModelName(deviceInfo.getCurrentDevice()).equals("DDPai Mini3")) {
                    str2 = getString(R.string.storage_msg_dev_sdcard_format_and_reset_ok_emmc);
                } else {
                    str2 = getString(R.string.storage_msg_dev_sdcard_format_and_reset_ok);
                }
                showSingleButtonDialog(str2);
                break;
            case 917509:
                final User user = AppServices.getInstance().accountService.getCurrentUser();
                // Device sync runs only for a logged-in user, and on the thread pool.
                if(user != null && user.isLogon) {
                    VThreadPool.start(new VRunnable("PUSH_MSG_DEVICE_AUTHORITY_CHANGE") {
                        @Override
                        public void vrun() {
                            AppServices.getInstance().vodManager.syncDevicesForUser(user);
                        }
                    });
                }

                break;
            case 328193:
                Alarm alarm = (Alarm) extra;
                // Only alarm state 1 produces a toast.
                if (alarm.state == 1) {
                    content = getString(R.string.storage_msg_arrive_doorsill_hint);
                }
                break;
            case 917507:
                VLog.d("UiMsgHandler", "PUSH_MSG_NEW_CAMERA_ALARM");
                break;
            case MsgIds.VOD_CALL_REQUEST:
                CallRequestMsg request = (CallRequestMsg) extra;
                // Every request joins the queue. If the dialog is already up, the request is
                // answered with the others when the user taps, so only the first request builds a
                // dialog.
                synchronized (requestLock) {
                    pendingRequests.add(request);
                }
                VLog.v("UiMsgHandler", "GlobalMsgID.VOD_CALL_REQUEST");

                if (callDialog != null && callDialog.isShowing())
                    break;
                showCallRequest(request);
                showContentDialog(dialogView);
                break;
            case 1114114:
                Device device = (Device) extra;
                // The detail dialog is shown only for devices that are not sharing.
                if (!device.vodDevice.isSharing()) {
                    showRemoteDialog(device);
                }
                break;
            case 1114122:
                // Dismissing also empties pendingRequests through CallRequestDialog.dismiss.
                if (callDialog != null && callDialog.isShowing()) {
                    callDialog.dismiss();
                }
                break;
            case 17825813:
                // extra must be a String for the dialog text.
                showWifiStateDialog((String) extra);
                break;
            case MsgIds.PARKING_LOCAL_ALARM_SHOW_DLG:
                VLog.d("UiMsgHandler", "GlobalMsgID.PARKING_LOCAL_ALARM_SHOW_DLG");
                break;
            case 17825811:
                // The current device must be non-null here. The collect dialog needs a SIM card, a
                // passed login check, collection still disabled, forceRefresh false and the tip
                // enabled in config.
                boolean havneSIMCard = deviceInfo.getCurrentDevice().hasSimCard;
                if(havneSIMCard && DeviceFlags.isLoginChecked(null) && !AppServices.getInstance().configManager.isEnabled() && !deviceInfo.getCurrentDevice().forceRefresh && AppConfig.isCollectTipEnabled()){
                    VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                        @Override
                        public void run() {
                            showCollectDialog();
                        }
                    });
                }
                break;
            default:
                break;
        }

        if (!StringUtils.isEmpty(content)) {
            ToastUtils.showShort(content);
        }

        return false;
    }
    /**
     * Inner so that dismiss can reach requestLock and pendingRequests; any call to dismiss clears
     * the queue, so the next request starts a fresh round.
     */
    class CallRequestDialog  extends LoadingDialog{

        public CallRequestDialog(Context context,String cfgName) {
            super(context, cfgName);
        }
        @Override
        public void showWithTimeout(int timeout) {
            super.showWithTimeout(timeout);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            synchronized (requestLock) {
                pendingRequests.clear();
            }
        }
    }

    /**
     * Answers every pending request. The result counts as success (0) if at least one answerCall
     * returns 0, else -1.
     */
    private int replyPending(boolean accept) {
        // Starts as failed, so an empty queue returns -1.
        boolean failed = true;
        for (int i = 0; ; i++) {
            CallRequestMsg pending;
            // The lock is held only to read the size and one entry, not during replyCall. Requests
            // added mid-loop are therefore answered too, and a clear from dismiss ends the loop at
            // the next check.
            synchronized (requestLock) {
                if (i >= pendingRequests.size())
                    break;
                pending = pendingRequests.get(i);
            }
            int ret = AppServices.getInstance().vodManager.replyCall(pending, accept);
            if(ret == 0)
                failed = false;
        }
        // Example: three replies of -1, 0 and -1 give 0.
        return failed ? -1 :0;
    }
}
