/*
 * Shows a camera's advanced settings as switches, a seek bar and spinners, each bound to one
 * device parameter key. onEvent must run before the view is created, because findViews reads the
 * shared params object while building the spinners. After inflation, findViews wires the widgets,
 * refreshViews paints them from the cached params, bindListeners attaches click and message
 * listeners, and loadSettings queries every key in the background, fills the params, repaints and
 * only then binds the spinner listeners. Every user change goes through applySetting, which saves
 * a one-key map off the UI thread. On success it writes the new value into the cached params; on
 * failure it shows a toast and flips the switch back.
 */
package app.album;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.H265PreviewActivity;
import com.bririrex.app.ui.widget.switcher.Switch;

import app.callback.ResultCallback;
import app.command.CommandResult;
import app.command.JsonRequest;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device.DeviceMaps;
import app.device.DeviceParams;
import app.device2.DeviceManager2;
import app.device3.PhoneManager;
import app.config2.DeviceSupport;
import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;
import app.service.MsgListener;
import dialog.DelayOperateDialog;
import dialog.DialogFactory;
import dialog.InfoDialog;

import org.json.JSONObject;
import core.MsgIds;

/**
 * Acts as a MsgListener so it can receive the pairing-finished message from the device manager and
 * the video-region status from the live video service.
 */
public class DeviceAdvancedFragment extends AbsFragment implements MsgListener {
    private View rootView;
    private DeviceManager2 cameraManager;
    private Device device;
    /**
     * The device's own params object, shared with the rest of the app, so writes here change the
     * cached device state. Switch fields use 0 for "na" (row hidden), 1 for on and 2 for off.
     * Spinner fields hold an item index, or -1 when absent (row hidden).
     */
    private DeviceParams settings;
    //远程控制区域
    private Button pairButton;
    private TextView pairExpText;
    /**
     * Format string that takes a number of seconds; it is filled with the wait time when the
     * countdown dialog is created and on each timeout update.
     */
    private String pairTimeFormat;
    /**
     * Non-null only while a pairing countdown is on screen; msgArrival dismisses it and sets it
     * back to null when pairing ends.
     */
    private DelayOperateDialog pairDialog;
    // 去雾强度
    private TextView fogIntensityText;
    private String fogIntensityLabel;
    /**
     * Range 0..255 is set in findViews; its progress is sent as the anti_fog value and mirrored
     * into settings.ldcExtra.
     */
    private SeekBar fogSeekBar;
    //视频编码
    private View h265Layout;
    private Switch h265Switch;
    //畸变较正强度
    private View deformityIntensityLayout;
    private Switch fetchDeformityIntensitySwitch;
    //分辨率上的时间水印
    private Switch videoOsdSwitch;
    //开机声音
    private Switch bootSoundSwitch;
    //视频速度水印
    private View speedOsdLayout;
    private Switch speedOsdSwitch;
    // 重力感应Spinner
    private View gsensorLayout;
    private Spinner gsensorSpinner;
    //  停车监控 --> 停车电源管理
    private LinearLayout parkingPowerLayout;
    private Spinner parkingPowerSpinner;
    //  停车监控 --> 停车摄像管理
    private View parkingVideoLayout;
    private Spinner parkingVideoSpinner;
    //  分段视频 Spinner
    private View splitTimeLayout;
    private Spinner splitTimeSpinner;
    //  延时关机 Spinner
    private View powerTimeLayout;
    private Spinner powerTimeSpinner;
    //  停车监控 --> 停车监控开关
    private View parkingLayout;
    private Switch parkingSwitch;
    //  上下镜像
    private View verticalMirrorLayout;
    private Switch verticalMirrorSwitch;
    //  左右镜像
    private View horizontalMirrorLayout;
    private Switch horizontalMirrorSwitch;
    //  实景上下镜像
    private View realVerticalMirrorLayout;
    private Switch realVerticalMirrorSwitch;
    //  实景左右镜像
    private View realHorizontalMirrorLayout;
    private Switch realHorizontalMirrorSwitch;
    //  一键汇报
    private View onekeyTrafficReportLayout;
    private Switch onekeyTrafficReportSwitch;
    //  延时录像
    private View timerecLayout;
    private Switch timerecSwitch;

    // 电源守卫
    private View powerGuardLayout;
    private Spinner powerGuardSpinner;
    //视频区域
    private View videoRegionLayout;

    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;


    /**
     * Empty hook called from onCreateView after inflation and before findViews, so a subclass
     * could add to the content before the widgets are looked up.
     */
    protected void onContentInflated(LayoutInflater inflater, View v) {

    }

    @Override
    public void onEvent(Object event) {
        // The event is cast directly to Device, so any other event type throws ClassCastException.
        // This must happen before onCreateView, because findViews and shouldShowToolbar
        // dereference settings and device.
        cameraManager = AppServices.getInstance().deviceManager;
        device = (Device) event;
        settings = device.params;
    }

    @Override
    public String getTitle() {
        return getResString(R.string.setting_title_advanced);
    }

    @Override
    protected boolean shouldShowToolbar() {
        // The toolbar is shown only for devices whose devType is 1.
        return device.devType == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the root's layout_* attributes are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.setting_fragment_device_advanced_layout, null);
        onContentInflated(inflater, rootView);
        // findViews also triggers refreshViews, listener binding and the async load, so it must
        // run after rootView is set.
        findViews();
        return rootView;
    }

