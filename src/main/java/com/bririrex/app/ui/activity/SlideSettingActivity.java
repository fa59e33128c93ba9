/*
 * Shows a settings list and slides sub-setting fragments over it, moving between the two by
 * swapping the visibility of the list view and a fragment container with horizontal animations.
 * Each switch writes its value into the config manager's shared config object, saves the whole
 * object through its DAO and then sends a message; the seek bar sets the track split time. The
 * current device from the device manager fills the connection label and the icons, refreshed on
 * resume and on device callbacks. Alarm listeners and the device listener are registered in
 * onCreate and removed in onDestroy. Back, the up button and a left-to-right slide all end in
 * closeFragment, which resets the transition flag that showFragment sets.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.sync.UiStatus;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.widget.switcher.Switch;

import app.alarm.JacAlarmManager;
import app.album.AbsFragment;
import app.album.AdvancedSettingFragment;
import app.album.GeneralSettingFragment;
import app.album.LanguageSettingFragment;
import app.config.ConfigManager;
import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.locale.LocaleFeatures;
import net.NetCallback;
import app.welneria.NetworkUtils;
import app.welneria.ToastUtils;
import app.security.PlaybackListener;
import dialog.ResultCallback;

/**
 * Acts as the click listener for the setting rows wired in onCreate, and as the PlaybackListener
 * the device manager calls back.
 */
public class SlideSettingActivity extends AbsActionbarActivity implements View.OnClickListener, PlaybackListener {

    private static final String TAG = "SlideSettingActivity";

    private ActionBar actionBar = null;
    private ViewGroup fragmentContainer;
    private View originalContainer;
    /**
     * Set by showFragment and cleared only at the end of closeFragment; while it is true,
     * showFragment returns at once, so a second fragment cannot be pushed before a close runs.
     */
    private boolean transitioning = false;

    /**
     * Last fragment passed to showFragment; closeFragment asks it whether it intercepts back and
     * nulls it when the last fragment closes.
     */
    private AbsFragment currentFragment;
    private TextView cameraConnText;
    private ImageView storageAlarmImg;
    private ImageView devSettingWarnImg;
    private JacAlarmManager alarmStatus;

    private Switch autoDownWifiSwitch;
    private Switch autoDownBgSwitch;
    private View autoDownBgLayout;
    private Switch playerDialSwitch;
    private TextView trackSplitText;
    private SeekBar trackSplitSeekBar;

    private ImageView doubleDeviceIcon;
    private ImageView cloudDeviceIcon;
    private ConfigManager settingsManager;

    /**
     * Copies the three config flags into their switches and then refreshes the device row;
     * onResume calls it so changes made elsewhere show up on return.
     */
    private void refreshSwitches() {
        autoDownWifiSwitch.setChecked(settingsManager.config.autoDownFileOnWifi);
        autoDownBgSwitch.setChecked(settingsManager.config.autoDownFileOnBgRun);
        playerDialSwitch.setChecked(settingsManager.config.showPlayerDial);
        refreshDeviceInfo();
    }

