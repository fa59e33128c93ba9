/*
 * Drives the settings screen of one connected camera and pushes each change the user makes back to
 * the device. onCreate looks the device up from the intent extras, binds the views and calls
 * refreshTitleAndLayout, initListener and loadDeviceParams in that order. loadDeviceParams reads
 * the device's keys into the shared DeviceParams, and refreshView then copies params into every
 * switch, spinner and text row. Each user change becomes a DeviceMaps request through
 * applyParamSetting or applyParamsAsync. On success the confirmed value is written back into
 * params; on failure the toggled widget is restored. Sub-pages open as fragments over the list. SD
 * formatting, smart-box (IOV/OBD) Wi-Fi switching, association release and device deletion have
 * their own dialog flows.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.DevUserAuthorityModel;
import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.bz.vod.service.RemotePlayCall;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.widget.VoiceSeekBar;
import com.bririrex.app.ui.widget.switcher.Switch;

import app.callback.ResultCallback;

import app.core.AppConfig;
import app.core.AppConfig.ProductType;
import app.core.AppServices;
import core.MsgIds;

import app.device.Device;
import app.device.DeviceMaps;
import app.device.DeviceParams;
import app.device.RemoteResStatis;

import dialog.DialogFactory;
import dialog.DialogUtils;
import dialog.FormattingDialog;
import dialog.InfoDialog;
import dialog.LoadingDialog;
import dialog.ProgressDialog2;

import app.device.handler.DeviceFlags;

import app.album.AbsFragment;
import app.album.DeviceAdvancedFragment;
import app.album.DeviceParamFragment;
import app.album.UsernameFragment;

import app.ui3.WeakOwnerHandler;

import app.device2.DeviceManager2;

import app.device3.ConnectCallback;
import app.security.PlaybackListener;
import app.service.MsgListener;
import config.Constants;
import net.NetConfig;

import obd.ObdConfig;

import app.alarm.JacAlarmManager;

import prefs.Prefs;

import remote.CameraCommand;
import remote.RemoteCommandExecutor;

import app.command.CommandResult;
import app.command.JsonRequest;

import app.config2.DeviceSupport;

import app.welneria.NetworkUtils;
import app.welneria.ChannelUtils;
import app.welneria.ToastUtils;

import app.apn.WifiHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and params fields are swapped together when the screen moves between a main device
 * and its first associated child. Every refresh and save therefore works on whichever device is
 * shown at that moment, not on the one the activity was opened for.
 */
public class DeviceSettingActivity extends DeviceAssociationActivity {
    private static final String TAG = "DeviceSettingActivity";

    /**
     * Single click dispatcher built in initListener and shared by most rows and switches. It
     * branches on the clicked view's id.
     */
    protected View.OnClickListener clickListener;
    /**
     * Taken from getSupportActionBar in onCreate. handleBack and refreshTitleAndLayout set the
     * title on it, so both require onCreate to have passed the device check.
     */
    private ActionBar actionBar = null;

    /**
     * Set to this in onCreate. Dialogs and intents built inside anonymous listeners use it as
     * their Context.
     */
    private Context context;
    /**
     * App-wide device manager from AppServices. Every query and save goes through it, and it also
     * carries the shared ignoreDisconnect flag.
     */
    private DeviceManager2 deviceManager;
    /**
     * Holds AppServices' vodManager under another name. It is used for authorization state, local
     * pending operations and server-side device removal.
     */
    private VodService authorityManager;
    /**
     * The device shown now. It becomes a child in openAssociatedDevice and goes back to
     * deviceManager.getCurrentDevice() in handleBack. showDeleteDeviceDialog sets it to null just
     * before finish, which is why onDestroy checks it for null.
     */
    private Device device;
    /**
     * Always assigned in the same step as device (onCreate, openAssociatedDevice, handleBack), so
     * it refers to the shown device's params object. Writes here change the device's own state.
     */
    private DeviceParams params;

    /**
     * Blocks showFragment from stacking a second fragment while one is opening or shown.
     * refreshView resets it, which handleBack calls before closing a fragment.
     */
    private boolean fragmentShowing = false;
    /**
     * The last fragment opened from the list. handleBack asks it whether it intercepts back, and
     * clears it when the fragment area closes.
     */
    private AbsFragment fragment;
    private TextView deviceNameText;
    private Switch defaultUserSwitch;
    /**
     * Container for sub-page fragments. Whether it is visible decides whether back closes a
     * fragment or leaves the screen.
     */
    private ViewGroup fragmentArea;
    private TextView deleteDeviceText;
    private TextView captureDescText;

    private TextView deviceVersionText;
    private View upDeviceVersionView;
    private TextView voiceDescText;
    private VoiceSeekBar voiceSeekBar;

    private TextView graphicDescText;
    private TextView videoModeDescText;
    private TextView fetchVideoText;
    /**
     * The scrolled settings list. It is hidden with an animation while a fragment fills the area
     * and shown again when the last one closes.
     */
    private View tableListView;
    private Switch micSwitch;
    private Switch bootSoundSwitch;
    private Switch videoOsdSwitch;
    private Switch autoDownSwitch;
    private View h265Layout;
    private Switch h265Switch;
    private Switch imgFetchSwitch;
    private Switch autoRecSwitch;
    private Switch edogSwitch;
    private Switch verticalMirrorSwitch;
    private Switch horizontalMirrorSwitch;
    /**
     * This switch and the next drive the scam_vertical_mirror and scam_horizontal_mirror keys.
     * Their states live in params.wdrMode and params.watermark.
     */
    private Switch realVerticalMirrorSwitch;
    private Switch realHorizontalMirrorSwitch;
    private ImageView storageWarnImage;

    private Switch iovBindSwitch;
    private View verticalMirrorLayout;
    private View horizontalMirrorLayout;
    private View realVerticalMirrorLayout;
    private View realHorizontalMirrorLayout;
    private RelativeLayout associationLayout;
    private TextView associationCountText;
    private RelativeLayout currentFrontCameraLayout;
    private TextView currentFrontCameraText;
    private RelativeLayout releaseAssociationLayout;
    private RelativeLayout flowStatisticsLayout;
    private RelativeLayout authorityLayout;//授权布局
    private TextView otherUserAuthorityText;//其他授权用户
    private Button authorityButton;//授权对应的button
    private TextView sdContentText;

    /**
     * True after openAssociatedDevice. With a connected parent, it makes back return to the
     * parent's settings instead of finishing.
     */
    private boolean fromSubDevice = false;
    private InfoDialog iovBindDialog;
    private ProgressDialog2 obdDialog;
    private InfoDialog formatDialog;

    private Spinner gsensorSpinner;
    private Spinner powerGuardSpinner;
    private Switch parkingSwitch;
    private View powerGuardLayout;
    private View parkingLayout;
    private Spinner parkingPowerSpinner;
    private LinearLayout parkingPowerLayout;

    private View parkingVideoLayout;
    private Spinner parkingVideoSpinner;
    /**
     * Taken once from device.status in onCreate. Its isSDcardFormating flag decides whether the
     * format wait dialog and progress timer run.
     */
    private RemoteResStatis storageState;
    private TextView parkingPowerDesc;
    private ViewGroup carStallLayout;
    private Spinner carStallSpinner;
    private Spinner carStaticParkingSpinner;
    private ViewGroup carStaticParkingLayout;

    // 抓拍视频的前后时长(秒)
    private int preEventSeconds = 5;
    /**
     * Together with preEventSeconds above, these are the seconds sent as event_before_time and
     * event_after_time when capture video is turned on. refreshTitleAndLayout sets them per model,
     * 2 and 58 for two models or 5 and 5 otherwise, and applyParamSetting copies them into params
     * on success.
     */
    private int postEventSeconds = 5;


    /**
     * Sets the visibility and selection of the parking, power guard and mirror rows from params. A
     * row is hidden when its key came back as "na" (0) or was missing (-1). Spinner selections
     * made here fire the spinners' listeners, which return early because the position already
     * equals the stored value.
     */
    private void refreshParkingViews() {
        VLog.v(TAG, " devParams.parkingMode:" + params.recordMode);
        VLog.v(TAG, " devParams.parkingPower:" + params.gSensorMode);
        VLog.v(TAG, " devParams.powerGuardValue:" + params.recordIndex);

        // params.recordMode holds parking_mode_switch, with 0 for na, 1 for on and 2 for off. So 1
        // shows a checked switch, 2 an unchecked one, and 0 hides the row.
        if (params.recordMode > 0) {
            parkingLayout.setVisibility(View.VISIBLE);
            parkingSwitch.setChecked(params.recordMode == 1);
        } else {
            parkingLayout.setVisibility(View.GONE);
        }

        // params.gSensorMode holds parking_power_mgr and is -1 when the key was absent. Without
        // it, neither the power row nor the parking video row is offered.
        if (params.gSensorMode < 0) {
            parkingPowerLayout.setVisibility(View.GONE);
            parkingVideoLayout.setVisibility(View.GONE);
        } else {

            // When the device reports both a parking mode and a power mode, the plain parking
            // switch is replaced by the parking video spinner. parkingVideoIndex turns recordMode
            // 1 into position 1, and 0 or 2 into position 0.
            if (params.recordMode > 0) {
                parkingLayout.setVisibility(View.GONE);
                parkingVideoLayout.setVisibility(View.VISIBLE);
                parkingVideoSpinner.setSelection(parkingVideoIndex());
            } else {
                parkingVideoLayout.setVisibility(View.GONE);
            }
            parkingPowerLayout.setVisibility(View.VISIBLE);
            // Uses gSensorMode directly as the position in whichever adapter the spinner holds at
            // this point. The parking_status branch below may replace that adapter and clamp the
            // selection.
            parkingPowerSpinner.setSelection(params.gSensorMode);
        }
        // loadDeviceParams stores parking_status with "" as the default. A device without that key
        // gets no stall rows, and the power row keeps the state set above.
        if (StringUtils.isEmpty(params.extraInfo)) {
            carStallLayout.setVisibility(View.GONE);
        } else {
            String[] accs = null;
            ArrayAdapter<CharSequence>   adapter = null;
            // For autoReplay devices the stall spinner shows, with the second power tip and the
            // parking_power_mode_acc_connect choices. Other devices get the static parking spinner
            // and the parking_power_mode choices.
            if (device.autoReplay) {
                carStallLayout.setVisibility(View.VISIBLE);
                carStaticParkingLayout.setVisibility(View.GONE);
                carStallSpinner.setSelection(parkingStatusIndex());
                parkingPowerDesc.setText(R.string.setting_lable_camera_parking_power_mode_tip2);

                // In the "hibernate" state, or when no power mode was reported, the power row is
                // hidden whatever the earlier branch decided.
                if (params.extraInfo.equals("hibernate")||params.gSensorMode<0) {
                    parkingPowerLayout.setVisibility(View.GONE);

                } else {
                    parkingPowerLayout.setVisibility(View.VISIBLE);
                     // A new adapter is built on every refresh, because the choice list depends on
                     // autoReplay and so can differ from the one set in onCreate.
                     accs = getResources().getStringArray(R.array.parking_power_mode_acc_connect);

                     adapter = new ArrayAdapter<>(
                            this, R.layout.comm_spinner_simple_item, accs);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    parkingPowerSpinner.setAdapter(adapter);
                    // Clamps the stored mode to the last entry. For example, a 5-entry array and
                    // gSensorMode 5 select position 4, and gSensorMode 2 selects position 2.
                    parkingPowerSpinner.setSelection(params.gSensorMode>=accs.length?accs.length-1:params.gSensorMode);

                }


            } else {
                // Non-autoReplay path. It shows the static parking spinner and hides the stall
                // spinner, and both are positioned by parkingStatusIndex.
                carStaticParkingLayout.setVisibility(View.VISIBLE);
                carStallLayout.setVisibility(View.GONE);
                carStaticParkingSpinner.setSelection(parkingStatusIndex());

                parkingPowerDesc.setText(R.string.setting_lable_camera_parking_power_mode_tip);

                if (params.extraInfo.equals("hibernate")||params.gSensorMode<0) {
                    parkingPowerLayout.setVisibility(View.GONE);

                } else {
                    parkingPowerLayout.setVisibility(View.VISIBLE);
                    accs = getResources().getStringArray(R.array.parking_power_mode);

                    adapter = new ArrayAdapter<>(
                             this, R.layout.comm_spinner_simple_item, accs);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    parkingPowerSpinner.setAdapter(adapter);
                    // Same clamp as the autoReplay branch, but against the general
                    // parking_power_mode array.
                    parkingPowerSpinner.setSelection(params.gSensorMode>=accs.length?accs.length-1:params.gSensorMode);

                }
            }


        }

        // params.recordIndex holds power_guard_value: 0 high, 1 mid, 2 low, and -1 for na, which
        // hides the row.
        if (params.recordIndex >= 0) {
            powerGuardLayout.setVisibility(View.VISIBLE);
            powerGuardSpinner.setSelection(params.recordIndex);
        } else {
            powerGuardLayout.setVisibility(View.GONE);
        }


        // params.timeStamp holds vertical_mirror with the 0/1/2 na/on/off coding. 0 hides the row
        // and 1 checks the switch.
        if (params.timeStamp > 0) {
            verticalMirrorLayout.setVisibility(View.VISIBLE);
            verticalMirrorSwitch.setChecked(params.timeStamp == 1);
        } else {
            verticalMirrorLayout.setVisibility(View.GONE);
        }

        // params.autoRecord holds horizontal_mirror with the same na/on/off coding.
        if (params.autoRecord > 0) {
            horizontalMirrorLayout.setVisibility(View.VISIBLE);
            horizontalMirrorSwitch.setChecked(params.autoRecord == 1);
        } else {
            horizontalMirrorLayout.setVisibility(View.GONE);
        }

        // params.wdrMode holds scam_vertical_mirror with the same na/on/off coding.
        if (params.wdrMode > 0) {
            realVerticalMirrorLayout.setVisibility(View.VISIBLE);
            realVerticalMirrorSwitch.setChecked(params.wdrMode == 1);
        } else {
            realVerticalMirrorLayout.setVisibility(View.GONE);
        }

        // params.watermark holds scam_horizontal_mirror with the same na/on/off coding.
        if (params.watermark > 0) {
            realHorizontalMirrorLayout.setVisibility(View.VISIBLE);
            realHorizontalMirrorSwitch.setChecked(params.watermark == 1);
        } else {
            realHorizontalMirrorLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Reverse of parkingStatusIndex. Position 1 gives "normal", 2 gives "hibernate", and 0 or any
     * other position gives "timelapse". The result is sent as parking_status and stored in
     * params.extraInfo when the save succeeds.
     */
    private String parkingStatusName(int position) {
        switch (position) {
            case 1:
                return "normal";
            case 2:
                return "hibernate";

            default:
                return "timelapse";

        }
    }

    /**
     * Saves one setting and, once the device confirms it, mirrors the value into params. Type
     * codes: 1 default user, 2 auto record, 3 mic, 4 capture video, 5 edog, 6 boot sound, 7 OSD, 8
     * g-sensor. doBackground returns the device's faultNo, and doPost applies it. switchView may
     * be null; the g-sensor spinner passes null.
     */
    private void applyParamSetting(final int type, final Switch switchView, final DeviceMaps maps, final String key, final String value) {
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object params1) {
                CommandResult result;
                int faultNo;
                // devType 0 devices take a general parameter save. For any other devType only type
                // 2 has a request (setAutoRecord); every other type yields -1 and goes down the
                // failure path.
                if (device.devType == 0) {
                    DeviceMaps settingMaps = maps;
                    // When the caller passed no map, a one-entry string map is built from key and
                    // value. For example, the default-user switch sends default_user as either the
                    // phone's device id or the text "null".
                    if (settingMaps == null) {
                        settingMaps = new DeviceMaps();
                        settingMaps.stringMap.put(key, value);
                    }
                    result = deviceManager.saveParams(device, settingMaps);
                    faultNo = result.faultNo;
                } else {
                    if (type != 2) {
                        result = null;
                    } else {
                        result = deviceManager.setAutoRecord(device, value);
                    }
                    if (result == null) {
                        faultNo = -1;
                    } else {
                        faultNo = result.faultNo;
                    }
                }
                return faultNo;
            }

            @Override
            protected void doPost(Integer faultNo) {
                // faultNo 0 means the device accepted the value. Only then is params changed, so a
                // later refreshView shows confirmed state.
                if (faultNo == 0) {
                    switch (type) {
                        case 1:
                            // The binding is stored as the literal "null" when switched off, or as
                            // this phone's id when on. It is written to the database by bssid and
                            // announced with message 262401, which loadDeviceParams also sends
                            // when it finds a different default_user.
                            device.bindedPhoneFlag = "null";
                            if (defaultUserSwitch.isChecked()) {
                                device.bindedPhoneFlag = phoneMgr.getDeviceId();
                            }
                            deviceManager.deviceDao.updateBindedPhoneImei(device.bindedPhoneFlag, device.bssid);
                            deviceManager.notifyMessage(262401, device);
                            break;
                        case 2:
                            params.recordSwitch = switchView.isChecked();
                            break;
                        case 3:
                            params.soundEnabled = switchView.isChecked();
                            break;
                        case 4:
                            // Checked stores the model's pre/post seconds (5 and 5 by default) and
                            // unchecked stores 0 and 0. refreshView reads the pair as on when
                            // either value is above 0.
                            params.eventBefore = switchView.isChecked() ? preEventSeconds : 0;
                            params.eventAfter = switchView.isChecked() ? postEventSeconds : 0;
                            break;
                        case 6:
                            // params.storageMode holds start_sound_switch in the on=1/off=2 coding
                            // used by loadDeviceParams.
                            params.storageMode = !bootSoundSwitch.isChecked() ? 2 : 1;
                            break;
                        case 7:
                            // params.encodeMode holds osd_switch in the same on=1/off=2 coding.
                            params.encodeMode = !videoOsdSwitch.isChecked() ? 2 : 1;
                            break;
                        case 8:
                            // The spinner position is stored as the g-sensor mode, so the gsensor
                            // listener skips this position from now on.
                            params.gSensor = gsensorSpinner.getSelectedItemPosition();
                            break;
                        default:
                            break;
                    }
                } else {
                    // Returns without touching widgets or showing a toast once the activity is
                    // finishing.
                    if (isFinishing()) {
                        return;
                    }
                    if (switchView != null) {
                        // The click had already toggled the switch before the request went out.
                        // Flipping it again shows the value the device still has.
                        switchView.setChecked(!switchView.isChecked());
                    }
                    ToastUtils.showShort(R.string.comm_msg_save_failed);
                }
            }
        };
    }