    private void findViews() {
        pairButton = (Button) rootView.findViewById(R.id.remote_ctrl_pair_enable_btn);
        pairExpText = (TextView) rootView.findViewById(R.id.remote_ctrl_pair_exp_text);
        pairTimeFormat = getResString(R.string.setting_con_camera_remote_ctrl_pair_time);

        fogIntensityLabel = getResString(R.string.setting_lable_camera_rid_fog_intensity);
        fogIntensityText = (TextView) rootView.findViewById(R.id.rid_fog_intensity_text);
        fogSeekBar = (SeekBar) rootView.findViewById(R.id.rid_fog_seekbar);
        // The seek bar maximum bounds every anti_fog value the user can send.
        fogSeekBar.setMax(255);

        h265Layout = rootView.findViewById(R.id.h265_layout);
        h265Switch = (Switch) rootView.findViewById(R.id.h265_switch);
        deformityIntensityLayout = rootView.findViewById(R.id.deformity_intensity_layout);
        fetchDeformityIntensitySwitch = (Switch) rootView.findViewById(R.id.fetch_deformity_intensity_switch);

        videoOsdSwitch = (Switch) rootView.findViewById(R.id.video_osd_switch);
        bootSoundSwitch = (Switch) rootView.findViewById(R.id.boot_sound_switch);

        speedOsdLayout = rootView.findViewById(R.id.speed_osd_layout);
        speedOsdSwitch = (Switch) rootView.findViewById(R.id.speed_osd_switch);

        // Each spinner follows the same pattern: an adapter built from a string-array resource,
        // then a selection taken from the cached settings index. refreshViews sets the selection
        // again after the load, once the cached values are current.
        String[] gsensorValues = getAppResources().getStringArray(R.array.gravity_sensor_mode);
        ArrayAdapter<String> gsensorAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, gsensorValues);
        gsensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gsensorLayout = rootView.findViewById(R.id.setting_gsensor_layout);
        gsensorSpinner = (Spinner) rootView.findViewById(R.id.gsensor_spinner_model);
        gsensorSpinner.setAdapter(gsensorAdapter);
        gsensorSpinner.setSelection(settings.gSensor);
        String[] ppValues = getAppResources().getStringArray(R.array.parking_power_mode);
        ArrayAdapter<String> ppAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, ppValues);
        ppAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parkingPowerLayout = (LinearLayout) rootView.findViewById(R.id.setting_parking_power_layout);
        parkingPowerSpinner = (Spinner) rootView.findViewById(R.id.parking_power_spinner_model);
        parkingPowerSpinner.setAdapter(ppAdapter);
        parkingPowerSpinner.setSelection(settings.gSensorMode);
        String[] pvValues = getAppResources().getStringArray(R.array.parking_video_mode);
        ArrayAdapter<String> pvAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, pvValues);
        pvAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parkingVideoLayout = rootView.findViewById(R.id.setting_parking_video_layout);
        parkingVideoSpinner = (Spinner) rootView.findViewById(R.id.parking_video_spinner_model);
        parkingVideoSpinner.setAdapter(pvAdapter);
        // The parking video spinner does not use the raw recordMode value; parkingModeIndex turns
        // recordMode 1 (on) into item 1 and any other value into item 0.
        parkingVideoSpinner.setSelection(parkingModeIndex());
        String[] splitValues = getAppResources().getStringArray(R.array.record_split_time_mode);
        ArrayAdapter<String> splitAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, splitValues);
        splitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        splitTimeLayout = rootView.findViewById(R.id.setting_split_time_layout);
        splitTimeSpinner = (Spinner) rootView.findViewById(R.id.split_time_spinner_model);
        splitTimeSpinner.setAdapter(splitAdapter);
        splitTimeSpinner.setSelection(settings.lightMode);
        String[] timeValues = getAppResources().getStringArray(R.array.power_time_mode);
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, timeValues);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerTimeLayout = rootView.findViewById(R.id.setting_power_time_layout);
        powerTimeSpinner = (Spinner) rootView.findViewById(R.id.power_time_spinner_model);
        powerTimeSpinner.setAdapter(timeAdapter);
        // rotateAngle holds the spinner index of the power-off delay, not seconds; loadSettings
        // converts the device's seconds into this index.
        powerTimeSpinner.setSelection(settings.rotateAngle);
        String[] pgValues = getAppResources().getStringArray(R.array.power_guard_mode);
        ArrayAdapter<String> pgAdapter = new ArrayAdapter<String>(getActivity(), R.layout.comm_spinner_simple_item, pgValues);
        pgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerGuardLayout = rootView.findViewById(R.id.setting_power_guard);
        powerGuardSpinner = (Spinner) rootView.findViewById(R.id.power_guard_spinner_model);
        // The power guard spinner gets no initial selection here; refreshViews selects
        // settings.recordIndex when it is zero or more.
        powerGuardSpinner.setAdapter(pgAdapter);

        parkingLayout = rootView.findViewById(R.id.setting_parking_layout);
        parkingSwitch = (Switch) rootView.findViewById(R.id.parking_switch);
        verticalMirrorLayout = rootView.findViewById(R.id.setting_vertical_mirror_layout);
        verticalMirrorSwitch = (Switch) rootView.findViewById(R.id.vertical_mirror_switch);
        horizontalMirrorLayout = rootView.findViewById(R.id.setting_horizontal_mirror_layout);
        horizontalMirrorSwitch = (Switch) rootView.findViewById(R.id.horizontal_mirror_switch);
        realVerticalMirrorLayout = rootView.findViewById(R.id.setting_real_vertical_mirror_layout);
        realVerticalMirrorSwitch = (Switch) rootView.findViewById(R.id.real_vertical_mirror_switch);
        realHorizontalMirrorLayout = rootView.findViewById(R.id.setting_real_horizontal_mirror_layout);
        realHorizontalMirrorSwitch = (Switch) rootView.findViewById(R.id.real_horizontal_mirror_switch);
        onekeyTrafficReportLayout = rootView.findViewById(R.id.setting_onekey_traffic_report_layout);
        onekeyTrafficReportSwitch = (Switch) rootView.findViewById(R.id.onekey_traffic_report_switch);
        timerecLayout = rootView.findViewById(R.id.setting_timerec_layout);
        timerecSwitch = (Switch) rootView.findViewById(R.id.timerec_switch);

        //视频区域
        videoRegionLayout = rootView.findViewById(R.id.setting_lable_device_video_region_layout);

        // The order matters. Widgets show cached values before any listener is attached, so
        // painting them sends nothing to the device. The spinner listeners are added only after a
        // successful load, in bindSpinnerListeners.
        refreshViews();// refresh view
        bindListeners();
        loadSettings();// 异步加载各设置项
    }

    // 目前不接受任何区域值
    private boolean isValidRegion(int px, int py, int w, int h) {
        // Because this returns false for every input, msgArrival always leaves the video region
        // row hidden and never stores region values.
        return false;
    }

    /**
     * Runs the pairing command off the UI thread. The pair button is disabled in onPreExecute and
     * enabled again in onPostExecute, so only one pairing request can be started from the button
     * at a time.
     */
    private void pairRemoteControl() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                CommandResult result = cameraManager.buttonMatch(device);
                if (result instanceof JsonRequest) {
                    // The response's waittime becomes the countdown length in seconds; optInt
                    // gives 0 when the key is missing.
                    device.loginCount = ((JsonRequest) result).json.optInt("waittime");
                }
                // faultNo 0 means the device accepted the pairing request.
                return result.faultNo;
            }

            @Override
            protected void onPostExecute(Integer faultNo) {
                // Skips all UI work once the fragment is no longer visible.
                if (!isVisible())
                    return;
                if (faultNo == 0) {
                    // The countdown message starts from device.loginCount seconds. For example, a
                    // waittime of 30 fills the format with 30.
                    pairDialog = new DelayOperateDialog(getActivity(), String.format(pairTimeFormat, device.loginCount)) {
                        @Override
                        public void onTimeout(int remainingSeconds) {
                            // msgArrival may have dismissed and cleared the dialog already, so a
                            // late timeout callback must not touch it.
                            if (pairDialog == null)
                                return;
                            pairDialog.setMessage(String.format(pairTimeFormat, remainingSeconds));
                        }
                    };
                    // Starts the countdown from the wait time the device reported.
                    pairDialog.start(device.loginCount);
                } else {
                    ToastUtils.showShort(R.string.setting_msg_camera_match_pair_fail);
                }
                pairButton.setEnabled(true);
            }

            @Override
            protected void onPreExecute() {
                pairButton.setEnabled(false);
            }
        });
    }

    /**
     * Turns a parking video spinner position into the tri-state switch value: position 1 gives 1
     * (on), and position 0 or any other position gives 2 (off). applySetting uses it for item 18,
     * and it is the reverse of parkingModeIndex.
     */
    private int toSwitchValue(int value) {
        int switchValue = 0;
        switch (value) {
            case 0:
                switchValue = 2;
                break;
            case 1:
                switchValue = 1;
                break;
            default:
                switchValue = 2;
        }
        return switchValue;
    }

    /**
     * Turns a spinner position into the string sent as parking_mode_switch: only position 1 gives
     * "on"; every other position, including 0, gives "off".
     */
    private String toSwitchString(int value) {
        String result = "off";
        switch (value) {
            case 1:
                result = "on";
                break;
        }
        return result;
    }

    /**
     * Spinner index for the cached parking mode: recordMode 1 selects item 1, while 0, 2 or any
     * other value selects item 0.
     */
    private int parkingModeIndex() {
        if (settings.recordMode == 1)
            return 1;
        return 0;
    }

    /**
     * Repaints every row from the cached settings. For switch fields, 0 hides the row and 1 checks
     * the switch. For spinner fields, a negative index hides the row. It is called once with
     * cached values and again after a successful load.
     */
    private void refreshViews() {
        // 遥控器配对
        if (settings.btnMatch == 1) {
            rootView.findViewById(R.id.setting_remote_ctrl_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.setting_remote_ctrl_layout).setVisibility(View.GONE);
        }
        //去雾强度
        fogSeekBar.setProgress(settings.ldcExtra);
        fogIntensityText.setText(String.format(fogIntensityLabel, settings.ldcExtra));
        // The fog row is always hidden, even though its progress and label are still filled in.
        rootView.findViewById(R.id.setting_rid_fog_intensity_layout).setVisibility(View.GONE);

        //视频编码
        h265Switch.setChecked(settings.colorMode == 1);// 1->h265,  2->h264
        if (settings.colorMode == 0) {
            h265Layout.setVisibility(View.GONE);
        } else {
            h265Layout.setVisibility(View.VISIBLE);
        }

        //矫正强度
        fetchDeformityIntensitySwitch.setChecked(settings.ldcState == 1);
        if (settings.ldcState == 0) {
            deformityIntensityLayout.setVisibility(View.GONE);
        } else {
            deformityIntensityLayout.setVisibility(View.VISIBLE);
        }
        //osd时间水印
        videoOsdSwitch.setChecked(settings.encodeMode == 1);
        // The speed watermark row needs two things: speed OSD support (reserveSpace not 0) and the
        // time watermark switched on (encodeMode 1). For example, encodeMode 2 with reserveSpace 1
        // shows the OSD row but hides the speed row.
        if ((settings.encodeMode) != 0) {
            rootView.findViewById(R.id.video_osd_layout).setVisibility(View.VISIBLE);
            //速度水印
            speedOsdSwitch.setChecked(settings.reserveSpace == 1);
            if (settings.reserveSpace != 0 && settings.encodeMode == 1) {
                speedOsdLayout.setVisibility(View.VISIBLE);
            } else {
                speedOsdLayout.setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.video_osd_layout).setVisibility(View.GONE);
            speedOsdLayout.setVisibility(View.GONE);
        }
        //开机声音
        bootSoundSwitch.setChecked(settings.storageMode == 1);
        if ((settings.storageMode) != 0) {
            rootView.findViewById(R.id.boot_sound_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.boot_sound_layout).setVisibility(View.GONE);
        }
        //重力感应
        if ((settings.gSensor) < 0) {
            gsensorLayout.setVisibility(View.GONE);
        } else {
            gsensorLayout.setVisibility(View.VISIBLE);
            gsensorSpinner.setSelection(settings.gSensor);
        }
        //停车&录制
        if (settings.recordMode > 0) {
            parkingLayout.setVisibility(View.VISIBLE);
            parkingSwitch.setChecked(settings.recordMode == 1);
            timerecSwitch.setChecked(settings.sensitivity == 1);
            if (settings.sensitivity > 0 && settings.recordMode == 1) {
                timerecLayout.setVisibility(View.VISIBLE);
            } else {
                timerecLayout.setVisibility(View.GONE);
            }
        } else {
            parkingLayout.setVisibility(View.GONE);
            timerecLayout.setVisibility(View.GONE);
        }
        //驻车
        if (settings.gSensorMode < 0) {
            parkingPowerLayout.setVisibility(View.GONE);
            parkingVideoLayout.setVisibility(View.GONE);
        } else {
            // When parking power management is supported and parking mode exists, the parking
            // switch row is hidden again and replaced by the parking video spinner. The power row
            // also gets a 20dp bottom margin.
            if (settings.recordMode > 0) {
                parkingLayout.setVisibility(View.GONE);
                parkingVideoLayout.setVisibility(View.VISIBLE);
                parkingVideoSpinner.setSelection(parkingModeIndex());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parkingPowerLayout.getLayoutParams();
                // dip2px converts 20dp into pixels for the current screen density before the
                // margin is applied.
                lp.bottomMargin = ScreenUtils.dip2px(activity, 20.0F);
                parkingPowerLayout.setLayoutParams(lp);
            } else {
                parkingVideoLayout.setVisibility(View.GONE);
            }
            parkingPowerLayout.setVisibility(View.VISIBLE);
            parkingPowerSpinner.setSelection(settings.gSensorMode);
        }
        //视频分段录像
        if (settings.lightMode < 0 || AppConfig.ProductType.Custom_NE == AppConfig.productType) {
            splitTimeLayout.setVisibility(View.GONE);
        } else {
            splitTimeLayout.setVisibility(View.VISIBLE);
            splitTimeSpinner.setSelection(settings.lightMode);
        }
        //延时关机
        if ((settings.rotateAngle) < 0) {
            powerTimeLayout.setVisibility(View.GONE);
        } else {
            powerTimeLayout.setVisibility(View.VISIBLE);
            powerTimeSpinner.setSelection(settings.rotateAngle);
        }
        //一键汇报
        if (settings.lcdMode > 0) {
            onekeyTrafficReportLayout.setVisibility(View.VISIBLE);
            onekeyTrafficReportSwitch.setChecked(settings.lcdMode == 1);
        } else {
            onekeyTrafficReportLayout.setVisibility(View.GONE);
        }
        //上下镜像
        if (settings.timeStamp > 0) {
            verticalMirrorLayout.setVisibility(View.VISIBLE);
            verticalMirrorSwitch.setChecked(settings.timeStamp == 1);
        } else {
            verticalMirrorLayout.setVisibility(View.GONE);
        }
        //左右镜像
        if (settings.autoRecord > 0) {
            horizontalMirrorLayout.setVisibility(View.VISIBLE);
            horizontalMirrorSwitch.setChecked(settings.autoRecord == 1);
        } else {
            horizontalMirrorLayout.setVisibility(View.GONE);
        }
        //实景上下镜像
        if (settings.wdrMode > 0) {
            realVerticalMirrorLayout.setVisibility(View.VISIBLE);
            realVerticalMirrorSwitch.setChecked(settings.wdrMode == 1);
        } else {
            realVerticalMirrorLayout.setVisibility(View.GONE);
        }
        //实景左右镜像
        if (settings.watermark > 0) {
            realHorizontalMirrorLayout.setVisibility(View.VISIBLE);
            realHorizontalMirrorSwitch.setChecked(settings.watermark == 1);
        } else {
            realHorizontalMirrorLayout.setVisibility(View.GONE);
        }

        //电源守卫
        if (settings.recordIndex >= 0) {
            powerGuardLayout.setVisibility(View.VISIBLE);
            powerGuardSpinner.setSelection(settings.recordIndex);
        } else {
            powerGuardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the codec change for item 19 unless DeviceSupport refuses it. A refusal shows a toast
     * on the UI thread, restores the switch and saves nothing.
     */
    private void toggleH265() {
        if (!DeviceSupport.isH265SwitchAllowed(device)) {
            postToUi((Runnable) () -> {
                ToastUtils.showLong(R.string.not_switch_frequency);
                // The click has already toggled the switch, so flipping it restores the state
                // shown before the click.
                h265Switch.setChecked(!h265Switch.isChecked());
            });
            return;
        }
        if (DeviceSupport.isH265Device(device)) {
            // The switch time is recorded only for devices that DeviceSupport reports as H.265
            // devices.
            DeviceSupport.setLastSwitchH265Time(System.currentTimeMillis());
        }
        // The cached codec is set before the save finishes. applySetting sets it again on success,
        // and on failure recomputes it after flipping the switch back.
        device.params.colorMode = h265Switch.isChecked() ? 1 : 2;
        DeviceMaps params = new DeviceMaps();
        params.stringMap.put("video_codec", h265Switch.isChecked() ? "h265" : "h264");
        applySetting(19, params);
    }

    /**
     * Sends the parking switch's current state as "on" or "off" under item 7, so applySetting can
     * update recordMode or revert the switch.
     */
    private void toggleParkingMode() {
        DeviceMaps params = new DeviceMaps();
        params.stringMap.put("parking_mode_switch", parkingSwitch.isChecked() ? "on" : "off");
        applySetting(7, params);
    }

    /**
     * When onClick runs, the switch has already changed, so isChecked() is the new requested
     * state. Each branch sends one key with "on" or "off" plus an item number; applySetting uses
     * that number to pick the field to update or the switch to revert.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.remote_ctrl_pair_enable_btn) {
                pairRemoteControl();
            } else if (v.getId() == R.id.h265_switch) {
                // Turning H.265 off, or turning it on when the phone's hard-decode level equals
                // the default level, saves at once. Otherwise the switch is unchecked and the
                // preview activity is opened with request code 0; onActivityResult handles its
                // answer.
                if (PhoneManager.hardDecodeLevel == PhoneManager.defaultAbilityLevel || !h265Switch.isChecked()) {
                    toggleH265();
                } else {
                    h265Switch.setChecked(false);
                    Intent intent = new Intent(getActivity(), H265PreviewActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
            // This begins a separate if chain, so the pair-button and H.265 ids fall through it
            // without matching any branch.
            if (v.getId() == R.id.fetch_deformity_intensity_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("ldc_switch", fetchDeformityIntensitySwitch.isChecked() ? "on" : "off");
                applySetting(0, params);
            } else if (v.getId() == R.id.video_osd_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("osd_switch", videoOsdSwitch.isChecked() ? "on" : "off");
                applySetting(4, params);
            } else if (v.getId() == R.id.speed_osd_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("osd_speedswitch", speedOsdSwitch.isChecked() ? "on" : "off");
                applySetting(9, params);
            } else if (v.getId() == R.id.boot_sound_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("start_sound_switch", bootSoundSwitch.isChecked() ? "on" : "off");
                applySetting(5, params);
            } else if (v.getId() == R.id.setting_lable_device_video_region_layout) {
                // Clicks on the video region row do nothing.
                return;
            } else if (v.getId() == R.id.parking_switch) {// 停车监控、停车录制
                // A confirmation dialog appears only when parking mode is being turned on; turning
                // it off saves immediately.
                if (parkingSwitch.isChecked()) {// 只在打开时提示confirm
                    InfoDialog parkingDialog = DialogFactory.createMessageDialog(getActivity(), getResString(R.string.setting_lable_camera_parking_mode_tip));
                    parkingDialog.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirming saves the new state and closes the dialog.
                            toggleParkingMode();
                            parkingDialog.dismiss();
                        }
                    });
                    parkingDialog.setCallback(new ResultCallback() {
                        @Override
                        public Object callBack(Object result) {
                            // This callback restores the parking switch to its state before the
                            // click, so nothing is sent unless the user confirms.
                            parkingSwitch.setChecked(!parkingSwitch.isChecked());
                            return null;
                        }
                    });
                    // Lets the user dismiss the tip without confirming.
                    parkingDialog.cancelable = true;
                    parkingDialog.show();
                } else {
                    toggleParkingMode();
                }
            } else if (v.getId() == R.id.timerec_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("timelapse_rec_switch", timerecSwitch.isChecked() ? "on" : "off");
                applySetting(8, params);
            } else if (v.getId() == R.id.vertical_mirror_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("vertical_mirror", verticalMirrorSwitch.isChecked() ? "on" : "off");
                applySetting(10, params);
            } else if (v.getId() == R.id.onekey_traffic_report_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("quick_report", onekeyTrafficReportSwitch.isChecked() ? "on" : "off");
                applySetting(13, params);
            } else if (v.getId() == R.id.horizontal_mirror_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("horizontal_mirror", horizontalMirrorSwitch.isChecked() ? "on" : "off");
                applySetting(11, params);
            } else if (v.getId() == R.id.real_vertical_mirror_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("scam_vertical_mirror", realVerticalMirrorSwitch.isChecked() ? "on" : "off");
                applySetting(16, params);
            } else if (v.getId() == R.id.real_horizontal_mirror_switch) {
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("scam_horizontal_mirror", realHorizontalMirrorSwitch.isChecked() ? "on" : "off");
                applySetting(17, params);
            }
        }
    };

    /**
     * settingItem is the number each caller passes with its key map, such as 19 for the codec or 7
     * for the parking switch. After the save, the number tells which cached field to update on
     * success or which switch to revert on failure.
     */
    private void applySetting(int settingItem, DeviceMaps params) {
        AsyncTask<Object, Void, Integer> task = new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... arg0) {
                // The save runs off the UI thread; a faultNo of 0 means the device accepted the
                // change.
                return cameraManager.saveParams(device, params).faultNo;
            }

            @Override
            protected void onPostExecute(Integer faultNo) {
                // When the fragment is no longer visible, neither the cache nor the widgets are
                // updated, even if the save succeeded.
                if (!isVisible() || settings == null) {
                    return;
                }
                if (faultNo == 0) {
                    // 更新settings数据
                    switch (settingItem) {
                        case 19:// video_codec
                            settings.colorMode = h265Switch.isChecked() ? 1 : 2;
                            // Passes the new codec value to the live video service so the preview
                            // can follow the change.
                            AppServices.getInstance().liveVideoService.notifyMessage(53252, settings.colorMode);
                            break;
                        case 0:// ldc_switch
                            settings.ldcState = fetchDeformityIntensitySwitch.isChecked() ? 1 : 2;
                            break;
                        case 4:// osd_switch
                            settings.encodeMode = videoOsdSwitch.isChecked() ? 1 : 2;
                            // Turning the time watermark on or off changes whether the speed
                            // watermark row may be shown, so that row is checked again here.
                            if (settings.reserveSpace != 0 && settings.encodeMode == 1) {
                                speedOsdLayout.setVisibility(View.VISIBLE);
                            } else {
                                speedOsdLayout.setVisibility(View.GONE);
                            }
                            break;
                        case 5:// start_sound_switch
                            settings.storageMode = bootSoundSwitch.isChecked() ? 1 : 2;
                            break;
                        case 9:// osd_speedswitch
                            settings.reserveSpace = speedOsdSwitch.isChecked() ? 1 : 2;
                            break;
                        case 1:// anti_fog
                            settings.ldcExtra = fogSeekBar.getProgress();
                            break;
                        case 2:// gsensor_mode
                            settings.gSensor = gsensorSpinner.getSelectedItemPosition();
                            break;
                        case 14:// parking_power_mgr
                            settings.gSensorMode = parkingPowerSpinner.getSelectedItemPosition();
                            break;
                        case 18:// parking_mode_switch (spinner)
                            // The spinner position goes through toSwitchValue, so position 1
                            // stores 1 and position 0 stores 2.
                            settings.recordMode = toSwitchValue(parkingVideoSpinner.getSelectedItemPosition());
                            break;
                        case 3:// record_split_time
                            settings.lightMode = splitTimeSpinner.getSelectedItemPosition();
                            break;
                        case 6:// delay_poweroff_time
                            // Stores the spinner index, not the delay in seconds sent to the
                            // device.
                            settings.rotateAngle = powerTimeSpinner.getSelectedItemPosition();
                            break;
                        case 7:// parking_mode_switch (switch)
                            settings.recordMode = parkingSwitch.isChecked() ? 1 : 2;
                            // Parking mode controls whether the time-lapse row is shown, so it is
                            // checked again after a parking change.
                            if (settings.sensitivity > 0 && settings.recordMode == 1) {
                                timerecLayout.setVisibility(View.VISIBLE);
                            } else {
                                timerecLayout.setVisibility(View.GONE);
                            }
                            break;
                        case 13:// quick_report
                            settings.lcdMode = onekeyTrafficReportSwitch.isChecked() ? 1 : 2;
                            break;
                        case 10:// vertical_mirror
                            settings.timeStamp = verticalMirrorSwitch.isChecked() ? 1 : 2;
                            break;
                        case 11:// horizontal_mirror
                            settings.autoRecord = horizontalMirrorSwitch.isChecked() ? 1 : 2;
                            break;
                        case 16:// scam_vertical_mirror
                            settings.wdrMode = realVerticalMirrorSwitch.isChecked() ? 1 : 2;
                            break;
                        case 17:// scam_horizontal_mirror
                            settings.watermark = realHorizontalMirrorSwitch.isChecked() ? 1 : 2;
                            break;
                        case 8:// timelapse_rec_switch
                            settings.sensitivity = timerecSwitch.isChecked() ? 1 : 2;
                            break;
                        case 15:// power_guard_value
                            settings.recordIndex = powerGuardSpinner.getSelectedItemPosition();
                            break;
                        default:
                            break;
                    }
                } else {
                    ToastUtils.showShort(R.string.comm_msg_save_failed);
                    // 还原开关状态
                    switch (settingItem) {
                        case 19:
                            // toggleH265 already changed colorMode before saving, so the codec is
                            // recomputed from the restored switch and announced to the live video
                            // service again.
                            h265Switch.setChecked(!h265Switch.isChecked());
                            settings.colorMode = h265Switch.isChecked() ? 1 : 2;
                            AppServices.getInstance().liveVideoService.notifyMessage(53252, settings.colorMode);
                            break;
                        case 0:
                            fetchDeformityIntensitySwitch.setChecked(!fetchDeformityIntensitySwitch.isChecked());
                            break;
                        case 4:
                            videoOsdSwitch.setChecked(!videoOsdSwitch.isChecked());
                            break;
                        case 5:
                            bootSoundSwitch.setChecked(!bootSoundSwitch.isChecked());
                            break;
                        case 9:
                            speedOsdSwitch.setChecked(!speedOsdSwitch.isChecked());
                            break;
                        case 7:
                            parkingSwitch.setChecked(!parkingSwitch.isChecked());
                            break;
                        case 13:
                            onekeyTrafficReportSwitch.setChecked(!onekeyTrafficReportSwitch.isChecked());
                            break;
                        case 10:
                            verticalMirrorSwitch.setChecked(!verticalMirrorSwitch.isChecked());
                            break;
                        case 11:
                            horizontalMirrorSwitch.setChecked(!horizontalMirrorSwitch.isChecked());
                            break;
                        case 16:
                            realVerticalMirrorSwitch.setChecked(!realVerticalMirrorSwitch.isChecked());
                            break;
                        case 17:
                            realHorizontalMirrorSwitch.setChecked(!realHorizontalMirrorSwitch.isChecked());
                            break;
                        case 8:
                            timerecSwitch.setChecked(!timerecSwitch.isChecked());
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        SystemUtils.asyncTaskExec(task);
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        // The label follows the thumb while it is dragged, but anti_fog is saved only when the
        // touch is released, so each drag sends one value under item 1.
        fogSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                DeviceMaps params = new DeviceMaps();
                params.intMap.put("anti_fog", seekBar.getProgress());
                applySetting(1, params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fogIntensityText.setText(String.format(fogIntensityLabel, progress));
            }
        });
        // click
        pairButton.setOnClickListener(clickListener);
        fetchDeformityIntensitySwitch.setOnClickListener(clickListener);
        videoOsdSwitch.setOnClickListener(clickListener);
        bootSoundSwitch.setOnClickListener(clickListener);
        speedOsdSwitch.setOnClickListener(clickListener);
        h265Switch.setOnClickListener(clickListener);
        videoRegionLayout.setOnClickListener(clickListener);
        //  停车监控
        parkingSwitch.setOnClickListener(clickListener);
        //  一键汇报
        onekeyTrafficReportSwitch.setOnClickListener(clickListener);
        //  延时录像
        timerecSwitch.setOnClickListener(clickListener);
        verticalMirrorSwitch.setOnClickListener(clickListener);
        horizontalMirrorSwitch.setOnClickListener(clickListener);
        realVerticalMirrorSwitch.setOnClickListener(clickListener);
        realHorizontalMirrorSwitch.setOnClickListener(clickListener);

        // Both message registrations are removed in onDestroy; msgArrival handles the
        // pairing-finished id and the region status id.
        cameraManager.registerListener(262146, this);
        AppServices.getInstance().liveVideoService.registerListener(MsgIds.DEVICE_VIDEO_REGION_GET_STATUS, this);
    }

    /** 加载失败：提示用户，设置项保持原样 */
    private void onLoadFailed() {
        ToastUtils.showShort(R.string.alert_dvr_failure);
    }

    /**
     * Queries all settings in one background request, fills the shared params from the reply and,
     * on the UI thread, repaints and binds the spinner listeners. Any failure leaves the cached
     * values and widgets unchanged and shows a toast.
     */
    private void loadSettings() {
        AsyncTask<Object, Void, Integer> task = new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... arg0) {
                // Starts at -1, so a disconnected device is reported as a failed load without any
                // query.
                int result = -1;
                if (device.isConnected) {
                    // One query asks for all nineteen keys this screen shows or edits.
                    String[] keys = new String[]{"ldc_switch", "anti_fog", "gsensor_mode", "parking_power_mgr", "button_match",
                            "record_split_time", "osd_switch", "osd_speedswitch", "start_sound_switch", "delay_poweroff_time", "parking_mode_switch", "timelapse_rec_switch",
                            "vertical_mirror", "horizontal_mirror", "quick_report", "power_guard_value", "scam_vertical_mirror", "scam_horizontal_mirror", "video_codec"};
                    JsonRequest request = cameraManager.queryParams(device, keys);
                    if (request.faultNo != 0) {
                        return -1;
                    }
                    // Unwraps the general response envelope before the individual keys are read.
                    JSONObject jObj = JsonUtils.unpackGeneralRes2Comm(request.json);
                    result = request.faultNo;

                    // The reply counts as a failure when it is empty or has none of anti_fog,
                    // ldc_switch and osd_switch.
                    if (StringUtils.isEmpty(jObj.toString())
                            || (!jObj.has("anti_fog") && !jObj.has("ldc_switch") && !jObj.has("osd_switch"))) {
                        return -1;
                    }
                    // 填充值
                    settings.ldcExtra = jObj.optInt("anti_fog");//去雾强度
                    // Each switch key is turned into the tri-state by the string and number pairs
                    // passed here: "na" gives 0, "on" gives 1 and "off" gives 2.
                    settings.ldcState = JsonUtils.turnString2Int(jObj, "ldc_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//是否启用自动矫正
                    settings.encodeMode = JsonUtils.turnString2Int(jObj, "osd_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//视频上时间水印
                    settings.reserveSpace = JsonUtils.turnString2Int(jObj, "osd_speedswitch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//速度水印
                    settings.storageMode = JsonUtils.turnString2Int(jObj, "start_sound_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//开机声音
                    // The codec uses its own strings: "h265" gives 1 and "h264" gives 2, which
                    // match how refreshViews and toggleH265 read colorMode.
                    settings.colorMode = JsonUtils.turnString2Int(jObj, "video_codec", new String[]{"na", "h265", "h264"}, new int[]{0, 1, 2});//视频编码
                    settings.btnMatch = JsonUtils.turnString2Int(jObj, "button_match", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//遥控器配对

                    settings.recordMode = JsonUtils.turnString2Int(jObj, "parking_mode_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//停车监控开关
                    settings.sensitivity = JsonUtils.turnString2Int(jObj, "timelapse_rec_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//延时录像开关
                    settings.lcdMode = JsonUtils.turnString2Int(jObj, "quick_report", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//一键汇报
                    settings.timeStamp = JsonUtils.turnString2Int(jObj, "vertical_mirror", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//上下镜像
                    settings.autoRecord = JsonUtils.turnString2Int(jObj, "horizontal_mirror", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//左右镜像
                    settings.wdrMode = JsonUtils.turnString2Int(jObj, "scam_vertical_mirror", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//实景上下镜像
                    settings.watermark = JsonUtils.turnString2Int(jObj, "scam_horizontal_mirror", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});//实景左右镜像

                    // Index fields default to -1 when the key is missing, so refreshViews hides
                    // their rows.
                    settings.gSensor = jObj.optInt("gsensor_mode", -1);//重力感应
                    settings.gSensorMode = jObj.optInt("parking_power_mgr", -1);//电源管理
                    settings.lightMode = jObj.optInt("record_split_time", -1);//视频分段录像

                    // Turns the delay in seconds into a spinner index: up to 10 gives 0, up to 30
                    // gives 1, up to 60 gives 2, up to 180 gives 3 and up to 300 gives 4. For
                    // example, 45 gives index 2. A negative delay gives -1, and a value above 300
                    // leaves rotateAngle as it was.
                    int delay = jObj.optInt("delay_poweroff_time", -1);//延迟关机
                    if (delay < 0) {
                        settings.rotateAngle = -1;
                    } else if (delay <= 10) {
                        settings.rotateAngle = 0;
                    } else if (delay <= 30) {
                        settings.rotateAngle = 1;
                    } else if (delay <= 60) {
                        settings.rotateAngle = 2;
                    } else if (delay <= 180) {
                        settings.rotateAngle = 3;
                    } else if (delay <= 300) {
                        settings.rotateAngle = 4;
                    }
                    // Power guard is updated only when the reply has a non-empty value: "high",
                    // "mid" and "low" give 0, 1 and 2, and "na" gives -1, which hides the row.
                    String pgValue = jObj.optString("power_guard_value");
                    if (!StringUtils.isEmpty(pgValue)) {//电源守卫
                        settings.recordIndex = JsonUtils.turnString2Int(jObj, "power_guard_value", new String[]{"high", "mid", "low", "na"}, new int[]{0, 1, 2, -1});
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A fragment that is no longer visible, or has no params, gets no UI update.
                if (!isVisible() || settings == null) {
                    return;
                }
                if (result != 0) {// 加载失败
                    onLoadFailed();
                } else {
                    // The pairing explanation text depends on connectMode: 1 picks one text, 2 or
                    // more picks the other, and any other value leaves the text as it was.
                    if (device.connectMode == 1) {
                        pairExpText.setText(getResString(R.string.setting_exp_camera_remote_ctrl_pair_1));
                    } else if (device.connectMode >= 2) {
                        pairExpText.setText(getResString(R.string.setting_exp_camera_remote_ctrl_pair_2));
                    }
                    refreshViews();// refresh view
                    // Spinner listeners are bound only after the spinners show the loaded values,
                    // so the change shown by refreshViews is not sent back to the device.
                    bindSpinnerListeners();
                }
            }
        };
        SystemUtils.asyncTaskExec(task);
    }

    /**
     * 绑定监听器
     */
    private void bindSpinnerListeners() {
        // Each listener returns early when the selected position equals the cached value.
        // Selections set by code, or the same item picked again, therefore send nothing, and the
        // cache is updated only by applySetting after a successful save.
        gsensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View convertView, int position, long id) {
                if (settings.gSensor == position)
                    return;
                DeviceMaps params = new DeviceMaps();
                params.intMap.put("gsensor_mode", position);
                applySetting(2, params);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        parkingPowerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View convertView, int position, long id) {
                if (settings.gSensorMode == position)
                    return;
                DeviceMaps params = new DeviceMaps();
                params.intMap.put("parking_power_mgr", position);
                applySetting(14, params);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Compares against parkingModeIndex, not recordMode, because the spinner shows the mapped
        // index.
        parkingVideoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View convertView, int position, long id) {
                if (parkingModeIndex() == position)
                    return;
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("parking_mode_switch", toSwitchString(position));
                applySetting(18, params);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        splitTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View convertView, int position, long id) {
                if (settings.lightMode == position)
                    return;
                DeviceMaps params = new DeviceMaps();
                params.intMap.put("record_split_time", position);
                applySetting(3, params);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        powerTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View convertView, int position, long id) {
                // Turns the spinner index back into seconds, the reverse of the buckets in
                // loadSettings: index 2 sends 60 and index 4 sends 300. A position outside 0..4
                // sends 0.
                if (settings.rotateAngle == position)
                    return;
                int delay = 0;
                if (position == 0) {
                    delay = 10;
                } else if (position == 1) {
                    delay = 30;
                } else if (position == 2) {
                    delay = 60;
                } else if (position == 3) {
                    delay = 180;
                } else if (position == 4) {
                    delay = 300;
                }
                DeviceMaps params = new DeviceMaps();
                params.intMap.put("delay_poweroff_time", delay);
                applySetting(6, params);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        powerGuardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View convertView, int position, long id) {
                if (settings.recordIndex == position)
                    return;
                // Turns the spinner position into the device string: 0 gives "high", 1 gives
                // "mid", 2 gives "low", and any other position keeps the default "mid".
                String pgValue = "mid";
                if (position == 0) {
                    pgValue = "high";
                } else if (position == 1) {
                    pgValue = "mid";
                } else if (position == 2) {
                    pgValue = "low";
                }
                DeviceMaps params = new DeviceMaps();
                params.stringMap.put("power_guard_value", pgValue);
                applySetting(15, params);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean msgArrival(int what, Object data) {
        // Returns false for every message, including the two ids handled here.
        switch (what) {
            case 262146:// 配对结束
                // The pairing-finished message closes the countdown dialog if one is open and
                // clears the reference that the dialog's timeout callback checks.
                if (pairDialog == null) {
                    break;
                }
                pairDialog.dismiss();
                pairDialog = null;
                break;
            case MsgIds.DEVICE_VIDEO_REGION_GET_STATUS:// 视频区域状态
                VLog.v("SettingDeviceAdvancedFragment", "GlobalMsgID.DEVICE_VIDEO_REGION_GET_STATUS msgData = "+data.toString());
                // The view update is posted to the application's UI handler, so visibility changes
                // run there whatever thread delivered the message.
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row is hidden first and made visible again only if isValidRegion
                        // accepts the reported px, py, w and h, which it never does.
                        videoRegionLayout.setVisibility(View.GONE);
                        if (data instanceof JsonRequest) {
                            JsonRequest request = (JsonRequest) data;
                            JSONObject jObj = request.json;
                            int x = jObj.optInt("px");
                            int y = jObj.optInt("py");
                            int w = jObj.optInt("w");
                            int h = jObj.optInt("h");
                            if (isValidRegion(x, y, w, h)) {
                                regionX = x;
                                regionY = y;
                                regionWidth = w;
                                regionHeight = h;
                                videoRegionLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the H.265 preview started from the click listener. The switch was
        // unchecked before the launch, so a null result or a missing or false key_open_h265 leaves
        // the codec unchanged.
        if (requestCode == 0) {
            if (data == null) {
                return;
            }
            boolean open = data.getBooleanExtra("key_open_h265", false);
            if (open) {
                // Checks the switch before toggleH265, which reads isChecked() to choose "h265"
                // and sets colorMode to 1.
                h265Switch.setChecked(true);
                toggleH265();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listeners registered in bindListeners, so neither service can deliver
        // messages to this fragment after it is destroyed.
        cameraManager.unregisterListener(this);
        AppServices.getInstance().liveVideoService.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
