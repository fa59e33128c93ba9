/*
 * Shows and drives the update prompt for devices and for the app itself. On construction it reads
 * the shared managers from AppServices, sets up the optional badge and registers itself with the
 * device and update managers. unregisterListeners undoes that registration and drops queued work.
 * A check starts from a click or from checkVersion, and its result comes back through msgArrival,
 * which posts all UI work to uiHandler. Device connections reach checkUpdateOnConnect through
 * onStop2, and a confirmed prompt goes through goToUpdate and findUpdatableDevice to the update or
 * warning screen.
 */
package app.update.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import app.callback.ResultCallback;
import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.UpdateActivity;
import com.bririrex.app.ui.activity.UpdateWarnActivity;
import app.device3.ConnectCallback;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device2.DeviceManager2;
import dialog.DialogUtils;
import dialog.InfoDialog;
import dialog.LoadingDialog;
import app.ui3.WeakOwnerHandler;
import app.security.DeviceCallback;
import app.security.DeviceModelChecker;
import app.security.PlaybackListener;
import app.service.MsgListener;
import app.welneria.ToastUtils;
import app.update3.UpdateManager;
import app.update2.UpdateInfo;
import app.apn.WifiHandler.WifiItem;

import java.util.ArrayList;

/**
 * 更新内容检测处理
 */