    /**
     * Sends a prepared map on an AsyncTask and reconciles params by type: 10 and 11 mirrors, 14
     * parking switch, 15 power guard, 16 parking power, 17 parking video, 18 H.265, 19 and 20
     * second-camera mirrors, 21 parking status. maps must not be null. Every outcome ends in
     * refreshView.
     */
    private void applyParamsAsync(final int type, final DeviceMaps maps) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params1) {
                return deviceManager.saveParams(device, maps).faultNo;
            }

            @Override
            protected void onPostExecute(Integer faultNo) {
                if (faultNo == 0) {
                    if (type == 16) {
                        // Reads the value back from the request map rather than the spinner. The
                        // parking power listener may have sent 5 for spinner position 4.
                        params.gSensorMode = maps.intMap.get("parking_power_mgr");
                    } else if (type == 17) {
                        // toPowerMode turns spinner position 1 into 1 (on) and any other position
                        // into 2 (off). This matches the on/off that modeToSwitchValue sent for
                        // the same position.
                        params.recordMode = toPowerMode(parkingVideoSpinner.getSelectedItemPosition());
                    } else if (type == 14) {
                        params.recordMode = !parkingSwitch.isChecked() ? 2 : 1;
                    } else if (type == 15) {
                        params.recordIndex = powerGuardSpinner.getSelectedItemPosition();
                    } else if (type == 18) {
                        params.colorMode = !h265Switch.isChecked() ? 2 : 1;
                    }else if (type== 10) {
                        params.timeStamp = !verticalMirrorSwitch.isChecked() ? 2 : 1;
                    }else if (type== 11) {
                        params.autoRecord = !horizontalMirrorSwitch.isChecked() ? 2 : 1;
                    }
                    else if (type== 19) {
                        params.wdrMode = !realVerticalMirrorSwitch.isChecked() ? 2 : 1;
                    }
                    else if (type== 20) {
                        params.watermark = !realHorizontalMirrorSwitch.isChecked() ? 2 : 1;
                    }
                    else if (type== 21) {
                        // Stores the parking_status name that was sent, so parkingStatusIndex maps
                        // it back to the same spinner position.
                        params.extraInfo = parkingStatusName(carStallSpinner.getSelectedItemPosition());
                    }
                } else {
                    ToastUtils.showShort(R.string.comm_msg_save_failed);
                    // Only switch-driven types are flipped back here. Spinner types recover
                    // through the refreshView call below, which selects positions from the
                    // unchanged params.
                    if (type == 18) {//恢复离开时的状态
                        h265Switch.setChecked(!h265Switch.isChecked());
                    } else if (type == 14) {//恢复离开时的状态
                        parkingSwitch.setChecked(!parkingSwitch.isChecked());
                    }else if (type== 10) {
                        verticalMirrorSwitch.setChecked(!verticalMirrorSwitch.isChecked());
                    }else if (type== 11) {
                        horizontalMirrorSwitch.setChecked(!horizontalMirrorSwitch.isChecked());
                    }
                    else if (type== 19) {
                        realVerticalMirrorSwitch.setChecked(!realVerticalMirrorSwitch.isChecked());
                    }
                    else if (type== 20) {
                        realHorizontalMirrorSwitch.setChecked(!realHorizontalMirrorSwitch.isChecked());
                    }
                }
                // Runs on both paths. After a failed spinner save, params still hold the old
                // value, so the spinner returns to it. If the device is disconnected, refreshView
                // only swaps the connect rows.
                refreshView();

            }
        });

    }

    /**
     * Handles the edog switch after it was clicked. edogStatus 1 or 2 (on or off with data) sends
     * the switch's new state at once. Status 3 or 4 (no data) with the switch turned on opens the
     * update dialog instead. Other cases send nothing.
     */
    private void refreshEdogSwitch(Switch switchView) {
        boolean downEdog = false;
        if (params.edogStatus == 1 || params.edogStatus == 2) {
            downEdog = true;
        }
        VLog.v(TAG, " devParams.edogStatus = " + params.edogStatus);
        if (downEdog) {
            applyParamSetting(5, edogSwitch, null, "edog_switch", edogSwitch.isChecked()?"on":"off");
        } else {
            if ((params.edogStatus == 4 || params.edogStatus == 3) && switchView.isChecked()) {
                showEdogUpdateDialog();
            }
        }
    }

    /**
     * Removes deleted devices from the user's server account; it is called on a worker thread from
     * showDeleteDeviceDialog. It does nothing without a logged-in user. With a ready network it
     * unbinds at once. On the camera's Wi-Fi it asks netMgr for internet first. With no internet
     * connection at all it stores a LocalSaveUserOptBean per device through saveLocalOpt.
     */
    private void deleteRemoteDevice(final Device device, final Set<Device> removeDevices) {
        VLog.d(TAG, "deleteRemoteDev");
        User user = AppServices.getInstance().accountService.getCurrentUser();
        if (user == null || !user.isLogon) {
            return;
        }
        if (NetworkUtils.isNetworkReady()) {
            deleteLocalDevices(removeDevices);
            return;
        }

        if (AppServices.getInstance().phoneManager.statManager.isCameraWifiConnected(device)) {
            // The callback unbinds as soon as internet is available in onPreConn or after
            // onConnectResult succeeds. Otherwise it shows a 30-second wait dialog, or a failure
            // toast when the connection fails.
            netMgr.ensureInternet(new ConnectCallback() {
                @Override
                public boolean onPreConn(boolean isAvailable, boolean isConfigWifi) {
                    boolean result = isAvailable;
                    String tip = getString(R.string.comm_con_wait_internet_switch);
                    if (result) {
                        deleteLocalDevices(removeDevices);
                    } else {
                        LoadingDialog.dismissCurrent();
                        DialogUtils.createWaitDialog(DeviceSettingActivity.this, tip).showWithTimeout(30);
                    }

                    return result;
                }

                @Override
                public void onConnectResult(boolean success, boolean isConfigWifi) {
                    if (!success) {
                        DialogUtils.dismissWaitDialog();
                        ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                    } else {
                        LoadingDialog.dismissCurrent();
                        deleteLocalDevices(removeDevices);
                    }
                }

                @Override
                public void onException(int code) {

                }

                @Override
                public boolean onConnecting() {
                    return false;
                }
            });
        } else if (!AppServices.getInstance().phoneManager.statManager.isInternetConnected()) {
            // Each removed device gets its own record, with the serverUserId and devUuid and 0 as
            // the third argument.
            for (Device subDev : removeDevices) {
                // 上传删除设备到服务器
                LocalSaveUserOptBean saveBean = new LocalSaveUserOptBean(user.serverUserId, subDev.devUuid, 0, false);
                AppServices.getInstance().vodManager.saveLocalOpt(saveBean);
            }

            return;
        }
    }

    /**
     * Only server-side work happens here: vodManager.unbindDevices is called once per device with
     * a one-element uuid array. Local database rows are deleted beforehand in
     * showDeleteDeviceDialog.
     */
    private void deleteLocalDevices(final Set<Device> removeDevices) {
        for (Device subDev : removeDevices) {
            //删除服务端关联信息
            AppServices.getInstance().vodManager.unbindDevices(new String[]{subDev.devUuid});
        }
    }

    /**
     * Shared back handling for the back key, the right swipe and the action bar's home button.
     * needCheckWaitSave is true only for home. With a fragment open, it closes or pops the
     * fragment. With the list showing, it finishes or returns from a child device to the parent.
     * Any exception is logged and the screen finishes.
     */
    private void handleBack(boolean needCheckWaitSave) {
        try {
            if (fragmentArea.getVisibility() == View.VISIBLE) {
                // Refreshes before closing, so edits made inside the fragment show in the list
                // that becomes visible.
                refreshView();
                FragmentManager fragmentManager = getSupportFragmentManager();
                int bankStackCount = fragmentManager.getBackStackEntryCount();
                // A fragment whose interceptsBack() returns true keeps back to itself, and this
                // method then does nothing. The home button (needCheckWaitSave true) skips that
                // check.
                if (fragment == null || needCheckWaitSave || !fragment.interceptsBack()) {
                    // Nested pages are popped one at a time. Only the last page triggers the
                    // animated close of the whole fragment area.
                    if (bankStackCount > 1) {
                        fragmentManager.popBackStack();
                    } else {
                        // Clearing the reference means the next back press, now with the list
                        // showing, is not routed to the closed fragment.
                        fragment = null;
                        tableListView.setAnimation(AnimationUtils.loadAnimation(this, getCloseEnter()));
                        tableListView.setVisibility(View.VISIBLE);
                        Animation closeExitAnim = AnimationUtils.loadAnimation(this, getCloseExit());
                        closeExitAnim.setAnimationListener(new AbsFragment.FragmentCloseExitAnimListener(fragmentManager, fragmentArea));
                        fragmentArea.setAnimation(closeExitAnim);
                        actionBar.setTitle(getString(R.string.activity_title_setting_device));
                        setTitleCenter(actionBar, getString(R.string.activity_title_setting_device));
                        // Closing the last page also finishes the activity when it was started
                        // with key_is_from_camera set to true. Otherwise the user stays on the
                        // list.
                        if (!getIntent().getBooleanExtra("key_is_from_camera", false)) {
                            return;
                        }
                        finish();
                    }
                }
            } else {
                // Finishes unless this is a child device, opened from its parent, whose parent is
                // still connected. In that case the screen switches back to
                // deviceManager.getCurrentDevice().
                if (!device.isLeafNode() || !device.getParentDev().isConnected || !fromSubDevice) {
                    finish();
                    return;
                }
                VLog.d(TAG, "device.getParentDev().isConnected:" + device.getParentDev().isConnected);
                device = deviceManager.getCurrentDevice();
                params = device.params;
                refreshTitleAndLayout();
                // Reloads the parent's settings, because params now points at the parent's object
                // and its widgets must be filled again.
                loadDeviceParams();
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            finish();
        }
    }

    /**
     * Turns a parking video spinner position into the parking_mode_switch coding. 1 gives 1 (on),
     * and 0 or any other position gives 2 (off). For example, position 2 gives 2.
     */
    private int toPowerMode(int position) {
        if (position == 0) {
            return 2;
        }
        switch (position) {
            case 1:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Marks the shown device as authorized to the logged-in user. It returns early when
     * getAuthState already reports 1. It records the action with saveLocalOpt (third argument 1),
     * stores a DevUserAuthorityModel with the user's nickname, and switches the button to the
     * authorized look. Nothing happens when there is no current user.
     */
    private void authorizeToCurrentUser() {
        // 执行授权
        VLog.d(TAG, " authDevToCurUser()");
        User user = AppServices.getInstance().accountService.getCurrentUser();
        if (1 == authorityManager.getAuthState(device)) {
            return;
        }
        if (user != null) {
                LocalSaveUserOptBean saveBean = new LocalSaveUserOptBean(user.serverUserId, device.devUuid, 1, false);
                VLog.d(TAG, " authDevToCurUser() saveBean:" + saveBean.toString());
                authorityManager.saveLocalOpt(saveBean);
                ToastUtils.show(R.string.g4_dev_authority_succ);

                //更新
                DevUserAuthorityModel devUserAuthModel = new DevUserAuthorityModel(device.devUuid, user.serverUserId, user.nickName);
                authorityManager.saveDevUserAuth(devUserAuthModel);
                updateAuthorityButton(1);
        }
    }

    /**
     * The association count, front camera and release rows are always shown or hidden together.
     */
    private void setLayoutVisible(boolean visible) {
        if (visible) {
            associationLayout.setVisibility(View.VISIBLE);
            currentFrontCameraLayout.setVisibility(View.VISIBLE);
            releaseAssociationLayout.setVisibility(View.VISIBLE);
        } else {
            associationLayout.setVisibility(View.GONE);
            currentFrontCameraLayout.setVisibility(View.GONE);
            releaseAssociationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation and then releases the association on an AsyncTask. The AsyncTask
     * releases every child first and then the device itself; only the device's own result decides
     * success, and child results are only logged. On success, the children of deviceManager's
     * current device are detached locally, and the same change is broadcast.
     */
    private void releaseAssociation() {
        String dialogMsg = getResources().getString(R.string.setting_double_device_unbind_confirm);
        final InfoDialog dialog = DialogFactory.createMessageDialog(context, dialogMsg);
        dialog.cancelable = true;
        dialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... objects) {
                        boolean rsp = false;
                        boolean rsp1 = false;
                        // Loops over device.children without a null check, so this path needs the
                        // children list to exist.
                        for (Device child : device.children) {
                            rsp = deviceManager.releaseAssociation(child);
                        }
                        rsp1 = deviceManager.releaseAssociation(device);
                        VLog.d(TAG, "rsp:" + rsp + " rsp1:" + rsp1);
                        return rsp1 ? true : false;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        int tipId;
                        if (aBoolean) {
                            Device currentDevice = deviceManager.getCurrentDevice();
                            if (currentDevice != null && currentDevice.hasRelation() && currentDevice.children != null) {
                                // Copies children before looping, so changes made to the live list
                                // while each child is detached cannot upset the iteration. The
                                // list is cleared once all children are handled.
                                ArrayList<Device> oldChildren = new ArrayList<Device>();
                                oldChildren.addAll(currentDevice.children);
                                for (Device subDev : oldChildren) {
                                    // A child that was the front device stops being front. Message
                                    // 265219 goes out with the parent of the current device.
                                    if (subDev == deviceManager.getFrontDevice()) {
                                        deviceManager.setFrontDevice(null);
                                        deviceManager.notifyMessage(265219, currentDevice.getParentDev());
                                    }

                                    // A connected child is marked disconnected and its streams are
                                    // stopped before message 265220 is sent. If the child was its
                                    // own top device, resolveTopDevice recomputes that.
                                    if (subDev.isConnected) {
                                        subDev.isConnected = false;
                                        subDev.stopAllStreams();
                                        //广播通知，清除无线解绑
                                        deviceManager.notifyMessage(265220, currentDevice.getParentDev());
                                        if (subDev.getTopDev() == subDev) {
                                            subDev.resolveTopDevice();
                                        }
                                    }
                                    subDev.setParentDev(null);
                                    deviceManager.deviceDao.update(subDev);
                                }
                                currentDevice.children.clear();
                                // A new Wi-Fi scan plus DEVICE_WIFI_NETWORK_INFO_CHANGE tells
                                // listeners the topology changed. msgArrival in this activity also
                                // receives it and hides the association rows.
                                AppServices.getInstance().phoneManager.statManager.wifiHandler.startScan();
                                deviceManager.notifyMessage(MsgIds.DEVICE_WIFI_NETWORK_INFO_CHANGE, currentDevice);
                            }
                            setLayoutVisible(false);
                            tipId = R.string.setting_release_association_success_tip;
                        } else {
                            tipId = R.string.setting_release_association_failed_tip;
                        }
                        ToastUtils.showShort(tipId);
                    }
                });
                // The dialog closes as soon as the task starts. The result arrives later only as a
                // toast.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets the authorization button's look from the state given by getAuthState. 0 offers
     * authorization, 1 shows it as done in grey, and 2 offers to authorize again and shows the
     * other user's nickname. Any other value leaves the button as it was.
     */
    private void updateAuthorityButton(int status) {
        switch (status) {
            case 0:
                authorityButton.setText(getString(R.string.g4_dev_authority_cur_user));
                authorityButton.setBackgroundResource(R.drawable.comm_white_f9f9f9_rectangle);
                authorityButton.setTextColor(getResources().getColor(R.color.comm_theme_color));
                otherUserAuthorityText.setVisibility(View.GONE);
                break;
            case 1:
                authorityButton.setText(getString(R.string.g4_dev_has_authority_cur_user));
                authorityButton.setBackgroundResource(R.drawable.comm_grey_dddddd_rectangle);
                authorityButton.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
                otherUserAuthorityText.setVisibility(View.GONE);
                break;
            case 2:
                authorityButton.setText(getString(R.string.g4_dev_authority_again));
                authorityButton.setBackgroundResource(R.drawable.comm_white_f9f9f9_rectangle);
                authorityButton.setTextColor(getResources().getColor(R.color.comm_theme_color));
                otherUserAuthorityText.setVisibility(View.VISIBLE);
                String otherUserName = AppServices.getInstance().vodManager.getAuthNickName(device);
                otherUserAuthorityText.setText(getString(R.string.g4_dev_cur_dev_authority_other_user_tip, otherUserName));
                break;
        }
    }

    /**
     * Blocking reconnect to the device's own Wi-Fi, run on the background thread of switchIovBind.
     * It waits 2 s, connects, and waits up to 20 s for the SSID and IP; on failure it waits 3 s,
     * reconnects and waits another 20 s. 0 means connected. -102 or -103 means the Wi-Fi never
     * came back, depending on whether the switch is off or on. -104 means no third-party IP came
     * back.
     */
    private int waitDeviceWifi() {
        VThreadUtil.sleep(2000L);
        String ssid = device.ssid;
        String password = device.wifiPassword;
        WifiHandler wifiHandler =  AppServices.getInstance().phoneManager.statManager.wifiHandler;
        wifiHandler.connectToWifi(ssid, password, 3);
        if (!wifiHandler.waitForWifi(ssid, 20000L , device.ipAddr)) {
            TimeUtils.sleep(3000L);
            wifiHandler.connectToWifi(ssid, password, 3);
        }

        if (!wifiHandler.waitForWifi(ssid, 20000L , device.ipAddr)) {
            device.isConnected = false;
            // The switch already shows the target state, so off means the switch was back to the
            // camera's Wi-Fi and on means it went to the smart box.
            if (!iovBindSwitch.isChecked()) { // 关闭智能盒连接失败
                return -102;
            } else {// 打开智能盒连接失败
                return -103;
            }
        } else {
            // Outside camera mode the third-party Wi-Fi details are requested up to twice,
            // checking IOVWifiUtils.isReceiveIp after each call.
            if (!device.isCameraMode()) {
                IOVWifiUtils.getThirdPartyWifi(device, false);
                if (!IOVWifiUtils.isReceiveIp) {
                    IOVWifiUtils.getThirdPartyWifi(device, false);
                }
                if (!IOVWifiUtils.isReceiveIp) {
                    device.isConnected = false;
                    return -104;
                }
            }
        }
        return 0;
    }

    /**
     * Returns "on" for position 1 and "off" for any other position. Paired with toPowerMode when
     * the parking video choice is saved.
     */
    private String modeToSwitchValue(int position) {
        String value = "off";
        switch (position) {
            case 1:
                value = "on";
                break;
            default:
                value = "off";
        }
        return value;
    }

    /**
     * Progress dialog shown while the SD card formats. It is created again in showFormatWait each
     * time.
     */
    private FormattingDialog waitDialog;
    /**
     * Fires every 400 ms during formatting. Only one exists at a time, because startFormatTimer
     * cancels the previous one.
     */
    private VTimer formatTimer;
    /**
     * Count of timer ticks, shown as the dialog's progress. dismissFormatWait resets it to 0.
     */
    private int formatTick = 0;

    // 格式化超时等待
    private void showFormatWait() {
        // Uses a 60-second timeout. updateStorageState shows it only while
        // storageState.isSDcardFormating is true.
        waitDialog = new FormattingDialog(this, "sdcard_storage_format_wait");
        waitDialog.showWithTimeout(60);
    }

    /**
     * Asks about updating the edog data when the user turns edog on for a device reporting no
     * data. Both buttons first send the switch's current state as edog_switch. Cancel then flips
     * the switch on screen; OK opens MainActivity with clear-top and is_need_check_update set to
     * true.
     */
    private void showEdogUpdateDialog() {
        final InfoDialog edogDialog = new InfoDialog(context, DeviceSettingActivity.this.getResources().getString(R.string.update_edog_dlg_content_text),
                2);
        edogDialog.setCancelText(DeviceSettingActivity.this.getResources().getString(R.string.comm_btn_confirm1));
        edogDialog.setOkText(DeviceSettingActivity.this.getResources().getString(R.string.about_goto_update));
        edogDialog.setCancelCallback(new ResultCallback() {
            @Override
            public Object callBack(Object result) {
                applyParamSetting(5, edogSwitch, null, "edog_switch", (edogSwitch.isChecked()?"on":"off"));
                edogSwitch.setChecked(!edogSwitch.isChecked());
                return null;
            }
        });
        edogDialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyParamSetting(5, edogSwitch, null, "edog_switch", (edogSwitch.isChecked()?"on":"off"));
                edogDialog.dismiss();
                Intent intent = new Intent(DeviceSettingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_need_check_update", true);
                DeviceSettingActivity.this.startActivity(intent);
            }
        });
        edogDialog.show();
    }

    /**
     * Confirms and then deletes the device everywhere. It removes the phone's saved network for
     * the device's bssid (errors only logged), deletes the device's rows, collects the device, any
     * relay partner found by uid and all children into removeDevices, and does the server-side
     * removal on a worker thread. Finally it clears deviceManager's whole device list and
     * finishes.
     */
    private void showDeleteDeviceDialog() {
        final InfoDialog dialog = DialogFactory.createMessageDialog(this, DeviceSettingActivity.this.getString(R.string.setting_con_confirm_delete_device));
        dialog.cancelable = true;
        dialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    if (netMgr != null) {
                        netMgr.removeNetwork(netMgr.getNetworkIdForBssid(device.bssid));
                    }
                } catch (Exception e) {
                    VLog.v(TAG, e.getMessage());
                }
                // A device with thirdDeviceBssid set also has a second row under that bssid, and
                // that row is deleted here too.
                deviceManager.deviceDao.deleteByBssid(device.bssid);
                if (device.thirdDeviceBssid != null) {
                    deviceManager.deviceDao.deleteByBssid(device.thirdDeviceBssid);
                }
                final Set<Device> removeDevices = new HashSet<Device>();
                removeDevices.add(device);

                if (device.hasRelation()) {
                    if (device.isRelayDevice()) {
                        // Relay devices may have a partner whose bssid or uid is this device's
                        // bssid or ssid plus "_ddp_rear". Both lookups delete the row, but only
                        // the partner found by uid joins removeDevices for server removal.
                        Device devicerear = deviceManager.findByBssid(device.bssid + "_ddp_rear");
                        if (devicerear != null) {
                            deviceManager.deviceDao.deleteByBssid(devicerear.bssid);

                        }
                        Device devicerearuuid = deviceManager.findByUid(device.ssid + "_ddp_rear");
                        if (devicerearuuid != null) {
                            deviceManager.deviceDao.deleteByBssid(devicerearuuid.bssid);
                            removeDevices.add(devicerearuuid);
                        }
                    }

                    if(device.children!=null) {
                        for (Device subDev : device.children) {
                            deviceManager.deviceDao.deleteByBssid(subDev.bssid);
                            removeDevices.add(subDev);
                        }
                    }
                }

                AppServices.getInstance().updateManager.forceRefreshUpdateInfo();

                // Captured in a final local because the device field is set to null a few steps
                // later, before the worker thread reads it.
                final Device removedDevice = device;
                VThreadPool.start(new VRunnable("unbind_camera_to_user") {
                    @Override
                    public void vrun() {
                        deleteRemoteDevice(removedDevice, removeDevices);
                        authorityManager.removeDevUserAuthFor(removedDevice);
                        // A device with a p2pUuid is also deleted from vodManager under that id.
                        if (removedDevice != null && !StringUtils.isEmpty(removedDevice.p2pUuid)) {
                            String[] devid2s = new String[]{removedDevice.p2pUuid};
                            authorityManager.deleteDevices(devid2s);
                        }
                    }
                });
                deviceManager.getDevices().clear();
                // Set to null before finish. onDestroy checks for this.
                device = null;
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Resets the tick counter so the next format wait starts its progress from 0.
     */
    private void dismissFormatWait() {
        formatTick = 0;
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Despite its name, picks which capture-video row to show. params.wifiBand holds
     * ifcan_set_eventTime. A value of 1 shows the row that opens DeviceParamFragment mode 5;
     * anything else shows the plain switch row.
     */
    private void refreshStorageWarn() {
        if (device.params.wifiBand == 1) {
            findViewById(R.id.setting_img_fetch_video_layout).setVisibility(View.GONE);
            findViewById(R.id.setting_img_fetch_video_layout_2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.setting_img_fetch_video_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_img_fetch_video_layout_2).setVisibility(View.GONE);
        }
    }

    /**
     * Handler for the setting_delete_layout row. After confirmation it returns to MainActivity
     * with clear-top, removes the device from the device list and its row by bssid, and forces an
     * update-info refresh. Unlike showDeleteDeviceDialog, it does no server-side removal.
     */
    private void showUnbindDialog() {
        final InfoDialog dialog = DialogFactory.createMessageDialog(this, DeviceSettingActivity.this.getString(R.string.setting_con_confirm_delete_device));
        dialog.cancelable = true;
        dialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(DeviceSettingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                DeviceSettingActivity.this.startActivity(intent);
                AppServices.getInstance().deviceManager.getDevices().remove(device);
                AppServices.getInstance().deviceManager.deviceDao.deleteByBssid(device.bssid);
                AppServices.getInstance().updateManager.forceRefreshUpdateInfo();
            }
        });
        dialog.show();
    }

    // 外置OBD控制器切换的提示
    private void showIovBindDialog() {
        String tips;
        // Dismisses an older dialog first, so a fast second click cannot leave two prompts
        // stacked.
        if (iovBindDialog != null && iovBindDialog.isShowing()) {
            iovBindDialog.dismiss();
        }
        String leftBtnText;
        String rightBtnText;
        // The switch already shows the state the user asked for. Unchecked means the prompt is
        // about disconnecting from the smart box; checked means connecting to it.
        if (!iovBindSwitch.isChecked()) { //关闭OBD控制器
            tips = "关闭连接后，记录仪与智能盒WiFi将断开连接，APP可直接连接记录仪WiFi，进行连接，是否关闭？";
            leftBtnText = "暂不关闭";
            rightBtnText = "确认关闭";
        } else { //打开OBD控制器
            tips = "1.开启连接后，APP可通过智能盒WiFi连接记录仪，请确保智能盒WiFi可正常使用；\n" +
                    "2.记录仪本身WiFi将会切断，APP将不能再通过记录仪WiFi直接连接，如果要恢复直接连接，可断开此连接或通过RESET复位记录仪；" +
                    "是否开启？";
            leftBtnText = "暂不开启";
            rightBtnText = "确认开启";
        }
        // OK starts switchIovBind. Cancel flips the switch back, so an abandoned prompt leaves the
        // old state on screen.
        iovBindDialog = new InfoDialog(this, tips, 1, iovBindSwitch.isChecked());
        iovBindDialog.setTitleText("温馨提示");
        iovBindDialog.setOkText(rightBtnText);
        iovBindDialog.setCancelText(leftBtnText);
        iovBindDialog.getInfoText().setTextColor(getResources().getColor(R.color.comm_text_color_black));
        iovBindDialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iovBindDialog.dismiss();
                switchIovBind();
            }
        });
        iovBindDialog.setCancelCallback(new ResultCallback() {
            @Override
            public Object callBack(Object result) {
                // 取消
                iovBindSwitch.setChecked(!iovBindSwitch.isChecked());
                return null;
            }
        });
        iovBindDialog.show();
    }

    /**
     * Blocking search for the smart box's network, run from switchIovBind's background task. It
     * makes up to 7 passes over the scan results, with a new scan and a 3-second sleep after each
     * miss, so it gives up after about 21 s. The first result whose SSID equals ObdConfig.obdSsid
     * stores its BSSID in ObdConfig.obdBssid.
     */
    private boolean findObdBssid() {
        int count = 0;
        do {
            List<WifiHandler.WifiItem> wifiItems = netMgr.wifiHandler.getScanResults();
            VLog.v(TAG, "findObdBssid:" + wifiItems);
            for (WifiHandler.WifiItem item : wifiItems) {
                if (item.ssid.equals(ObdConfig.obdSsid)) {
                    ObdConfig.obdBssid = item.bssid;
                    return true;
                }
            }
            count++;
            netMgr.wifiHandler.startScan();
            VThreadUtil.sleep(3000L);
        } while (count < 7);
        return false;
    }

    /**
     * Turns params.extraInfo into a stall spinner position: "timelapse" gives 0, "normal" 1,
     * "hibernate" 2, and any other string 0. A switch on a String throws NullPointerException when
     * extraInfo is null; loadDeviceParams stores "" rather than null when the key is missing.
     */
    private int parkingStatusIndex() {
        int index = 0;
        switch (params.extraInfo) {
            case "timelapse":
                index = 0;
                break;
            case "normal":
                index = 1;
                break;
            case "hibernate":
                index = 2;
                break;

        }
        return index;
    }

    /**
     * Position 1 only when parking_mode_switch is on (recordMode 1). "off" (2) and "na" (0) both
     * give 0.
     */
    private int parkingVideoIndex() {
        int index = 0;
        switch (params.recordMode) {
            case 1:
                index = 1;
                break;
        }
        return index;
    }

    /**
     * Confirms before formatting the SD card. A second call while the dialog is up is ignored. OK
     * clears formatDialog before starting, so a repeated click does nothing. The format request is
     * only sent when the device is connected.
     */
    private void showFormatDialog() {
        if (formatDialog != null && formatDialog.isShowing()) {
            return;
        }
        formatDialog = DialogFactory.createMessageDialog(DeviceSettingActivity.this,
                getString(R.string.storage_con_dev_sdcard_format_confirm_emmc));
        formatDialog.cancelable = true;
        formatDialog.setTitleText("是否格式化");
        formatDialog.setOkText("格式化");
        formatDialog.setOnOkClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (formatDialog == null) {
                    return;
                }
                formatDialog.dismiss();
                formatDialog = null;
                //执行格式化
                if (device.isConnected) {
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... arg0) {
                            return deviceManager.formatSdcard(device).faultNo;
                        }

                        @Override
                        protected void onPostExecute(Integer faultNo) {
                            if (isFinishing()) {
                                return;
                            }
                            int tipId = 0;
                            if (faultNo != 0) {
                                // faultNo 11 gets its own toast and returns before the generic
                                // failure message. The format state is left unchanged.
                                if(faultNo == 11){
                                    ToastUtils.showText("正在上传文件到云端,请稍后再试！");
                                    return;
                                }
                                tipId = R.string.storage_msg_dev_sdcard_format_fail;
                            } else {
                                // The formatting flag is set locally at once, so
                                // updateStorageState shows the wait dialog and starts the progress
                                // timer without waiting for the next status read.
                                storageState.isSDcardFormating = true;
                                updateStorageState();
                                tipId = R.string.storage_msg_dev_sdcard_format_process;
                            }
                            ToastUtils.show(tipId);
                        }
                    });
                }
            }
        });
        formatDialog.setCancelListener(new InfoDialog.CancelListener() {

            @Override
            public void onCancel() {
                if (formatDialog == null) {
                    return;
                }
                formatDialog.dismiss();
                formatDialog = null;
            }
        });
        formatDialog.cancelable = true;
        formatDialog.show();
    }

    /**
     * Receives the format timer's ticks on the thread that owns the handler. Message 2 is the only
     * message it handles; it moves the wait dialog's progress to formatTick. onDestroy cancels
     * pending messages through cancelAll.
     */
    public WeakOwnerHandler<DeviceSettingActivity> formatHandler = new WeakOwnerHandler<DeviceSettingActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    waitDialog.setProgress(formatTick);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Syncs the device record, asks for the card's storage info (into device.status) and reads
     * every setting key in one request on a background task. The results are written into params,
     * and the storage state and all rows are refreshed on the UI thread. This runs again on connect, on messages 263171 and 263170, and when switching
     * between the main and the associated device.
     */
    private void loadDeviceParams() {
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object params1) {
                // Syncs the record status even for a disconnected device, before the connection
                // check.
                AppServices.getInstance().deviceManager.syncRecordStatus(device);
                Integer des = -1;
                VLog.d(TAG, "device.isConnected:" + device.isConnected + "device:" + device.toString());
                // Returning 0 for a disconnected device makes doPost refresh rather than finish.
                // refreshView then shows only the disconnected rows.
                if (!device.isConnected) {
                    return 0;
                }
                deviceManager.getStorageInfo(device);
                String[] keys = new String[]{
                        "wdr_enable",
                        "gsensor_mode",
                        "cycle_record_space",
                        "speaker_turn",
                        "default_user",
                        "ldc_switch",
                        "anti_fog",
                        "is_need_update",
                        "event_after_time",
                        "event_before_time",
                        "mic_switch",
                        "image_quality",
                        "display_mode",
                        "osd_switch",
                        "osd_speedswitch",
                        "start_sound_switch",
                        "delay_poweroff_time",
                        "edog_switch",
                        "parking_mode_switch",
                        "timelapse_rec_switch",
                        "quick_report",
                        "ifcan_set_eventTime",
                        "video_codec",
                        "iov_bind",
                        "parking_power_mgr",
                        "power_guard_value",
                        "video_codec",
                        "vertical_mirror",
                        "horizontal_mirror",
                        "scam_vertical_mirror",
                        "scam_horizontal_mirror",
                        "parking_status"
                };
                // The whole key set is queried in one request and retried once on failure. Two
                // failures finish the activity in doPost.
                JsonRequest rsp = deviceManager.queryParams(device, keys);
                if (rsp.faultNo != 0) {
                    rsp = deviceManager.queryParams(device, keys);
                }

                if (rsp.faultNo == 0) {
                    // Most toggles go through JsonUtils.turnString2Int with the mapping na=0,
                    // on=1, off=2. Several params fields hold a key unrelated to their name:
                    // reserveSpace holds osd_speedswitch, lcdMode holds quick_report and
                    // sensitivity holds timelapse_rec_switch.
                    JSONObject json_settings = JsonUtils.unpackGeneralRes2Comm(rsp.json);
                    // 音量
                    params.sound = json_settings.optInt("speaker_turn");
                    // 宽动态模式
                    params.wdrSwitch = JsonUtils.turn2Boolean(json_settings, "wdr_enable", "on");
                    // 重力感应设置，缺省为-1
                    params.gSensor = json_settings.optInt("gsensor_mode", -1);
                    //循环录制
                    params.cycleRecordSpace = json_settings.optInt("cycle_record_space");
                    // 防雾
                    params.ldcExtra = json_settings.optInt("anti_fog");
                    //电子防抖(LDC)
                    params.ldcState = (JsonUtils.turnString2Int(json_settings, "ldc_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2}));
                    //OSD
                    params.encodeMode = (JsonUtils.turnString2Int(json_settings, "osd_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2}));

                    //OSD速度开关
                    params.reserveSpace = (JsonUtils.turnString2Int(json_settings, "osd_speedswitch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2}));
                    // storageMode holds start_sound_switch, which the boot sound switch shows.
                    params.storageMode = (JsonUtils.turnString2Int(json_settings, "start_sound_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2}));
                    //edog
                    params.edogStatus = (JsonUtils.turnString2Int(json_settings, "edog_switch", new String[]{"na", "on", "off", "on_no_data", "off_no_data"}, new int[]{0, 1, 2, 3, 4}));
                    //停车监控
                    params.recordMode = (JsonUtils.turnString2Int(json_settings, "parking_mode_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2}));
                    params.lcdMode = (JsonUtils.turnString2Int(json_settings, "quick_report", new String[]{"na", "on", "off"}, new int[]{0, 1, 2}));
                    //Timelapse Reccord
                    params.sensitivity = (JsonUtils.turnString2Int(json_settings, "timelapse_rec_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2}));
                    // A missing parking_status is stored as "" and never null, which
                    // refreshParkingViews and parkingStatusIndex both depend on.
                    params.extraInfo = json_settings.optString("parking_status", "");

                    // A missing default_user reads as a single space. Any difference from the
                    // stored flag updates the device and broadcasts message 262401.
                    String bindPhone = json_settings.optString("default_user", " ");
                    if (!bindPhone.equals(device.bindedPhoneFlag)) {
                        device.bindedPhoneFlag = bindPhone;
                        deviceManager.notifyMessage(262401, device);
                    }
                    // 触发抓拍时间
                    params.eventBefore = json_settings.optInt("event_before_time");
                    params.eventAfter = json_settings.optInt("event_after_time");
                    // MIC
                    params.soundEnabled = JsonUtils.turn2Boolean(json_settings, "mic_switch", "on");
                    // 视频模式
                    params.displayMode = json_settings.optInt("display_mode");
                    // 视频画质
                    params.graphicQC = (JsonUtils.turnString2Int(json_settings, "image_quality", new String[]{"high", "middle", "low"}, new int[]{0, 1, 2}));
                    //H265
                    params.colorMode = (JsonUtils.turnString2Int(json_settings, "video_codec", new String[]{"na", "h265", "h264"}, new int[]{0, 1, 2}));
                    // wifiBand holds ifcan_set_eventTime, which refreshStorageWarn uses to choose
                    // the capture-video row.
                    params.wifiBand = json_settings.optInt("ifcan_set_eventTime");
                    params.colorMode = (JsonUtils.turnString2Int(json_settings, "video_codec", new String[]{"na", "h265", "h264"}, new int[]{0, 1, 2}));

                  // iov_bind is read as a boolean: true only when the value is exactly 1.
                  params.shutterEnabled = json_settings.optInt("iov_bind") == 1;
                    int delayTime = json_settings.optInt("delay_poweroff_time", -1);
                    //翻转
                    params.timeStamp = JsonUtils.turnString2Int(json_settings, "vertical_mirror", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    params.autoRecord = JsonUtils.turnString2Int(json_settings, "horizontal_mirror", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    params.wdrMode = JsonUtils.turnString2Int(json_settings, "scam_vertical_mirror", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    params.watermark = JsonUtils.turnString2Int(json_settings, "scam_horizontal_mirror", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    // Buckets delay_poweroff_time into rotateAngle. A missing key gives -1, up to
                    // 10 gives 0, up to 30 gives 1, up to 60 gives 2, up to 180 gives 3 and up to
                    // 300 gives 4. For example, 45 gives 2. Values above 300 leave rotateAngle
                    // unchanged.
                    if (delayTime < 0) {
                        params.rotateAngle = -1;
                    } else if (delayTime <= 10) {
                        params.rotateAngle = 0;
                    } else if (delayTime <= 30) {
                        params.rotateAngle = 1;
                    } else if (delayTime <= 60) {
                        params.rotateAngle = 2;
                    } else if (delayTime <= 180) {
                        params.rotateAngle = 3;
                    } else if (delayTime <= 300) {
                        params.rotateAngle = 4;
                    }

                    // -1 when the key is missing, which hides the parking power and parking video
                    // rows.
                    params.gSensorMode = json_settings.optInt("parking_power_mgr", -1);
                    // Only overwritten when the key is present. "na" maps to -1 and hides the
                    // power guard row, and an absent key keeps the previous value.
                    if (!StringUtils.isEmpty(json_settings.optString("power_guard_value"))){
                        params.recordIndex = JsonUtils.turnString2Int(json_settings, "power_guard_value", new String[]{"high", "mid", "low", "na"}, new int[]{0, 1, 2, -1});

                    }
                    des = 0;
                } else {
                    des = -1;
                }
                return des;
            }

            @Override
            protected void doPost(Integer des) {
                // The storage state is refreshed whatever the query result, so a format that is in
                // progress keeps its wait dialog.
                updateStorageState();
                if (des == 0) {
                    refreshView();
                } else {
                    DeviceSettingActivity.this.finish();
                }
            }
        };
    }

    /**
     * Sends the video codec choice after the user toggled the H.265 switch. When DeviceSupport
     * refuses the switch, it toasts and restores the switch without a request. For H.265 devices
     * the switch time is recorded before the request. params.colorMode is set to the new value (1
     * h265, 2 h264) before applyParamsAsync type 18 runs.
     */
    private void switchH265() {
        if (!DeviceSupport.isH265SwitchAllowed(device)) {
            ToastUtils.show(R.string.not_switch_frequency);
            h265Switch.setChecked(!h265Switch.isChecked());
            return;
        }
        if (DeviceSupport.isH265Device(device)) {
            long time = System.currentTimeMillis();
            DeviceSupport.setLastSwitchH265Time(time);
        }
        device.params.colorMode = !h265Switch.isChecked() ? 2 : 1;
        DeviceMaps maps = new DeviceMaps();
        maps.stringMap.put("video_codec", (h265Switch.isChecked() ? "h265" : "h264"));
        applyParamsAsync(18, maps);
    }

    /**
     * Sends the parking switch's new state. applyParamsAsync type 14 stores it as 1 or 2, or flips
     * the switch back on failure.
     */
    private void switchParkingMode() {
        DeviceMaps maps = new DeviceMaps();
        maps.stringMap.put("parking_mode_switch", parkingSwitch.isChecked() ? "on" : "off");
        applyParamsAsync(14, maps);
    }

    /**
     * Copies params and device state into every row. It resets fragmentShowing first, so a
     * fragment can be opened again after one closes. For a disconnected device it shows only the
     * disconnected rows and returns before touching any other widget. Some rows are shown or
     * hidden by product type. voiceSeekBar must already be bound by refreshTitleAndLayout.
     */
    private void refreshView() {
        fragmentShowing = false;
        refreshStorageWarn();
        findViewById(R.id.setting_update_layout).setVisibility(View.GONE);
        // *****删除设备按钮********
        if (!device.isConnected) {
            findViewById(R.id.setting_delete_layout).setVisibility(View.GONE);
            findViewById(R.id.device_connect_layout).setVisibility(View.GONE);
            findViewById(R.id.device_disconnect_layout).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.device_connect_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.device_disconnect_layout).setVisibility(View.GONE);
            // The double negation is plain isMainUser(). Main users get the password row, except
            // on one product type. Other users lose the bound-phone row.
            if (!!device.isMainUser()) {
                if (AppConfig.productType == ProductType.Custom_NE) {
                    findViewById(R.id.setting_password_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.setting_password_layout).setVisibility(View.VISIBLE);
                }
                // 设置成默认记录仪
                if (!DeviceFlags.isCustomBrand()) {
                    findViewById(R.id.dev_default_layout).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.binded_phone_content_layout).setVisibility(View.GONE);
            }
            if (AppConfig.productType == ProductType.Custom_cre_app) {
                findViewById(R.id.binded_phone_content_layout).setVisibility(View.VISIBLE);
            }

            if (AppConfig.productType == ProductType.Custom_cre_app || AppConfig.productType == ProductType.Custom_exetetc_app
                    || AppConfig.productType == ProductType.Custom_pelnoren_app) {
                findViewById(R.id.setting_name_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.setting_password_layout).setVisibility(View.VISIBLE);
            }
            if (AppConfig.productType == ProductType.Custom_pelnoren_app) {
                deleteDeviceText.setVisibility(View.GONE);
            }
        }
        VLog.d(TAG, "before set deviceName: device.ssid:" + device.ssid + " device:" + device);
        VLog.d(TAG, "VerConstant.getShowWifiName(device.ssid, device):" + DeviceSupport.stripModelPrefix(device.ssid, device));
        // When IOVWifiUtils.isSsidStartsWithIOV(device) holds, the name comes from thirdSsid
        // instead of ssid. DeviceSupport.stripModelPrefix formats the name in both cases.
        deviceNameText.setText(DeviceSupport.stripModelPrefix(IOVWifiUtils.isSsidStartsWithIOV(device) ? device.thirdSsid : device.ssid, device));
        defaultUserSwitch.setChecked(device.isBoundToThisPhone());

        voiceDescText.setText(params.sound + "%");
        micSwitch.setChecked(params.soundEnabled);
        // Capture video shows as on when either the before time or the after time is above 0.
        imgFetchSwitch.setChecked(params.eventBefore > 0 || params.eventAfter > 0);
        // 视频画质
        String[] gMode = getResources().getStringArray(R.array.graphic_level_hd);
        // Once the device's params are parsed, the quality names come from the top device's
        // resolution tags, in order 1600, 1440, 1296, 1080, 720, 480. Only tags whose second slot
        // is non-empty are kept. Otherwise a fixed array is chosen by model group, with the HD
        // array as fallback.
        if(device.params.parsed) {
            List<String> listtemp = new ArrayList<>();
            if(!StringUtils.isEmpty(device.getTopDev().params.res16Tag[1])) {
                listtemp.add(getString(R.string.video_record_quality_1600));
            } if(!StringUtils.isEmpty(device.getTopDev().params.res14Tag[1])) {
                listtemp.add(getString(R.string.video_record_quality_1440));
            } if(!StringUtils.isEmpty(device.getTopDev().params.res12Tag[1])) {
                listtemp.add(getString(R.string.video_record_quality_1296));
            } if(!StringUtils.isEmpty(device.getTopDev().params.res10Tag[1])) {
                listtemp.add(getString(R.string.video_record_quality_1080));
            } if(!StringUtils.isEmpty(device.getTopDev().params.res7Tag[1])) {
                listtemp.add(getString(R.string.video_record_quality_720));
            } if(!StringUtils.isEmpty(device.getTopDev().params.res4Tag[1])) {
                listtemp.add(getString(R.string.video_record_quality_480));
            }
            gMode =  listtemp.toArray(new String[listtemp.size()]);
        } else if (device.isGroupTwoModel()) {
            gMode = getResources().getStringArray(R.array.graphic_level_2k);
        } else if (device.isGroupOneModel()) {
            gMode = getResources().getStringArray(R.array.graphic_level_1296p);
        } else if (device.isGroupThreeModel()) {
            gMode = getResources().getStringArray(R.array.graphic_level_2kplus);
        }

        // graphicQC indexes the list just built. Values below 0 or past the end fall back to the
        // default. For example, with three entries a stored 4 becomes DEFAULT_GRAPHIC_QC, and the
        // check on the next use still shows "" if even the default is out of range.
        if (params.graphicQC < 0) {
            params.graphicQC = DeviceParams.DEFAULT_GRAPHIC_QC;
        }
        if (params.graphicQC >= gMode.length) {
            params.graphicQC = DeviceParams.DEFAULT_GRAPHIC_QC;
        }
        graphicDescText.setText(params.graphicQC < gMode.length ? gMode[params.graphicQC] : "");
        // 视频模式
        String[] videoModes = getResources().getStringArray(R.array.display_modes);
        // Same clamp for the display mode, but without the final guard, so DEFAULT_DISPLAY_MODE
        // must fit in the display_modes array.
        if (params.displayMode < 0) {
            params.displayMode = DeviceParams.DEFAULT_DISPLAY_MODE;
        }
        if (params.displayMode >= videoModes.length) {
            params.displayMode = DeviceParams.DEFAULT_DISPLAY_MODE;
        }
        videoModeDescText.setText(videoModes[params.displayMode]);
        // 抓拍视频
        String[] fetchVideoModes = getResources().getStringArray(R.array.fetch_video_modes);
        fetchVideoText.setText(fetchVideoModes[ChannelUtils.toModeCode(params)]);
        //edog switch
        if (params.edogStatus > 0) {
            findViewById(R.id.setting_edog_layout).setVisibility(View.VISIBLE);
            edogSwitch.setChecked(params.edogStatus == 1 ? true : false);
        } else {
            findViewById(R.id.setting_edog_layout).setVisibility(View.GONE);
        }
        // 存储空间告警图标
        if (AppServices.getInstance().alarmManager.hasAlarmType(1281)) {
            storageWarnImage.setVisibility(View.VISIBLE);
        } else {
            storageWarnImage.setVisibility(View.INVISIBLE);
        }

        // Association rows appear only on a root, non-leaf, non-relay device that has relations.
        // The front camera row names the front device, or the device itself when no front device
        // is set.
        if (!device.isLeafNode() && device.hasRelation() && !device.isRelayDevice() && device.isRootNode()) {
            setLayoutVisible(true);
            int count = device.children.size();
            associationCountText.setText(String.valueOf(count));
            Device devCurrent = deviceManager.getFrontDevice();
            Device deviceForShow = (devCurrent == null ? device : devCurrent);
            currentFrontCameraText.setText(DeviceSupport.stripModelPrefix(IOVWifiUtils.isSsidStartsWithIOV(deviceForShow) ? deviceForShow.thirdSsid : deviceForShow.ssid, deviceForShow));

        } else {
            setLayoutVisible(false);
        }
        gsensorSpinner.setSelection(params.gSensor);
        videoOsdSwitch.setChecked(params.encodeMode == 1);
        bootSoundSwitch.setChecked(params.storageMode == 1);
        deviceVersionText.setText(device.version);
        autoDownSwitch.setChecked(AppServices.getInstance().configManager.config.autoDownFileOnWifi);
        voiceSeekBar.setVoice(params.sound);
        h265Switch.setChecked(params.colorMode == 1 ? true : false);
        // Called after the switches above, so the mirror and parking rows end with the params
        // values.
        refreshParkingViews();
        String sdCap = FileUtils.showFileSize(device.status.storeAllSize);
        sdContentText.setText("总容量：" + sdCap);
    }

    /**
     * A launch with key_setting_h265 set to true skips the list and opens the advanced page for
     * the device directly.
     */
    private void openH265IfRequested() {
        if (getIntent().getBooleanExtra("key_setting_h265", false)) {
            fragment = new DeviceAdvancedFragment();
            fragment.onEvent(device);
            showFragment(fragment);
        }
    }

    /**
     * Any previous timer is cancelled first, so only one ticker runs. Ticks start at once and
     * repeat every 400 ms; each raises formatTick on the timer thread and posts message 2 to
     * formatHandler. After 2 s formatTick is about 5.
     */
    private void startFormatTimer() {
        cancelFormatTimer();
        formatTimer = new VTimer("format_storage_timer");
        formatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                formatTick++;
                Message msg = Message.obtain();
                msg.what = 2;
                formatHandler.sendMessage(msg);
            }
        }, 0, 400);
    }

    /**
     * purge then cancel stops further ticks. Nulling the field lets the next start build a new
     * timer.
     */
    private void cancelFormatTimer() {
        if (formatTimer != null) {
            formatTimer.purge();
            formatTimer.cancel();
            formatTimer = null;
        }
    }

    /**
     * Moves the camera link to or from the smart box after the user confirms. Turning on needs
     * ObdConfig's SSID and password, finds the box's BSSID and sends DEV_GET_BANMASYNC. Turning
     * off sends DEV_GET_BANMAUNBIND and resets the camera IP. Both paths then wait for Wi-Fi
     * through waitDeviceWifi. The result code chooses between a success tip, or an error dialog
     * plus restoring the switch.
     */
    private void switchIovBind() {
        if (obdDialog == null) {
            obdDialog = new ProgressDialog2(this);
        }
        if (obdDialog != null && obdDialog.isShowing()) {
            obdDialog.dismiss();
        }
        // Checked means the user asked to connect. Action event 32 goes out for that direction,
        // and 64 for disconnecting.
        if (iovBindSwitch.isChecked()) {
            RemotePlayCall.getInstance().actionEventCallBack(32, null);
            VLog.v(TAG, "obd:" + ObdConfig.obdSsid + " " + ObdConfig.obdPassword);
            // Missing box credentials end the attempt before any request. The progress dialog
            // shows the reason, hides itself after a delay, and the switch goes back to off.
            if (StringUtils.isEmpty(ObdConfig.obdSsid)) {
                obdDialog.setTip(R.string.obd_set_info_empty);
                obdDialog.setCloseVisible(false);
                obdDialog.showDialog();
                obdDialog.dismissDelayed();
                iovBindSwitch.setChecked(false);
                return;
            } else if (StringUtils.isEmpty(ObdConfig.obdPassword)) {
                obdDialog.setProgressText("OBD 密码缺失");
                obdDialog.setCloseVisible(false);
                obdDialog.showDialog();
                obdDialog.dismissDelayed();
                iovBindSwitch.setChecked(false);
                return;
            }
        } else {
            RemotePlayCall.getInstance().actionEventCallBack(64, null);
        }
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... arg0) {
                if (!iovBindSwitch.isChecked()) { // 关闭obd时
                    // Handshaking is turned off and ignoreDisconnect is set before the command.
                    // onDeviceDisconnected then does not finish the screen while the Wi-Fi
                    // changes.
                    ShakeHandsService.setEnabled(false);
                    device.isIovSwitching = true;
                    deviceManager.ignoreDisconnect = true;
                    if (RemoteCommandExecutor.executeCommand(device, CameraCommand.DEV_GET_BANMAUNBIND, null)
                            .faultNo != 0) {
                        return -101;
                    }
                    if (!device.isCameraMode()) {
                        IOVWifiUtils.swap(device);
                    }
                    // After unbinding, the device is reached again at the fixed camera IP, and the
                    // third-party SSID and BSSID are cleared.
                    device.ipAddr = Constants.CAMERA_IP;
                    device.thirdSsid = null;
                    device.thirdDeviceBssid = null;
                    AppConfig.iovBound = false;
                } else {
                    // A box that never shows up in scans returns -105 without sending anything to
                    // the camera.
                    if (!findObdBssid()) {
                        return -105;
                    }
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ssid", ObdConfig.obdSsid);
                        jsonObject.put("password", ObdConfig.obdPassword);
                        jsonObject.put("verification", "1234");
                    } catch (JSONException e) {
                        VLog.e(TAG, e.toString());
                    }
                    ShakeHandsService.setEnabled(false);
                    device.isIovSwitching = true;
                    deviceManager.ignoreDisconnect = true;
                    if (RemoteCommandExecutor.executeCommand(device, CameraCommand.DEV_GET_BANMASYNC, jsonObject)
                            .faultNo != 0) {
                        return -101;
                    }
                    // The box's password is kept in device.thirdName, and the SSID and BSSID in
                    // the third-party fields. They are persisted on success.
                    device.thirdSsid = ObdConfig.obdSsid;
                    device.thirdName = ObdConfig.obdPassword;
                    device.thirdDeviceBssid = ObdConfig.obdBssid;
                    IOVWifiUtils.swap(device);
                }
                return waitDeviceWifi();
            }

            @Override
            protected void onPostExecute(final Integer faultNo) {
                super.onPostExecute(faultNo);
                VLog.v(TAG, "switchSettingIOVBind : " + faultNo + " ssid=" + device.ssid + " thirdDeviceSsid:" + device.thirdSsid);
                device.isIovSwitching = false;
                // On success the device is saved and message 262657 is sent. Prefs records
                // connect_mode_tagint as 0 in camera mode or 1 otherwise, and the switch is set to
                // match the real mode.
                if (faultNo == 0) {
                    ShakeHandsService.setEnabled(true);
                    AppServices.getInstance().deviceManager.deviceDao.update(device);
                    AppServices.getInstance().deviceManager.notifyMessage(262657, device);
                    if (device.isCameraMode()) {   //关闭obd时
                        Prefs.putInt("connect_mode_tagint", 0);
                        iovBindSwitch.setChecked(false);
                        obdDialog.setCloseVisible(true);
                        obdDialog.setTip(R.string.obd_disconnected);
                    } else {
                        Prefs.putInt("connect_mode_tagint", 1);
                        iovBindSwitch.setChecked(true);
                        obdDialog.setCloseVisible(true);
                        obdDialog.setTip(R.string.obd_connected);
                    }
                    obdDialog.dismissDelayed();
                    // ignoreDisconnect is only cleared here on success. After a failure it stays
                    // set until the error dialog's OK or onDestroy.
                    deviceManager.ignoreDisconnect = false;
                } else {
                    obdDialog.dismiss();
                    String errorMsg = "";
                    if (faultNo == -101) {
                        errorMsg = "切换失败，请确保APP是否连接上记录仪";
                    } else if (faultNo == -102) {
                        errorMsg = "连接记录仪WiFi失败，请返回到记录仪首页删除该记录仪，并重新添加设备";
                    } else if (faultNo == -103 || faultNo == -104) {
                        errorMsg = "连接智能盒WiFi失败，请返回到记录仪首页删除该记录仪，并重新添加设备";
                    } else if (faultNo == -105) {
                        errorMsg = "搜索不到智能盒WiFi，请重试";
                    } else {
                        errorMsg = "";
                    }
                    // The switch goes back to the state it had before the attempt.
                    iovBindSwitch.setChecked(!iovBindSwitch.isChecked());
                    final InfoDialog dialog = new InfoDialog(DeviceSettingActivity.this, errorMsg,
                            1);
                    dialog.cancelable = true;
                    dialog.setOkText(getString(R.string.comm_btn_confirm1));
                    dialog.setCancelVisible(false);
                    dialog.setOnOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShakeHandsService.setEnabled(true);
                            deviceManager.ignoreDisconnect = false;
                            dialog.dismiss();
                            // For the Wi-Fi failures (-102, -103, -104) the device is also
                            // disconnected once the user confirms.
                            if (faultNo == -102 || faultNo == -103 || faultNo == -104) {
                                deviceManager.disconnectDevice(device);
                            }
                        }
                    });
                    dialog.show();
                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs before the background work starts, so the progress dialog is already up
                // while commands are sent.
                if (!iovBindSwitch.isChecked()) {
                    obdDialog.setTip(R.string.obd_disconnecting);
                } else {
                    obdDialog.setTip(R.string.obd_connecting);
                }
                obdDialog.setCloseVisible(false);
                obdDialog.showDialog();
            }
        });

    }

    @Override
    public void backAction() {
        handleBack(false);
    }

    /**
     * Switches the screen to the first associated child. The caller makes sure children is not
     * empty and that the child is connected. Setting fromSubDevice lets back return to the parent.
     */
    private void openAssociatedDevice() {
        Device disDevice = device.children.get(0);
        device = disDevice;
        params = device.params;
        fromSubDevice = true;
        refreshTitleAndLayout();
        loadDeviceParams();
    }

    /**
     * Syncs the wait dialog and progress timer with storageState. While formatting with the dialog
     * already showing, it returns so progress is not restarted. Otherwise the old dialog is
     * dismissed, the tick counter reset, and the dialog and timer started only if still
     * formatting; else the timer is stopped.
     */
    private void updateStorageState() {
        if (storageState.isSDcardFormating) {//如果在格式化中 则不需要每次都执行
            if (waitDialog != null && waitDialog.isShowing()) {
                return;
            }
        }
        dismissFormatWait();
        if (storageState.isSDcardFormating) {
            showFormatWait();
            startFormatTimer();
        } else {
            cancelFormatTimer();
        }
    }

    /**
     * Returns the device shown now, which may be an associated child rather than the one from the
     * intent.
     */
    @Override
    public Device getCurrentDevice() {
        return device;
    }

    /**
     * device here is the parameter, not the field. Disconnects reported during an IOV switch are
     * ignored, and any other disconnect toasts the address and finishes the screen.
     */
    @Override
    public void onDeviceDisconnected(final Device device) {
        super.onDeviceDisconnected(device);
        // 切换智能盒时的断开通知不处理
        if (deviceManager.ignoreDisconnect) {
            return;
        }
        // For a child device, hiding the association rows is posted to the global UI handler. That
        // work may run after finish has been called.
        if (device.isLeafNode()) {
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    setLayoutVisible(false);
                }
            });
        }

        ToastUtils.showText(MessageFormat.format(
                getString(R.string.device_msg_disconncet),
                device.getConnectAddress()));
        finish();
    }

    /**
     * Shows a sub-page over the list. Calls with null, or while fragmentShowing is set, are
     * ignored. Each page is added to the back stack so handleBack can pop nested pages.
     * commitAllowingStateLoss lets the commit go through after the activity's state was saved. The
     * open animation only runs when the area was not visible yet.
     */
    public void showFragment(AbsFragment fragment) {
        if (fragment == null) {
            return;
        }
        if (fragmentShowing) {
            return;
        }
        fragmentShowing = true;
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.fragment_area_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        if (fragmentArea.getVisibility() != View.VISIBLE) {
            fragmentArea.setAnimation(AnimationUtils.loadAnimation(this,
                    getOpenEnter()));
            fragmentArea.setVisibility(View.VISIBLE);
            tableListView.setAnimation(AnimationUtils.loadAnimation(this, getOpenExit()));
            tableListView.setVisibility(View.GONE);
        }
    }

    /**
     * Only reacts to the device shown now. It reloads the title and params through the global UI
     * handler.
     */
    @Override
    public void onStop2(Device passiveDevice) {
        if (!passiveDevice.equals(device)) {
            return;
        }
        super.onStop2(device);
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                refreshTitleAndLayout();
                loadDeviceParams();
            }
        });
    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * Opens only for a device found by the extra_uuid and extra_bssid extras that is connected.
     * Otherwise the activity finishes without binding any view. Spinner adapters and first
     * selections are set here before initListener attaches the listeners, so these selections do
     * not send saves.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        setContentView(R.layout.setting_activity_camera_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        findViewById(R.id.root);
        setGestureEnable(true);
        deviceManager = AppServices.getInstance().deviceManager;
        authorityManager = AppServices.getInstance().vodManager;
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        device = deviceManager.findByGroupAndId(uuid, bssid);
        VLog.v(TAG, "uuid:" + uuid + ",bssid" + bssid + ",device:" + device);
        if (device != null && device.isConnected) {
            params = device.params;
            storageState = device.status;
            actionBar = getSupportActionBar();
            fragmentArea = (ViewGroup) findViewById(R.id.fragment_area_layout);
            tableListView = findViewById(R.id.table_list_scorll);
            deviceNameText = (TextView) findViewById(R.id.device_name_text);
            defaultUserSwitch = (Switch) findViewById(R.id.setting_default_switch);
            voiceDescText = (TextView) findViewById(R.id.voice_desc_text);
            autoRecSwitch = (Switch) findViewById(R.id.setting_auto_rec_switch);
            edogSwitch = (Switch) findViewById(R.id.setting_edog_switch);
            iovBindSwitch = (Switch) findViewById(R.id.switch_setting_iov_bind);
            findViewById(R.id.rec_size_des_text);
            graphicDescText = (TextView) findViewById(R.id.graphic_des_text);
            videoModeDescText = (TextView) findViewById(R.id.video_mode_des_text);
            micSwitch = (Switch) findViewById(R.id.setting_mic_switch);
            bootSoundSwitch = (Switch) findViewById(R.id.boot_sound_switch);
            videoOsdSwitch = (Switch) findViewById(R.id.video_osd_switch);
            imgFetchSwitch = (Switch) findViewById(R.id.setting_img_fetch_video_switch);
            fetchVideoText = (TextView) findViewById(R.id.fetch_video_text);
            storageWarnImage = (ImageView) findViewById(R.id.storage_warn_img);
            associationLayout = (RelativeLayout) findViewById(R.id.setting_Association_carmera_layout);
            associationCountText = (TextView) findViewById(R.id.Association_carmera);
            currentFrontCameraLayout = (RelativeLayout) findViewById(R.id.setting_current_front_carmera_layout);
            currentFrontCameraText = (TextView) findViewById(R.id.current_front_carmera);
            releaseAssociationLayout = (RelativeLayout) findViewById(R.id.setting_release_association_layout);
            flowStatisticsLayout = (RelativeLayout) findViewById(R.id.setting_flow_statistics_layout);
            findViewById(R.id.spare_flow);
            authorityLayout = (RelativeLayout) findViewById(R.id.g4_dev_authority_layout);
            authorityButton = (Button) findViewById(R.id.authority_status_btn);
            otherUserAuthorityText = (TextView) findViewById(R.id.other_user_authority);
            autoDownSwitch = (Switch) findViewById(R.id.autodown_onwifi_switch);
            deleteDeviceText = (TextView) findViewById(R.id.tv_setting_btn_device_delete);
            deviceVersionText = (TextView) findViewById(R.id.tv_device_version);
            sdContentText = (TextView) findViewById(R.id.sd_content);
            String[] gsensorModes = getResources().getStringArray(R.array.gravity_sensor_mode);
            ArrayAdapter<String> gsensorAdapter = new ArrayAdapter<>(this, R.layout.comm_spinner_simple_item, gsensorModes);
            gsensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            findViewById(R.id.setting_gsensor_layout);
            gsensorSpinner = (Spinner) findViewById(R.id.gsensor_spinner_model);
            gsensorSpinner.setAdapter(gsensorAdapter);
            parkingLayout = findViewById(R.id.setting_parking_layout);
            parkingSwitch = (Switch) findViewById(R.id.parking_switch);
            String[] powerGuardModes = getResources().getStringArray(R.array.power_guard_mode);
            ArrayAdapter<String> powerGuardAdapter = new ArrayAdapter<>(this, R.layout.comm_spinner_simple_item, powerGuardModes);
            powerGuardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            powerGuardLayout = findViewById(R.id.setting_power_guard);
            powerGuardSpinner = (Spinner) findViewById(R.id.power_guard_spinner_model);
            powerGuardSpinner.setAdapter(powerGuardAdapter);
            String[] parkingVideoModes = getResources().getStringArray(R.array.parking_video_mode);
            ArrayAdapter<String> parkingVideoAdapter = new ArrayAdapter<>(this, R.layout.comm_spinner_simple_item, parkingVideoModes);
            parkingVideoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            parkingVideoLayout = findViewById(R.id.setting_parking_video_layout);
            parkingVideoSpinner = (Spinner) findViewById(R.id.parking_video_spinner_model);
            parkingVideoSpinner.setAdapter(parkingVideoAdapter);
            parkingVideoSpinner.setSelection(parkingVideoIndex());
            String[] parkingPowerModes = getResources().getStringArray(R.array.parking_power_mode);
            ArrayAdapter<String> parkingPowerAdapter = new ArrayAdapter<>(this, R.layout.comm_spinner_simple_item, parkingPowerModes);
            parkingPowerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            parkingPowerLayout = (LinearLayout) findViewById(R.id.setting_parking_power_layout);
            parkingPowerSpinner = (Spinner) findViewById(R.id.parking_power_spinner_model);
            parkingPowerSpinner.setAdapter(parkingPowerAdapter);
            // The first selection uses the raw parking power mode. refreshParkingViews may later
            // replace this adapter and clamp the value.
            parkingPowerSpinner.setSelection(params.gSensorMode);
            upDeviceVersionView = findViewById(R.id.up_device_version);
            captureDescText = (TextView) findViewById(R.id.tv_capture_picture_desc);
            h265Layout = findViewById(R.id.h265_layout);
            h265Switch = (Switch) findViewById(R.id.h265_switch);
            verticalMirrorLayout = findViewById(R.id.setting_vertical_mirror_layout1);
            verticalMirrorSwitch = (Switch) findViewById(R.id.vertical_mirror_switch1);
            horizontalMirrorLayout = findViewById(R.id.setting_horizontal_mirror_layout1);
            horizontalMirrorSwitch = (Switch) findViewById(R.id.horizontal_mirror_switch1);
            realVerticalMirrorLayout = findViewById(R.id.setting_real_vertical_mirror_layout1);
            realVerticalMirrorSwitch = (Switch) findViewById(R.id.real_vertical_mirror_switch1);
            realHorizontalMirrorLayout = findViewById(R.id.setting_real_horizontal_mirror_layout1);
            realHorizontalMirrorSwitch = (Switch) findViewById(R.id.real_horizontal_mirror_switch1);
            parkingPowerDesc = (TextView) findViewById(R.id.tv_parking_power_mode_desc);
            String[] parkingAccModes = getResources().getStringArray(R.array.parking_video_mode_acc);
            ArrayAdapter<String> parkingAccAdapter = new ArrayAdapter<>(this, R.layout.comm_spinner_simple_item, parkingAccModes);
            parkingAccAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            carStallLayout = (ViewGroup) findViewById(R.id.car_stall_layout);
            findViewById(R.id.tv_car_stall);
            carStallSpinner = (Spinner) findViewById(R.id.car_stall_spinner_model);
            // The stall and static parking spinners share one adapter with the
            // parking_video_mode_acc choices, so positions line up with parkingStatusIndex.
            carStallSpinner.setAdapter(parkingAccAdapter);
            new ArrayAdapter<>(this, R.layout.comm_spinner_simple_item, parkingAccModes)
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            carStaticParkingLayout = (ViewGroup) findViewById(R.id.car_static_parking_layout);
            findViewById(R.id.tv_car_static_parking);
            carStaticParkingSpinner = (Spinner) findViewById(R.id.spinner_car_static_parking_model);
            carStaticParkingSpinner.setAdapter(parkingAccAdapter);
            // Registers for network changes, messages 1114115, 263171 and 263170, and playback
            // events. onDestroy removes both listener roles.
            deviceManager.registerListener(MsgIds.DEVICE_WIFI_NETWORK_INFO_CHANGE, this);
            deviceManager.registerListener(1114115, this);
            deviceManager.registerListener(263171, this);
            deviceManager.registerListener(263170, this);
            deviceManager.addListener((PlaybackListener) this);
            getResources().getStringArray(R.array.parking_video_mode_acc);
            // refreshTitleAndLayout binds voiceSeekBar, which refreshView needs. It therefore has
            // to run before any refresh.
            refreshTitleAndLayout();
            initListener();
            loadDeviceParams();
            openH265IfRequested();
            // The IOV switch starts from the app-wide AppConfig.iovBound flag, which switchIovBind
            // clears when unbinding.
            if (AppConfig.iovBound) {
                iovBindSwitch.setChecked(true);
            } else {
                iovBindSwitch.setChecked(false);
            }
            return;
        }
        finish();
    }

    /**
     * Clears the switching and ignoreDisconnect flags, so closing during an IOV switch does not
     * leave disconnects ignored app-wide. It also stops the format timer and drops pending
     * progress messages.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (device != null) {
            device.isIovSwitching = false;
        }
        deviceManager.removeListener((MsgListener) this);
        deviceManager.removeListener((PlaybackListener) this);
        deviceManager.ignoreDisconnect = false;
        cancelFormatTimer();
        formatHandler.cancelAll();
    }

    /**
     * A right swipe acts like the back key, with the fragment's interceptsBack respected. Left
     * swipes are not consumed.
     */
    @Override
    public boolean onHorizentalSlide(boolean isRight, int distance) {
        VLog.d(TAG, "onHorizentalSlide");
        if (isRight) {
            handleBack(false);
            return true;
        }
        return false;
    }

    /**
     * The home button passes true, which closes the current page even when the fragment would
     * intercept back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        handleBack(true);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refreshes only a connected device. Exceptions are logged, so a failed refresh cannot crash
     * the resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (device != null && device.isConnected) {
            try {
                refreshView();
            } catch (Exception e) {
                VLog.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds one click dispatcher and the spinner listeners. Switch clicks arrive after the switch
     * has toggled, so isChecked() gives the requested state. Branches that open a page store it in
     * this.fragment and leave showFragment to the end.
     */
    protected void initListener() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbsFragment fragment = null;
                if (v.getId() == R.id.setting_name_layout) {
                    fragment = new UsernameFragment();
                    ((UsernameFragment) fragment).setDeviceAndSettingType(device, "setting_username");
                    DeviceSettingActivity.this.fragment = fragment;
                } else if (v.getId() == R.id.setting_password_layout) {
                    fragment = new UsernameFragment();
                    ((UsernameFragment) fragment).setDeviceAndSettingType(device, "setting_password");
                    DeviceSettingActivity.this.fragment = fragment;
                } else if (v.getId() == R.id.setting_default_switch) {
                    // Checked binds the device to this phone's id, and unchecked sends the literal
                    // "null".
                    String defaultValue = defaultUserSwitch.isChecked() ? phoneMgr.getDeviceId() : "null";
                    applyParamSetting(1, defaultUserSwitch, null, "default_user", defaultValue);
                } else if (v.getId() == R.id.setting_voice_layout) {
                    fragment = new DeviceParamFragment();
                    ((DeviceParamFragment) fragment).setCameraAndMode(device, 0);
                    DeviceSettingActivity.this.fragment = fragment;
                } else if (v.getId() == R.id.setting_mic_switch) {
                    DeviceMaps maps = new DeviceMaps();
                    // The mic value is computed from the stored params.soundEnabled, inverted, not
                    // from the switch.
                    maps.stringMap.put("mic_switch", !params.soundEnabled ? "on" : "off");
                    applyParamSetting(3, micSwitch, maps, null, null);
                } else if (v.getId() == R.id.boot_sound_switch) {
                    DeviceMaps maps = new DeviceMaps();
                    maps.stringMap.put("start_sound_switch", bootSoundSwitch.isChecked() ? "on" : "off");
                    applyParamSetting(6, bootSoundSwitch, maps, null, null);
                } else if (v.getId() == R.id.video_osd_switch) {
                    DeviceMaps maps = new DeviceMaps();
                    maps.stringMap.put("osd_switch", videoOsdSwitch.isChecked() ? "on" : "off");
                    applyParamSetting(7, videoOsdSwitch, maps, null, null);
                } else if (v.getId() == R.id.setting_img_fetch_video_switch) {
                    DeviceMaps maps = new DeviceMaps();
                    // Toggles from params, not the switch. With both times at 0 it enables capture
                    // with the model's seconds (for example 5 and 5); any non-zero pair is cleared
                    // to 0 and 0.
                    if (params.eventBefore == 0 && params.eventAfter == 0) {
                        maps.intMap.put("event_before_time", preEventSeconds);
                        maps.intMap.put("event_after_time", postEventSeconds);
                    } else {
                        maps.intMap.put("event_before_time", 0);
                        maps.intMap.put("event_after_time", 0);
                    }
                    applyParamSetting(4, imgFetchSwitch, maps, null, null);
                } else if (v.getId() == R.id.setting_router_layout) {
                    //连接网络
                    dialog.ResultCallback resultCallback = new dialog.ResultCallback() {
                        @Override
                        public boolean onResult(Object obj, boolean flag) {
                            return true;
                        }
                    };
                    NetworkUtils.connectDevice(DeviceSettingActivity.this, device, resultCallback, true);
                } else if (v.getId() == R.id.setting_awss3_layout) {
                    return;
                } else if (v.getId() == R.id.setting_auto_rec_switch) {
                    // Uses type 2 with "1" or "0". For devType 0 this goes out as a one-entry map;
                    // for other device types it goes through setAutoRecord.
                    applyParamSetting(2, autoRecSwitch, null, "", autoRecSwitch.isChecked() ? "1" : "0");
                } else if (v.getId() == R.id.setting_edog_switch) {
                    refreshEdogSwitch(edogSwitch);
                } else if (v.getId() == R.id.switch_setting_iov_bind) {
                    VLog.v(TAG, "doIovBind:" + JacAlarmManager.enabled);
                    // When JacAlarmManager.enabled is false, turning the link on is refused: the
                    // switch is reset and a toast shows, using obdUnavailableText when it is set.
                    // Turning it off always reaches the confirmation dialog.
                    if (!JacAlarmManager.enabled && iovBindSwitch.isChecked()) {
                        iovBindSwitch.setChecked(false);
                        String toast = "暂不允许设置";
                        if (!TextUtils.isEmpty(JacAlarmManager.obdUnavailableText)) {
                            toast = JacAlarmManager.obdUnavailableText;
                        }
                        ToastUtils.showText(toast);

                    } else {
                        showIovBindDialog();
                    }
                } else if (v.getId() == R.id.setting_record_size_layout) {
                    fragment = new DeviceParamFragment();
                    ((DeviceParamFragment) fragment).setCameraAndMode(device, 1);
                    DeviceSettingActivity.this.fragment = fragment;
                } else if (v.getId() == R.id.setting_advanced_layout) {
                    fragment = new DeviceAdvancedFragment();
                    fragment.onEvent(device);
                    DeviceSettingActivity.this.fragment = fragment;
                } else if (v.getId() == R.id.setting_storage_layout) {
                    // Formatting is not offered again while a format is already running.
                    if (!storageState.isSDcardFormating) {
                        showFormatDialog();
                    }else {
                        ToastUtils.show(R.string.storage_msg_dev_sdcard_format_process);
                    }
                } else if (v.getId() == R.id.setting_info_layout) {
                    Intent infoIntent = new Intent(context, DeviceInfoActivity.class);
                    infoIntent.putExtra("extra_uuid", device.devUuid);
                    infoIntent.putExtra("extra_bssid", device.bssid);
                    startActivity(infoIntent);
                } else if (v.getId() == R.id.setting_delete_layout) {
                    // 解绑/删除设备
                    showUnbindDialog();
                } else if (v.getId() == R.id.setting_update_layout) {
                    return;
                } else if (v.getId() == R.id.setting_video_mode_layout) {
                    fragment = new DeviceParamFragment();
                    ((DeviceParamFragment) fragment).setCameraAndMode(device, 3);
                    DeviceSettingActivity.this.fragment = fragment;
                } else if (v.getId() == R.id.setting_graphic_layout) { // 画质
                    fragment = new DeviceParamFragment();
                    ((DeviceParamFragment) fragment).setCameraAndMode(device, 4);
                    DeviceSettingActivity.this.fragment = fragment;
                } else if (v.getId() == R.id.setting_Association_carmera_layout) {
                    // Opening the child's settings needs at least one child, and a first child
                    // that is connected.
                    if (device.children.size() <= 0) {
                        return;
                    }
                    if (device.children.get(0) != null && !device.children.get(0).isConnected) {
                        ToastUtils.showShort(R.string.setting_double_sub_device_not_connect);
                        return;
                    }
                    openAssociatedDevice();
                } else if (v.getId() == R.id.setting_current_front_carmera_layout) {
                    return;
                } else if (v.getId() == R.id.setting_release_association_layout) {
                    releaseAssociation();
                } else if (v.getId() == R.id.setting_flow_statistics_layout) {
                    return;
                } else if (v.getId() == R.id.authority_status_btn) {
                    authorizeToCurrentUser();
                }else if(v.getId() == R.id.setting_img_fetch_video_layout_2) {
                    fragment = new DeviceParamFragment();
                    ((DeviceParamFragment) fragment).setCameraAndMode(device, 5);
                    DeviceSettingActivity.this.fragment = fragment;
                } else if (v.getId() == R.id.parking_switch) {
                    // Turning parking on needs confirmation, and cancel flips the switch back.
                    // Turning it off is sent at once.
                    if (parkingSwitch.isChecked()) {
                        final InfoDialog dialog = DialogFactory.createMessageDialog(DeviceSettingActivity.this,
                                DeviceSettingActivity.this.getString(R.string.setting_lable_camera_parking_mode_tip));
                        dialog.setOnOkClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                switchParkingMode();
                                dialog.dismiss();
                            }
                        });
                        dialog.setCancelCallback(new ResultCallback() {
                            @Override
                            public Object callBack(Object result) {
                                //取消
                                parkingSwitch.setChecked(!parkingSwitch.isChecked());
                                return null;
                            }
                        });
                        dialog.cancelable = true;
                        dialog.show();
                    } else {
                        switchParkingMode();
                    }
                } else if (v.getId() == R.id.up_device_version) {
                    // Broadcasts message 327683 and closes the settings screen.
                    AppServices.getInstance().deviceManager.notifyMessage(327683, null);
                    finish();
                } else if (v.getId() == R.id.h265_switch) {

                    switchH265();

                }else if (v.getId() == R.id.vertical_mirror_switch1) {

                    DeviceMaps maps = new DeviceMaps();
                    maps.stringMap.put("vertical_mirror", verticalMirrorSwitch.isChecked() ? "on" : "off");
                    applyParamsAsync(10, maps);

                }else if (v.getId() == R.id.horizontal_mirror_switch1) {

                    DeviceMaps maps = new DeviceMaps();
                    maps.stringMap.put("horizontal_mirror", horizontalMirrorSwitch.isChecked() ? "on" : "off");
                    applyParamsAsync(11, maps);

                }
                else if (v.getId() == R.id.real_vertical_mirror_switch1) {

                    DeviceMaps maps = new DeviceMaps();
                    maps.stringMap.put("scam_vertical_mirror", realVerticalMirrorSwitch.isChecked() ? "on" : "off");
                    applyParamsAsync(19, maps);

                }else if (v.getId() == R.id.real_horizontal_mirror_switch1) {

                    DeviceMaps maps = new DeviceMaps();
                    maps.stringMap.put("scam_horizontal_mirror", realHorizontalMirrorSwitch.isChecked() ? "on" : "off");
                    applyParamsAsync(20, maps);

                }
                // Only branches that built a page reach showFragment. The other branches have
                // already acted or returned.
                if (fragment != null) {
                    showFragment(fragment);
                }
            }
        };

        findViewById(R.id.setting_name_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_password_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_default_switch).setOnClickListener(clickListener);
        findViewById(R.id.setting_voice_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_router_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_awss3_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_auto_rec_switch).setOnClickListener(clickListener);
        findViewById(R.id.setting_record_size_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_advanced_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_storage_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_info_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_update_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_mic_switch).setOnClickListener(clickListener);
        findViewById(R.id.boot_sound_switch).setOnClickListener(clickListener);
        findViewById(R.id.video_osd_switch).setOnClickListener(clickListener);
        findViewById(R.id.setting_img_fetch_video_switch).setOnClickListener(clickListener);
        findViewById(R.id.setting_img_fetch_video_layout_2).setOnClickListener(clickListener);
        findViewById(R.id.setting_graphic_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_video_mode_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_edog_switch).setOnClickListener(clickListener);
        findViewById(R.id.setting_flow_statistics_layout).setOnClickListener(clickListener);
        findViewById(R.id.up_device_version).setOnClickListener(clickListener);

        associationLayout.setOnClickListener(clickListener);
        currentFrontCameraLayout.setOnClickListener(clickListener);
        releaseAssociationLayout.setOnClickListener(clickListener);
        authorityButton.setOnClickListener(clickListener);
        iovBindSwitch.setOnClickListener(clickListener);
        parkingSwitch.setOnClickListener(clickListener);
        h265Switch.setOnClickListener(clickListener);
        // The mirror switches are only wired when the layout has them. findViewById returns null
        // for ids missing from it.
        if(null!=verticalMirrorSwitch)
        verticalMirrorSwitch.setOnClickListener(clickListener);
        if(null!=horizontalMirrorSwitch)
        horizontalMirrorSwitch.setOnClickListener(clickListener);
        if(null!=realVerticalMirrorSwitch)
        realVerticalMirrorSwitch.setOnClickListener(clickListener);
        if(null!=realHorizontalMirrorSwitch)
        realHorizontalMirrorSwitch.setOnClickListener(clickListener);

        deleteDeviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDeviceDialog();
            }
        });

        autoDownSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto-download is an app setting, not a device setting. It is saved with
                // configDao and announced with CONFIG_WIFI_AUTO_DOWN_FILE, without a device
                // request.
                AppServices.getInstance().configManager.config.autoDownFileOnWifi = autoDownSwitch.isChecked();
                AppServices.getInstance().configManager.configDao.update(AppServices.getInstance().configManager.config);
                AppServices.getInstance().configManager.notifyMessage(MsgIds.CONFIG_WIFI_AUTO_DOWN_FILE, Boolean.valueOf(AppServices.getInstance().configManager.config.autoDownFileOnWifi));
            }
        });

        powerGuardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Returns when the position equals the stored value. This also drops the echo from
                // refreshParkingViews' setSelection. Positions 0, 1 and 2 send high, mid and low;
                // any other position sends mid.
                if (params.recordIndex == position) {
                    return;
                }
                String value = "mid";
                switch (position) {
                    case 0:
                        value = "high";
                        break;
                    case 1:
                        value = "mid";
                        break;
                    case 2:
                        value = "low";
                        break;
                    default:
                }


                DeviceMaps maps = new DeviceMaps();
                maps.stringMap.put("power_guard_value", value);
                applyParamsAsync(15, maps);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        parkingPowerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // For non-autoReplay devices, spinner position 4 is remapped. With parking_status
                // present it sends 5, unless 5 is already stored; without it, it sends 4 unless 4
                // is stored. For example, extraInfo "normal", gSensorMode 2 and a choice of 4 send
                // 5. Other positions go through unchanged when they differ from the stored mode.
                if (!device.autoReplay && position == 4){
                    if (!StringUtils.isEmpty(params.extraInfo)){
                        if (params.gSensorMode == 5) {
                            return;
                        }else {
                            position = 5;
                        }

                    }else {
                        if (position == params.gSensorMode) {
                            return;
                        }else {
                            position = 4;
                        }
                    }
                }else {
                    if (position == params.gSensorMode) {
                        return;
                    }
                }


                DeviceMaps maps = new DeviceMaps();
                maps.intMap.put("parking_power_mgr", position);
                applyParamsAsync(16, maps);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        parkingVideoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Compared against parkingVideoIndex, so re-selecting the shown position sends
                // nothing. Position 1 sends on and any other sends off.
                if (parkingVideoIndex() == position) {
                    return;
                }
                DeviceMaps maps = new DeviceMaps();
                maps.stringMap.put("parking_mode_switch", modeToSwitchValue(position));
                applyParamsAsync(17, maps);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        carStallSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Sends the parking_status name for the chosen position only when it differs from
                // the stored status. applyParamsAsync type 21 then stores the name.
                if (parkingStatusIndex() == position) {
                    return;
                }
                getResources().getStringArray(R.array.parking_video_mode_acc);
                DeviceMaps maps = new DeviceMaps();
                maps.stringMap.put("parking_status", parkingStatusName(position));
                applyParamsAsync(21, maps);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        carStaticParkingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // This spinner has two roles. Without parking_status it edits parking_mode_switch
                // like the parking video spinner; with it, it edits parking_status like the stall
                // spinner.
                if (parkingStatusIndex() == position) {
                    return;
                }

                if (StringUtils.isEmpty(params.extraInfo)) {
                    if (parkingVideoIndex() == position) {
                        return;
                    }
                    DeviceMaps maps = new DeviceMaps();
                    maps.stringMap.put("parking_mode_switch", modeToSwitchValue(position));
                    applyParamsAsync(17, maps);
                } else {
                    if (parkingStatusIndex() == position) {
                        return;
                    }
                    getResources().getStringArray(R.array.parking_video_mode_acc);
                    DeviceMaps maps = new DeviceMaps();
                    maps.stringMap.put("parking_status", parkingStatusName(position));
                    applyParamsAsync(21, maps);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


    }

    /**
     * Returns true only when the device exists and its connectMode is 1.
     */
    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        if (device != null && device.connectMode == 1) {
            return true;
        }
        return false;
    }

    /**
     * A network info change toasts the release success and hides the association rows once the
     * device has no relations. Messages 263171 and 263170 reload params on the global UI handler.
     * It returns false for every message.
     */
    @Override
    public boolean msgArrival(final int globalMsgID, Object obj) {
        if (globalMsgID == MsgIds.DEVICE_WIFI_NETWORK_INFO_CHANGE) {
            VLog.d(TAG, "globalMsgID == GlobalMsgID.DEVICE_WIFI_NETWORK_INFO_CHANGE:device.hasRelation():" + device.hasRelation());
            if (!device.hasRelation()) {
                ToastUtils.showShort(R.string.setting_release_association_success_tip);
                setLayoutVisible(false);
            }
        }
        else if (globalMsgID == 263171 || globalMsgID == 263170) {
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    loadDeviceParams();
                }
            });
        }
        return false;
    }

    /**
     * Lays out the rows that depend on device kind and product type, then binds the voice bar and
     * g-sensor listeners. It is called again on every device switch and reload. A leaf device gets
     * the sub-device title. The version row swaps for an update button while updateManager has
     * pending downloads.
     */
    public void refreshTitleAndLayout() {
        int activityPrefixSettingName = R.string.activity_title_setting_device;
        if (device.isLeafNode()) {
            activityPrefixSettingName = R.string.activity_title_setting_device_for_subdevice;
        }
        actionBar.setTitle(activityPrefixSettingName);
        setTitleCenter(actionBar, getString(activityPrefixSettingName));
        findViewById(R.id.setting_autorecord_layout).setVisibility(View.GONE);
        findViewById(R.id.setting_record_size_layout).setVisibility(View.GONE);

        if (AppServices.getInstance().updateManager.needDownInfos.isEmpty()) {
            deviceVersionText.setVisibility(View.VISIBLE);
            upDeviceVersionView.setVisibility(View.GONE);
        } else {
            deviceVersionText.setVisibility(View.GONE);
            upDeviceVersionView.setVisibility(View.VISIBLE);
        }
        // Without braces, the if only covers the H.265 row's visibility. The statements after it
        // run for every product.
        if( AppConfig.productType == ProductType.Custom_ami_app ||  AppConfig.productType == ProductType.Custom_cre_app)
        h265Layout.setVisibility(View.VISIBLE);
        findViewById(R.id.setting_router_layout).setVisibility((AppConfig.productType == ProductType.Custom_eroad)
                ? View.VISIBLE
                : View.GONE);
        findViewById(R.id.setting_awss3_layout).setVisibility((AppConfig.productType == ProductType.Custom_eroad)
                ? View.VISIBLE
                : View.GONE);
        findViewById(R.id.setting_delete_layout).setVisibility(View.GONE);
        findViewById(R.id.setting_edog_layout).setVisibility(params.edogStatus > 0 ? View.VISIBLE : View.GONE);
        if (AppConfig.productType == ProductType.Custom_ami_app) {
            findViewById(R.id.obd_use_info).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_setting_iov_bind).setVisibility(View.VISIBLE);
        }
        refreshStorageWarn();

        // devType 0 devices keep the video mode row unless their model maps to mode 1 or
        // NetConfig.simpleMode is on. Other device types never show it.
        if (device.devType == 0) {
            if (AppConfig.productType == ProductType.Custom_NE) {
                findViewById(R.id.setting_graphic_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_video_mode_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_img_fetch_video_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_img_fetch_video_layout_2).setVisibility(View.GONE);
                findViewById(R.id.setting_advanced_layout).setVisibility(View.GONE);
            }
            if (DeviceSupport.getModeForModel(device.model) == 1 || NetConfig.simpleMode) {
                findViewById(R.id.setting_video_mode_layout).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.setting_video_mode_layout).setVisibility(View.GONE);
        }

       DeviceSupport.isH265Device(device);

        // 隐藏流量统计
        flowStatisticsLayout.setVisibility(View.GONE);
        User user =AppServices.getInstance().accountService.getCurrentUser();
        // The authorization row needs cloud support and a logged-in user. Its button state comes
        // from vodManager.getAuthState.
        if (device.isSupportCloud() && user != null && user.isLogon) {
            authorityLayout.setVisibility(View.VISIBLE);
            updateAuthorityButton(AppServices.getInstance().vodManager.getAuthState(device));
        }  else {
            authorityLayout.setVisibility(View.GONE);
        }


        // 抓拍功能中的抓拍视频
        if("DDPai DVR_D202_TF_GHAC".equals(device.model) || "DDPai DVR_D202_TF_GAC".equals(device.model)) {
            preEventSeconds = 2;
            postEventSeconds = 58;
            captureDescText.setText(String.format(getString(R.string.lable_capture_picture_crop_video), "60"));
        }else {
            preEventSeconds = 5;
            postEventSeconds = 5;
            captureDescText.setText(R.string.capture_picture_crop_video);
        }

        // Looked up here rather than in onCreate, and its listener is set again on each call.
        // refreshView's setVoice depends on this lookup having run.
        voiceSeekBar = (VoiceSeekBar) findViewById(R.id.voice_seekbar);

        // 设置滑动监听
        voiceSeekBar.setOnVoiceChangeListener(new VoiceSeekBar.OnVoiceChangeListener() {
            @Override
            public void onVoiceChange(int voice) {
                setGestureEnable(true);
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                    // The volume is read when the task is created on the UI thread and sent as
                    // speaker_turn. On success the bar's value at that moment is stored in
                    // params.sound.
                    int voice = voiceSeekBar.getVoice();

                    @Override
                    protected Integer doInBackground(Object... params1) {
                        DeviceMaps maps = new DeviceMaps();
                        maps.intMap.put("speaker_turn", voice);
                        return deviceManager.saveParams(device, maps).faultNo;
                    }

                    @Override
                    protected void onPostExecute(Integer faultNo) {
                        if (isFinishing()) {
                            return;
                        }
                        if (faultNo == 0) {
                            device.params.sound = voiceSeekBar.getVoice();
                        } else {
                            ToastUtils.showShort(R.string.comm_msg_save_failed);
                        }
                    }
                });
            }
        });

        gsensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position equal to the stored g-sensor mode is ignored. Otherwise
                // applyParamSetting type 8 is called without a switch, so a failure only shows a
                // toast.
                if (params.gSensor == position) {
                    return;
                }
                DeviceMaps maps = new DeviceMaps();
                maps.intMap.put("gsensor_mode", position);
                applyParamSetting(8, null, maps, null, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }
}