    /**
     * A null view is skipped. If setText throws ArrayIndexOutOfBoundsException, the error is
     * logged and END ellipsizing is set, but the text is not set again.
     */
    private void setTextSafely(TextView view, String text) {
        if (view != null) {
            try {
                view.setText(text);
            } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                VLog.e(TAG, e.toString());
                view.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    /**
     * 关闭fragment，没有fragment显示时结束页面
     */
    private void closeFragment(boolean withConfirm) {
        // There are three outcomes. A hidden container means no sub page is open, so the activity
        // finishes. With more than one back stack entry, one entry is popped and the container
        // stays visible; for example, a count of 2 pops to 1. With one entry, the list slides back
        // in and the container slides out.
        try {
            if (fragmentContainer.getVisibility() != View.VISIBLE) {
                finish();
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                int backStackCount = fragmentManager.getBackStackEntryCount();
                // Only a close without confirmation, from the back key or a slide, lets the
                // fragment veto. The up button passes true and skips this check.
                if (currentFragment != null && !withConfirm
                        && currentFragment.interceptsBack()) {
                    // This return leaves the method before the flag is cleared at the end, so
                    // transitioning stays true after a vetoed close.
                    return;
                } else if (backStackCount > 1) {
                    fragmentManager.popBackStack();
                } else {
                    currentFragment = null;
                    // The list gets the close-enter animation and the container the close-exit
                    // one. The container is not hidden here; the exit listener receives the
                    // fragment manager and the container to finish the close after the animation.
                    originalContainer.setAnimation(AnimationUtils.loadAnimation(SlideSettingActivity.this, getCloseEnter()));
                    originalContainer.setVisibility(View.VISIBLE);
                    Animation closeExitAnim = AnimationUtils.loadAnimation(SlideSettingActivity.this, getCloseExit());
                    AbsFragment.FragmentCloseExitAnimListener animListener = new AbsFragment.FragmentCloseExitAnimListener(fragmentManager, fragmentContainer);
                    closeExitAnim.setAnimationListener(animListener);
                    fragmentContainer.setAnimation(closeExitAnim);
                    // The list is shown again, so the title and alarm icons are restored to the
                    // list's state.
                    actionBar.setTitle(getString(R.string.activity_title_setting));
                    refreshAlarmIcons();
                }

            }
        } catch (Exception e) {
            // Any failure is only logged; control still reaches the flag reset below, so later
            // showFragment calls are not blocked.
            VLog.e(TAG, e);
        }
        transitioning = false;
    }

    /**
     * The track split row is always hidden. The offline maps row shows only outside a restricted
     * build and when the locale check, called with null, passes.
     */
    private void updateOfflineMapsVisibility() {
        findViewById(R.id.track_split_settting_layout).setVisibility(View.GONE);
        if (AppConfig.isRestrictedBuild() || !LocaleFeatures.isSimplifiedChineseDualScreenEdition(null)) {
            findViewById(R.id.offmaps_settting_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.offmaps_settting_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a connected current device. A device that is not legal gets a toast and nothing
     * else. Otherwise connectDevice runs with the callback below; a device that is not connected
     * gets only a toast.
     */
    private void openCameraSettings() {
        final Device device = AppServices.getInstance().deviceManager.getCurrentDevice();
        if (device != null && device.isConnected) {
            if (!device.isLegal) {
                ToastUtils.showLong(R.string.device_msg_login_illegal);
                return;
            }
            NetworkUtils.connectDevice(SlideSettingActivity.this, device, new ResultCallback() {
                @Override
                public boolean onResult(Object result, boolean always) {
                    // The device is stored and the label refreshed before the result is checked,
                    // so both happen on success and failure alike.
                    AppServices.getInstance().deviceManager.addOrUpdateDevice(device);
                    refreshDeviceInfo();
                    // The result is cast to Integer, and 0 means connected. The uuid and bssid
                    // extras identify the device to DeviceSettingActivity; any other value shows a
                    // failure toast.
                    if (((Integer) result) == 0) {
                        // 连接成功
                        Intent intent = new Intent(getContext(), DeviceSettingActivity.class);
                        intent.putExtra("extra_uuid", device.devUuid);
                        intent.putExtra("extra_bssid", device.bssid);
                        VLog.v(TAG, "intoDevSettingView ,device uuid : " + device.devUuid + "  bssid:" + device.bssid);
                        startActivity(intent);
                    } else {
                        ToastUtils.showShort( R.string.device_network_conncet_failed);
                    }
                    return true;
                }
            }, true);
        } else {
            ToastUtils.showShort( R.string.comm_msg_device_connect);
        }
    }

    private void updatePlayerDialVisibility() {
        // The row shows when the build is not restricted and the app flag is on. Otherwise it
        // falls back to whether DeviceSupport reports a mode-1 device for a null argument.
        boolean isSupport = !AppConfig.isRestrictedBuild()
                && AppConfig.playerDialSupported;
        if (!isSupport) {
            isSupport = DeviceSupport.hasMode1Device((Device) null);
        }
        findViewById(R.id.player_dial_settting_layout).setVisibility(isSupport ? View.VISIBLE : View.GONE);
    }

    private void updateAutoDownVisibility() {
        // The background auto-download row shows only when UiStatus.needReboot is true and the
        // Wi-Fi switch is checked, so clearing the Wi-Fi switch hides it.
        boolean needShow = UiStatus.needReboot && autoDownWifiSwitch.isChecked();
        autoDownBgLayout.setVisibility(needShow ? View.VISIBLE : View.GONE);
    }

    private void refreshDeviceInfo() {
        Device device = AppServices.getInstance().deviceManager.getCurrentDevice();
        if (device != null && device.isConnected) {
            // Devices whose SSID starts with the IOV prefix show thirdSsid instead of ssid; the
            // model prefix is then stripped before display.
            String ssid = IOVWifiUtils.isSsidStartsWithIOV(device) ? device.thirdSsid : device.ssid;
            String removePrefix = DeviceSupport.stripModelPrefix(ssid, device);
            setTextSafely(cameraConnText, removePrefix);
            if (device.hasRelation()) {
                doubleDeviceIcon.setVisibility(View.VISIBLE);
            } else {
                doubleDeviceIcon.setVisibility(View.GONE);
            }
            // The network icon is set only for SIM-capable devices with a nonzero network type.
            // Types 2, 3 and 4 pick the 2G, 3G and 4G drawables and return before the hide at the
            // end; for example, type 4 shows the 4G image. Any other nonzero type returns and
            // leaves the icon as it was.
            if (device.isSupportSim() && device.capacity.networkType != 0) {
                if (device.capacity.networkType == 2) {
                    cloudDeviceIcon.setImageResource(R.drawable.device_list_network_type_2g_img);
                    cloudDeviceIcon.setVisibility(View.VISIBLE);
                    return;
                } else if (device.capacity.networkType == 3) {
                    cloudDeviceIcon.setImageResource(R.drawable.device_list_network_3g_img);
                    cloudDeviceIcon.setVisibility(View.VISIBLE);
                    return;
                } else if (device.capacity.networkType == 4) {
                    cloudDeviceIcon.setImageResource(R.drawable.device_list_network_4g_img);
                    cloudDeviceIcon.setVisibility(View.VISIBLE);
                    return;
                } else {
                    return;
                }
            }
        } else {
            setTextSafely(cameraConnText, getString(R.string.comm_other_not_connected));
            doubleDeviceIcon.setVisibility(View.GONE);
        }
        // Reached for a disconnected device, a device without SIM support, or network type 0; in
        // each case the icon is hidden.
        cloudDeviceIcon.setVisibility(View.GONE);
    }

    private void initListener() {
        autoDownWifiSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is written before configDao.update so the saved row holds the new
                // value; the row's visibility is then checked again, because it depends on this
                // switch.
                settingsManager.config.autoDownFileOnWifi = autoDownWifiSwitch.isChecked();
                settingsManager.configDao.update(settingsManager.config);
                updateAutoDownVisibility();
                settingsManager.notifyMessage(MsgIds.CONFIG_WIFI_AUTO_DOWN_FILE, settingsManager.config.autoDownFileOnWifi);
            }
        });
        autoDownBgSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                settingsManager.config.autoDownFileOnBgRun = autoDownBgSwitch.isChecked();
                settingsManager.configDao.update(settingsManager.config);
                // Same write, save and notify sequence as the Wi-Fi switch, but with a numeric
                // message id and no visibility change.
                settingsManager.notifyMessage(393474, settingsManager.config.autoDownFileOnBgRun);
            }
        });
        playerDialSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                settingsManager.config.showPlayerDial = playerDialSwitch.isChecked();
                settingsManager.configDao.update(settingsManager.config);
                settingsManager.notifyMessage(393475, settingsManager.config.showPlayerDial);
            }
        });
        trackSplitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Each step is 30 seconds, starting at 30: progress 0 gives 30 s and progress
                    // 3 gives 120 s. Only user drags are applied, so progress set in code does not
                    // change the split time.
                    int second = (progress + 1) * 30;
                    trackSplitText.setText(second + "s");
                    AppServices.getInstance().trackService.setSplitTime(second);
                }
            }
        });
    }

    @Override
    public void onDeviceDisconnected(Device device) {
        // The refresh is posted to the UI thread because it touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDeviceInfo();
            }
        });
    }

    @Override
    public void onStop2(Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDeviceInfo();
            }
        });
    }

    /**
     * Each call replaces the container's content and adds one back stack entry, which
     * closeFragment counts to decide between popping and returning to the list.
     * commitAllowingStateLoss does not throw when called after state is saved.
     */
    public void showFragment(AbsFragment fragment) {
        if (transitioning) return;
        transitioning = true;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        currentFragment = fragment;
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        // The open animations run only on the first fragment, when the list is still showing;
        // later fragments swap inside an already visible container.
        if (fragmentContainer.getVisibility() != View.VISIBLE) {
            fragmentContainer.setAnimation(AnimationUtils.loadAnimation(SlideSettingActivity.this, R.anim.window_horizontal_open_enter));
            fragmentContainer.setVisibility(View.VISIBLE);
            originalContainer.setAnimation(AnimationUtils.loadAnimation(SlideSettingActivity.this, R.anim.window_horizontal_open_exit));
            originalContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void backAction() {
        closeFragment(false);
    }

    public void refreshAlarmIcons() {
        // Each alarm type is checked on its own: type 1282 drives the storage icon and type 1281
        // drives the device-setting warning icon.
        if (alarmStatus.hasAlarmType(1282)) {// 有存储提示
            storageAlarmImg.setVisibility(View.VISIBLE);
        } else {
            storageAlarmImg.setVisibility(View.GONE);
        }
        if (alarmStatus.hasAlarmType(1281)) {
            devSettingWarnImg.setVisibility(View.VISIBLE);
        } else {
            devSettingWarnImg.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        // Only the two ids registered in onCreate trigger a refresh. It is posted to the
        // application's global UI handler, not run inline, and false is returned for every
        // message.
        if (what == 327936 || what == 328192) {
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    refreshAlarmIcons();
                }
            });
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    @Override
    public void onClick(View v) {
        // The camera and offline-maps rows act at once, with a null callback for offline maps. The
        // storage and traffic rows do nothing. The general, language and advanced rows each create
        // a new fragment per click and open it through showFragment.
        AbsFragment f = null;
        if (v.getId() == R.id.camera_settting_layout) {
            openCameraSettings();
            return;
        } else if (v.getId() == R.id.offmaps_settting_layout) {
            netMgr.openOfflineMaps((NetCallback) null);
            return;
        } else if (v.getId() == R.id.storage_settting_layout || v.getId() == R.id.traffic_settting_layout) {
            return;
        } else if (v.getId() == R.id.general_settting_layout) {
            f = new GeneralSettingFragment();
        } else if (v.getId() == R.id.language_settting_layout) {
            f = new LanguageSettingFragment();
        } else if (v.getId() == R.id.app_advanced_settting_layout) {
            f = new AdvancedSettingFragment();
        } else {
            return;
        }
        showFragment(f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_setting);
        // The managers are fetched before any view work, because refreshAlarmIcons and the switch
        // listeners below depend on them.
        alarmStatus = AppServices.getInstance().alarmManager;
        settingsManager = AppServices.getInstance().configManager;
        setContentView(R.layout.mine_setting_fragment_layout);
        setGestureEnable(true);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.activity_title_setting));
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitleCenter(actionBar, getString(R.string.activity_title_setting));
        fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
        originalContainer = findViewById(R.id.original_container_layout);
        devSettingWarnImg = (ImageView) findViewById(R.id.dev_setting_warn_img);
        storageAlarmImg = (ImageView) findViewById(R.id.storage_alarm_img);
        ImageView traficAlarmImg = (ImageView) findViewById(R.id.trafice_alarm_img);
        ImageView generalAlarmImg = (ImageView) findViewById(R.id.general_alarm_img);
        ImageView langAlarmImg = (ImageView) findViewById(R.id.language_alarm_img);
        autoDownWifiSwitch = (Switch) findViewById(R.id.autodown_onwifi_switch);
        autoDownBgSwitch = (Switch) findViewById(R.id.autodown_onbg_switch);
        autoDownBgLayout = findViewById(R.id.autodown_onbg_settting_layout);
        playerDialSwitch = (Switch) findViewById(R.id.player_dial_switch);
        doubleDeviceIcon = (ImageView) findViewById(R.id.double_device_icon);
        cloudDeviceIcon = (ImageView) findViewById(R.id.cloud_device_icon);
        findViewById(R.id.offmaps_settting_layout).setOnClickListener(SlideSettingActivity.this);
        findViewById(R.id.camera_settting_layout).setOnClickListener(SlideSettingActivity.this);
        findViewById(R.id.traffic_settting_layout).setOnClickListener(SlideSettingActivity.this);
        findViewById(R.id.storage_settting_layout).setOnClickListener(SlideSettingActivity.this);
        findViewById(R.id.language_settting_layout).setOnClickListener(SlideSettingActivity.this);
        findViewById(R.id.general_settting_layout).setOnClickListener(SlideSettingActivity.this);
        findViewById(R.id.app_advanced_settting_layout).setOnClickListener(SlideSettingActivity.this);
        cameraConnText = (TextView) findViewById(R.id.camera_conn_text);
        // These registrations and the device listener below pair with the removals in onDestroy.
        alarmStatus.register(327936, SlideSettingActivity.this);
        alarmStatus.register(328192, SlideSettingActivity.this);
        AppServices.getInstance().deviceManager.addListener(SlideSettingActivity.this);
        // Called after both alarm icons are found, so the initial icon state is right before the
        // first onResume.
        refreshAlarmIcons();
        trackSplitText = (TextView) findViewById(R.id.track_split_text);
        trackSplitSeekBar = (SeekBar) findViewById(R.id.track_split_seekbar);
        updatePlayerDialVisibility();
        initListener();
        updateAutoDownVisibility();
        updateOfflineMapsVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the alarm and device managers so they stop calling back a
        // destroyed activity.
        alarmStatus.unregister(SlideSettingActivity.this);
        AppServices.getInstance().deviceManager.removeListener((PlaybackListener) SlideSettingActivity.this);
    }

    @Override
    public boolean onHorizentalSlide(boolean leftToRight, int dx) {
        // A left-to-right slide acts as back, without confirmation, so a fragment can still veto
        // it; other directions return false and the slide is not consumed.
        if (leftToRight) {
            backAction();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes with confirmation, so interceptsBack is not consulted.
                closeFragment(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switches are filled from the config here rather than in onCreate, so each return to
        // the screen shows the current saved values.
        refreshSwitches();
        refreshAlarmIcons();
    }
}