public class UpdateCheckHandler extends BaseView implements OnClickListener, MsgListener, PlaybackListener,
        DeviceCallback {

    private DeviceManager2 deviceManager;
    private View           newVersionBadge;
    private UpdateManager  updateManager;
    /**
     * Set only when this instance starts a version check, so a 459011 result shows dialogs only
     * for checks begun here; handling that result clears it.
     */
    private boolean        connecting      = false;
    /**
     * 首次自动-检测更新过,标识
     */
    private static boolean sVersionChecked;
    /**
     * Set true when the user confirms the update dialog; nothing in this class sets it back to
     * false.
     */
    public boolean         updateRequested;
    /**
     * 界面是否处于显示状态
     */
    private boolean        viewShowing     = false;
    /**
     * 是否允许后台检测更新
     */
    private boolean        checkOnBackground = true;

    /**
     * Its handleMessage ignores every message, so the handler is used only to post Runnables and
     * to cancel pending ones in unregisterListeners.
     */
    private WeakOwnerHandler<UpdateCheckHandler> uiHandler       = new WeakOwnerHandler<UpdateCheckHandler>(this) {
                                                                     @Override
                                                                     public void handleMessage(Message msg) {
                                                                         switch (msg.what) {
                                                                         default:
                                                                             break;
                                                                         }
                                                                     }
                                                                 };

    /**
     * 提示更新对话框
     */
    public  InfoDialog                           updateDialog;

    /**
     * A null view makes this a background instance: init then skips click and badge setup and
     * leaves checkOnBackground true.
     */
    public UpdateCheckHandler(Context context, View view) {
        super(context, view);
        init();
    }

    private void init() {
        deviceManager = AppServices.getInstance().deviceManager;
        updateManager = AppServices.getInstance().updateManager;
        if (view != null) {
            // Instances with a view are driven by the user, so prompts raised by a device
            // connection in checkUpdateOnConnect are turned off for them.
            checkOnBackground = false;
            view.setOnClickListener(this);
            newVersionBadge = findView(R.id.personal_ver_new);
            if (newVersionBadge != null) {
                // The badge is visible while needDownInfos holds any entry; each update message
                // applies the same rule again.
                newVersionBadge.setVisibility(updateManager.needDownInfos.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
        // sVersionChecked is static, so all instances share it. It becomes true only when
        // auto-check is on and an app update is known, and nothing here resets it.
        if (!sVersionChecked) {
            if (AppConfig.isAutoCheckUpdate() && updateManager.hasAppUpdate()) {
                sVersionChecked = true;
            }
        }
        // Registration uses deviceManager and updateManager, so it must run after both have been
        // read above.
        registerListeners();
    }

    /**
     * Decides whether a newly connected device should raise the confirm dialog. A device without a
     * relation must itself need an update. A root node passes if it or its first child needs one,
     * and a leaf node must itself need one. Any other case returns early.
     */
    private void checkUpdateOnConnect(Device device) {
        VLog.d("UpdateCheckHandler", "UpdateCheckHandler connected:" + "isViewPageShow:" + (viewShowing + " isCheckOnBg:"
                + checkOnBackground));
        // Runs only for a background instance whose owner is showing, and only while the update
        // manager is not paused.
        if (viewShowing && checkOnBackground && !updateManager.paused) {
            // The readiness result is only logged and does not stop the prompt.
            if (!updateManager.isAllUpdateFileReady()) {
                VLog.d("UpdateCheckHandler", "UpdateCheckHandler connected updateMgr.isAllUpdateFileReady():" + false);
            }
            if (!device.hasRelation() && !updateManager.isDevNeedUpdate(device)) {
                VLog.d("UpdateCheckHandler", "UpdateCheckHandler connected !device.isAssociated():");
                return;
            }
            if (device.isRootNode() && !updateManager.isDevNeedUpdate(device)
                    && !updateManager.isDevNeedUpdate(device.getFirstChild())) {
                VLog.d("UpdateCheckHandler", "UpdateCheckHandler device.isAssociaParentSelf():");
                return;
            }
            if (device.isLeafNode() && !updateManager.isDevNeedUpdate(device)) {
                VLog.d("UpdateCheckHandler", "UpdateCheckHandler connected device.isAssociaChildSelf():");
                return;
            }
            // Posted through uiHandler; a timeOutSec of -1 falls into the show-immediately branch
            // of showConfirmUpdateDialog.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showConfirmUpdateDialog(-1, device);
                }
            });
        }
    }

    /**
     * secondaryListener holds one reference, so a newer instance replaces an older one. Three
     * update codes and one device code are all delivered to msgArrival.
     */
    private void registerListeners() {
        deviceManager.secondaryListener = this;
        deviceManager.addListener((DeviceCallback) this);
        updateManager.addListener(459009, this);
        updateManager.addListener(459011, this);
        updateManager.addListener(459266, this);
        deviceManager.addMsgListener(262150, this);
    }

    /**
     * The owner calls this on teardown. It removes this instance from both managers and cancels
     * queued Runnables, so none of them touch the view or dialogs afterwards.
     */
    public void unregisterListeners() {
        deviceManager.secondaryListener = null;
        updateManager.removeListener(this);
        deviceManager.removeMsgListener((MsgListener) this);
        deviceManager.removeListener((PlaybackListener) this);
        deviceManager.removeListener((DeviceCallback) this);
        uiHandler.cancelAll();
    }

    /**
     * viewShowing gates checkUpdateOnConnect, so the owner pairs these calls with its own pause
     * and resume.
     */
    public void onViewPaused() {
        viewShowing = false;
    }

    public void onViewResumed() {
        viewShowing = true;
    }

    @Override
    public void onClick(View v) {
        // With no pending updates a fresh check starts. Otherwise the known updates are offered at
        // once with a null device, so the description is built without a specific device and no
        // forced-update text is added.
        VLog.d("UpdateCheckHandler", "version check onclick updateMgr.allNeedDownInfos:" + updateManager.needDownInfos.toString());
        if (updateManager.needDownInfos.isEmpty()) {
            checkVersion();
        } else {
            showConfirmUpdateDialog(-1, (Device) null);
        }
    }

    /**
     * Asks presenter to ensure internet first. If already connected, onPreConn starts the check
     * and shows a wait dialog with a timeout of 180. If not, it shows the wait-for-switch text,
     * and onConnectResult later either starts the check or dismisses the wait dialog with a
     * failure toast. Both start paths set connecting, so msgArrival handles the result.
     */
    public void checkVersion() {
        presenter.ensureInternet(new ConnectCallback() {
            @Override
            public boolean onPreConn(boolean connected, boolean isCurWifi) {
                String tips = getString(R.string.about_con_version_check);
                if (connected) {
                    connecting = true;
                    updateManager.checkVersion(true);
                } else {
                    tips = getString(R.string.comm_con_wait_internet_switch);
                }
                // Any open loading dialogs are closed before the new wait dialog is shown.
                LoadingDialog.dismissAll();
                DialogUtils.createWaitDialog(context, tips).showWithTimeout(180);
                // The connection state is handed back to ensureInternet as the return value.
                return connected;
            }

            @Override
            public void onConnectResult(boolean connected, boolean byWifiConn) {
                if (!connected) {
                    // 隐藏提示
                    DialogUtils.dismissWaitDialog();
                    ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                } else {
                    connecting = true;
                    updateManager.checkVersion(true);
                    DialogUtils.create(context, getString(R.string.about_con_version_check)).show();
                }
            }

            @Override
            public boolean onConnecting() {
                return false;
            }

            @Override
            public void onException(int connType) {

            }
        });
    }

    /**
     * Every branch returns false. obj is cast by message code: a Boolean success flag for the
     * three update codes and a Device for 262150.
     */
    @Override
    public boolean msgArrival(int what, final Object obj) {
        switch (what) {
        // Always refreshes the badge, then acts only on checks this instance started. obj true
        // with no pending updates shows the up-to-date dialog, and obj false shows a network error
        // toast. obj true with updates pending shows nothing here.
        case 459011:
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (newVersionBadge != null) {
                        newVersionBadge.setVisibility(updateManager.needDownInfos.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    DialogUtils.dismissWaitDialog();
                    if ((Boolean) obj) {
                        // 没有可用更新
                        if (updateManager.needDownInfos.size() <= 0) {
                            LoadingDialog.dismissAll();
                            // Looked up by tag so repeated results reuse one dialog; if it is
                            // already showing, the Runnable returns without showing it again.
                            LoadingDialog dialog = LoadingDialog.findByTag("general_single_button_dlg");
                            if (dialog == null) {
                                dialog = new LoadingDialog(context, "general_single_button_dlg");
                                dialog.setButtonStyle(LoadingDialog.ButtonStyle.ONE_BUTTON_VIEW);
                                dialog.setMessage(getString(R.string.about_con_version_newest));
                                final LoadingDialog dialogRef = dialog;
                                dialog.setButtonClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogRef.dismiss();
                                    }
                                });
                            } else {
                                if (dialog.isShowing()) {
                                    return;
                                }
                            }
                            dialog.show();
                        }
                    } else {
                        ToastUtils.showLong(R.string.svr_network_err);
                    }
                }
            });
            break;
        // Only keeps the badge in step with needDownInfos.
        case 459009:
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (newVersionBadge != null) {
                        newVersionBadge.setVisibility(updateManager.needDownInfos.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                }
            });
            break;
        // Refreshes the badge and, when obj is false, reports a network error.
        case 459266:
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (newVersionBadge != null) {
                        newVersionBadge.setVisibility(updateManager.needDownInfos.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    if ((Boolean) obj) {
                        if (updateManager.needDownInfos.size() > 0) {
                            updateManager.isAllUpdateFileReady();
                        }
                    } else {
                        ToastUtils.showLong(R.string.svr_network_err);
                    }
                }
            });
            break;
        case 262150:
            final Device device = (Device) obj;
            // Handled only by a background instance and only for a device whose extraFlag is 1;
            // otherwise it returns false at once.
            if (!checkOnBackground || device.extraFlag != 1) {
                return false;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    
                }
            });
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * device may be null. A new dialog is built only when the description is non-empty and no
     * earlier dialog is still showing, so repeated calls while one is open do nothing. A positive
     * timeOutSec goes through dismissAfter; zero or negative calls show.
     */
    public void showConfirmUpdateDialog(int timeOutSec, final Device device) {
        VLog.v("UpdateCheckHandler", "showConfirmUpdateDlg");
        String desc = updateManager.buildUpdateDesc(getString(R.string.about_update_no_des), device);
        if (!StringUtils.isEmpty(desc) && (updateDialog == null || !updateDialog.isShowing())) {
            updateDialog = new InfoDialog(context, desc, 1);
            updateDialog.setTitle(getString(R.string.about_update_info));
            updateDialog.setConfirmText(getString(R.string.about_goto_update));
            updateDialog.setCancelText(getString(R.string.about_after_update));
            // 强制升级文案
            if (isUpdateWarnNeeded(device)) {
                // Target version comes from the device or, for a root node, from its first child,
                // and the child wins when both match; otherwise the literal version string is
                // used. device is non-null here because isUpdateWarnNeeded returns false for null.
                UpdateInfo info = null;
                if (device != null && device.isLegacyDevice() && updateManager.hasDevInfo(device)) {
                    info = updateManager.findDevUpdateInfo(device);
                }
                // 子设备低版本台子升级
                if (device != null && device.isRootNode() && device.getFirstChild().isLegacyDevice()
                        && updateManager.hasDevInfo(device.getFirstChild())) {
                    info = updateManager.findDevUpdateInfo(device.getFirstChild());
                }
                String destVer = info != null ? info.version : "v3.1.5.1";
                // A forced update hides cancel and blocks cancelling, so the only way out is to
                // confirm.
                updateDialog.setCancelVisible(false);
                updateDialog.cancelable = false;
                updateDialog.setHintText(getFormattedString(R.string.about_update_force_update_info, device.model
                        + " " + destVer));
            }
            TextView text = updateDialog.getInfoText();
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_size_14));
            // Confirm records updateRequested and passes the dialog to goToUpdate, which decides
            // whether and when to dismiss it.
            updateDialog.setConfirmClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateRequested = true;
                    VLog.d("UpdateCheckHandler", " showConfirmUpdateDlg updateMgr.isAllUpdateFileReady()"
                            + updateManager.isAllUpdateFileReady());
                    goToUpdate(updateDialog);
                }
            });
            if (timeOutSec > 0) {
                updateDialog.dismissAfter(20);
            } else {
                updateDialog.show();
            }
        }
    }

    /**
     * Routes a confirmed update. isUpdateEDog starts as whether the device lacks a new version.
     * For related devices it is cleared when a root node or its first child, or a leaf itself, is
     * updatable. Set means extra_update_mode 2, cleared means 1.
     */
    private void  goToUpdate(final InfoDialog dialog) {
        // Nothing nearby qualifies, so the dialog closes: the app's own update opens the update
        // screen in its app mode (no extra_update_mode), else the user is told no device was found.
        Device device = findUpdatableDevice();
        if (device == null) {
            dialog.dismiss();
            if (updateManager.hasAppUpdate()) {
                context.startActivity(new Intent(VApplication.getApplication().curActivity, UpdateActivity.class));
                return;
            }
            ToastUtils.showShort(R.string.device_title_nearby_nofound_device);
            return;
        }
        boolean isUpdateEDog = !updateManager.hasNewDevVersion(device);
        if (device.hasRelation()) {
            isUpdateEDog = !updateManager.hasNewDevVersion(device);
            if (device.isRootNode()) {
                if (updateManager.isDevUpdatable(device) || updateManager.isDevUpdatable(device.children.get(0))) {
                    isUpdateEDog = false;
                }
            }
            if (device.isLeafNode() && updateManager.isDevUpdatable(device)) {
                isUpdateEDog = false;
            }
        }
        VLog.d("UpdateCheckHandler","----isUpdateEDog---:"+isUpdateEDog);
        final Intent intent = new Intent(VApplication.getApplication().curActivity, UpdateActivity.class);
        intent.putExtra("extra_uuid", device.devUuid);
        intent.putExtra("extra_bssid", device.bssid);
        if (isUpdateEDog) {
            intent.putExtra("extra_update_mode", 2);
        } else {
            intent.putExtra("extra_update_mode", 1);
            // 是否需要强制提示用户
            if (DeviceModelChecker.isSupportedModel(device)) {
                final boolean warnNeeded = isUpdateWarnNeeded(device);
                // resultCallback is static, so it keeps this dialog and intent until a later call
                // replaces it.
                UpdateWarnActivity.resultCallback = new ResultCallback() {
                    @Override
                    public Object callBack(Object result) {
                        // 继续升级
                        if ((Boolean) result) {
                            dialog.dismiss();
                            context.startActivity(intent);
                        } else {
                            // 可以取消，否则不做任何处理
                            if (!warnNeeded) {
                                dialog.dismiss();
                            }
                        }
                        return null;
                    }
                };
                // 显示弹框
                Intent warnIntent = new Intent(VApplication.getApplication().curActivity, UpdateWarnActivity.class);
                warnIntent.putExtra("action_warn_type", 1);
                context.startActivity(warnIntent);
                return;
            }
        }
        // Without a warning screen the dialog closes and the update screen opens at once.
        dialog.dismiss();
        context.startActivity(intent);
    }

    /**
     * 获取符合升级条件的设备
     */
    private Device findUpdatableDevice(){
        // Pairs each device with the first pending update whose model matches and whose version or
        // eDogExtra is lower, or any matching update when extraFlag is 1. A leaf missing from the
        // scan list is swapped for its parent, and only devices whose bssid appears in the scan
        // results are kept. For example, if kept is [A, B] and only B has lastLogin, B is
        // returned; if none are kept, the result is null.
        ArrayList<Device> lastLoginDevs = new ArrayList<Device>();
        ArrayList<Device> devices = new ArrayList<Device>();
        devices.addAll(AppServices.getInstance().deviceManager.getDevices());
        ArrayList<UpdateInfo> updateInfos = new ArrayList<UpdateInfo>();
        updateInfos.addAll(updateManager.needDownInfos);
        for (Device dev : devices) {
            for (UpdateInfo info : updateInfos) {
                boolean isModelSame;
                // Models match case-insensitively. Custom_DOD compares extraTag; other products
                // accept model or legalInfo.
                if (AppConfig.productType == AppConfig.ProductType.Custom_DOD) {
                    isModelSame = info.model.equalsIgnoreCase(dev.extraTag);
                } else {
                    isModelSame = info.model.equalsIgnoreCase(dev.model)
                            || info.model.equalsIgnoreCase(dev.legalInfo);
                }
                if (isModelSame && (UpdateManager.isLowerVersion(dev.version, info.version)
                        || UpdateManager.isLowerVersion(dev.eDogExtra, info.version)
                        || dev.extraFlag == 1)) {
                    // 子设备升级
                    if (dev.isLeafNode() && !isInNearbyList(dev)) {
                        dev = dev.getParentDev();
                    }
                    if(isInNearbyList(dev)){
                        lastLoginDevs.add(dev);
                    }
                    // One matching update is enough; the rest are not checked for this device.
                    break;
                }
            }
        }
        if (lastLoginDevs.isEmpty()) {
            return null;
        }
        Device dev = lastLoginDevs.get(0);
        for (Device device : lastLoginDevs) {
            if (device.lastLogin) {
                dev = device;
                VLog.d("UpdateCheckHandler", "lastDev dev:" + dev.toString());
                break;
            }
        }
        return dev;
    }

    /**
     * True only when the device has a non-empty bssid equal to one in the current scan results;
     * empty scan results give false.
     */
    private boolean isInNearbyList(Device device) {
        for (WifiItem w : presenter.wifiHandler.getScanResults()) {
            if (!StringUtils.isEmpty(device.bssid)
                    && device.bssid.equals(w.bssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a legacy device that has update info is involved. A device without a relation, or
     * a leaf node, checks itself; a root node checks itself and its first child. A null device
     * gives false.
     */
    private boolean isUpdateWarnNeeded(Device device) {
        // 直联设备低版本台子升级
        if (device != null && !device.hasRelation() && device.isLegacyDevice() && updateManager.hasDevInfo(device)) {
            return true;
        }
        // 分享设备父设备/子设备低版本台子升级
        if (device != null && device.isRootNode() && ((device.isLegacyDevice() && updateManager.hasDevInfo(device))
                || (device.getFirstChild().isLegacyDevice() && updateManager.hasDevInfo(device.getFirstChild())))) {
            return true;
        }
        // 子设备低版本台子升级
        if (device != null && device.isLeafNode() && device.isLegacyDevice() && updateManager.hasDevInfo(device)) {
            return true;
        }
        return false;
    }

    @Override
    public void onDeviceDisconnected(Device device) {

    }

    /**
     * This device callback is the entry point for connection-triggered prompts.
     */
    @Override
    public void onStop2(Device device) {
        VLog.d("UpdateCheckHandler", "connected device");
        checkUpdateOnConnect(device);
    }

    public boolean isConfirmDialogShowing() {
        // False when no dialog has been created yet.
        return updateDialog != null ? updateDialog.isShowing() : false;
    }
}
