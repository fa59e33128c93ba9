/*
 * Base activity for screens with an action bar, adding shared lifecycle behaviour on top of
 * AppCompatActivity. onCreate wires in the app-wide phone, network and account services and forces
 * the app-selected locale. onResume and onPause switch the system auto-rotate setting on and off
 * around the activity when it asked for sensor orientation but the user had rotation off; on API
 * 23+ this goes through a write-settings permission dialog whose result comes back in
 * onActivityResult. onStart and onStop measure visible time and add it to a persisted total, while
 * onPause reports online seconds to the count tracker. Optional swipe detection in
 * dispatchTouchEvent can consume gestures and, by default, finish on a left-to-right swipe. The
 * class also offers status-bar styling, a centred title and weak-tool holding.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.account.AccountService;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.core.AppConfig;
import app.core.AppServices;

import app.device3.PhoneManager;

import dialog.DialogFactory;
import dialog.InfoDialog;
import dialog.LoadingDialog;

import app.ui.ImmersiveHelper;

import app.welneria.LoginChecker;
import app.welneria.TouchUtils;

import app.status.WifiNetworkManager;

import app.operate.VideoOperateMgr;

import app.resource.ResourceUpdater;

import app.service.MsgListener;

import prefs.Prefs;

import app.weaktool.WeakTool;
import app.weaktool.WeakToolHost;
import app.weaktool.WeakToolManager;

/**
 * 所有带actionbar的activity的抽象父类
 * 
 */
public abstract class AbsActionbarActivity extends AppCompatActivity implements MsgListener, WeakToolHost {
    /**
     * System auto-rotate state read in onCreate; false means the user had rotation off, which is
     * the case where resume and pause toggle the system setting.
     */
    private boolean oldGrivateSwitch = true;
    /**
     * Set by enableAutoGrivate; true when this activity follows the sensor or is fixed landscape.
     */
    protected boolean isAutoGrivate = false;
    protected boolean isNeedCreate = true;
    protected PhoneManager phoneMgr;
    protected WifiNetworkManager netMgr;
    private Context mContext;
    /**
     * Replaced with the concrete subclass name in onCreate, so log lines identify the actual
     * screen.
     */
    private String TAG = "AbsActionbarActivity";
    /**
     * True between onResume and onStop.
     */
    private boolean isActivityShow = false;
    private boolean isDestroy = false;
    /**
     * Created lazily by addWeakTool and released in onDestroy.
     */
    private WeakToolManager weakMgr;
    /** 当前状态栏颜色 */
    private int statusBarColorResource = R.color.comm_theme_color;
    /**
     * Coloured bar created by openStatusBarMdStyle; while it is null, changeStatusBarColor only
     * stores the resource.
     */
    private View statusView;
    /** 是否弹出了打开系统写设置权限的对话框 */
    private boolean isInOpenWriteSettingPermission = false;

    /**
     * <p>
     * 确认对话框
     * <p>
     */
    private InfoDialog confirmDlg;
    // Gesture detection
    private GestureDetector mGestureDetector;
    /**
     * Its consumed flag is what dispatchTouchEvent checks to swallow an event.
     */
    private GestureListener onGestureListener;
    private boolean isSupportGestureDetectorFinish = false;

    protected AccountService accountService;
    /**
     * Registered in onCreate for message 655620 unless in demo mode. It calls verfiyPhone when the
     * current user has no temporary contact, and returns false.
     */
    private MsgListener phoneBindListener = new MsgListener() {

        @Override
        public boolean msgArrival(int msgId, Object msgObj) {
            if (msgId == 655620) {
                if (accountService == null || AppConfig.isDemoMode) {
                    return false;
                }
                User user = accountService.getCurrentUser();
                if (user != null && StringUtils.isEmpty(user.getTemporaryContact())) {
                    verfiyPhone();
                }
            }
            return false;
        }
    };


    /**
     * Sits behind mGestureDetector; only fling results set consumed.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        private boolean consumed = false;

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch-down clears consumed, so a fling swallows events only up to the next
            // gesture.
            return consumed = false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Horizontal swipes are acted on only after setSupportGestureDetectorFinish(true).
            // disX is start minus end, so a drag from x=100 to x=300 gives -200: that passes the
            // 80 px minimum and calls onHorizentalSlide(true, 200).
            if (isSupportGestureDetectorFinish && TouchUtils.isHorizontalSwipe(e1, e2, 30)) {
                int disX = (int) (e1.getX() - e2.getX());
                if (Math.abs(velocityX) > 0 && Math.abs(disX) >= 80) {
                    consumed = onHorizentalSlide(disX < 0, Math.abs(disX));
                    return consumed;
                }
            }
            // Vertical swipes are checked whether or not horizontal handling is on, again with an
            // 80 px minimum.
            if (TouchUtils.isVerticalSwipe(e1, e2, 30)) {
                int disY = (int) (e1.getY() - e2.getY());
                if (Math.abs(velocityY) > 0 && Math.abs(disY) >= 80) {
                    consumed = onVerticalSlide(disY < 0, Math.abs(disY));
                    return consumed;
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {}

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // dispatchTouchEvent ignores this return value and only reads consumed.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {}

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

    }

    public boolean isDestroy() {
        return isDestroy;
    }

    @Override
    public void onBackPressed() {
        VLog.v(TAG, "onBackPressed");
        // Exceptions from the framework back handling are logged and swallowed rather than
        // crashing the activity.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any system locale change is overwritten with the app-selected locale before the
        // framework applies it.
        if (newConfig != null && !newConfig.locale.equals(AppConfig.currentLocale)) {
            VLog.v(TAG,
                    "onConfigurationChanged newConfig.locale = " + newConfig.locale + ", GlobalConfig.curLocale = " + AppConfig.currentLocale);
            newConfig.locale = AppConfig.currentLocale;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG and mContext are set first so logging and getContext work during the rest of
        // creation; the open transition is set before super.onCreate.
        isDestroy = false;
        TAG = getClass().getSimpleName();
        mContext = this;
        VLog.v(TAG, "onCreate");
        checkInitStatus();
        overridePendingTransition(getOpenEnter(), getOpenExit());
        super.onCreate(savedInstanceState);

        // AppServices must already hold a phoneManager, because its statManager is read without a
        // null check.
        this.phoneMgr = AppServices.getInstance().phoneManager;
        this.netMgr = phoneMgr.statManager;
        this.accountService = AppServices.getInstance().accountService;

        if (accountService != null && !AppConfig.isDemoMode) {
            accountService.addListener(655620, phoneBindListener);
        }

        // The setting defaults to 0 (off) when absent.
        if (Settings.System
                .getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
            oldGrivateSwitch = false;
        } else {
            oldGrivateSwitch = true;
        }
        VideoOperateMgr.getInstance().registerActivity(this);
        // In fixed-landscape mode the orientation is forced to landscape, marked as auto, and the
        // window goes fullscreen.
        if (AppConfig.isFixedLandscape() == true) {
            enableAutoGrivate(true, false);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Built once and reused for every write-settings request; with cancel hidden it offers
        // only the confirm action.
        confirmDlg = DialogFactory.createMessageDialog(getContext(), getString(R.string.open_write_setting_permission_hint));
        confirmDlg.setCancelVisible(false);

        ImmersiveHelper.applyImmersive(this,getResources().getColor(R.color.actionbar_bg));
        // The support action bar is null when the theme has none, so elevation and updated
        // resources are applied only when it exists.
        if(getSupportActionBar()!=null){
            getSupportActionBar().setElevation(0f);
            checkUpdateActionBarBg();
        }
        Configuration curConfig = getContext().getResources().getConfiguration();
        // Pushes the app locale into the context's resources, so strings loaded later match
        // AppConfig.currentLocale.
        if (curConfig != null && !curConfig.locale.equals(AppConfig.currentLocale)) {
            VLog.v(TAG,
                    "onConfigurationChanged newConfig.locale = " + curConfig.locale + ", GlobalConfig.curLocale = " + AppConfig.currentLocale);
            curConfig.locale = AppConfig.currentLocale;
            getContext().getResources().updateConfiguration(curConfig, null);
        }
    }



    private void checkInitStatus() {}

    @Override
    protected void onDestroy() {
        VLog.v(TAG, "onDestroy");
        // Set before cleanup so code checking isDestroy sees the activity as gone.
        isDestroy = true;
        LoadingDialog.dismissLoading(this);
        checkInitStatus();
        VideoOperateMgr.getInstance().unregisterActivity(this);
        LoginChecker.removeActivity(this);
        if (accountService != null) {
            accountService.removeListener(phoneBindListener);
        }
        if (weakMgr != null) {
            weakMgr.release(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        VLog.v(TAG, "onPause");
        super.onPause();

        // Online time is whole seconds since onResume; 1999 ms counts as 1, and stays under 1000
        // ms give 0 and are not reported.
        onPauseTime = System.currentTimeMillis();
        if (AppServices.getInstance().countTracker != null) {
            onLineTime = (int) ((onPauseTime - onResumeTime) / 1000);
            if (onLineTime > 0) {
                AppServices.getInstance().countTracker.report(new StatisticCountInfo(
                        StatisticConstant.STATISTIC_COUNT_INFO.OTHER_ONLINE_TIME, onLineTime));
            }
        }
        if (AppConfig.productType != AppConfig.ProductType.Custom_roadeyes) {
            AppConfig.refreshConfig();
        }
        // Puts the system back to rotation off on leaving; on API 23+ without write permission it
        // asks first, routing the result through request code 28.
        if (oldGrivateSwitch == false && isAutoGrivate) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.System.canWrite(this)) {
                    // Skips the prompt while the dialog is showing or the settings page is already
                    // open, so the prompt is not stacked.
                    if (!confirmDlg.isShowing() && !isInOpenWriteSettingPermission) {
                        showSystemWriteSettingDialog(28);
                    }
                } else {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 0);
                }
            } else {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
            }
        }
    }

    private long onPauseTime;
    private long onResumeTime;
    private int onLineTime;
    private String TAGTIME = "RunningTime";
    /**
     * Set in onStart; updateAppRunningTime measures from it.
     */
    private long lastActivityRunningTime;
    private long activityRunningTime;

    @Override
    protected void onRestart() {
        VLog.v(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        VLog.v(TAG, "onResume");
        // Marked shown before super.onResume so code running during resume sees it as visible.
        isActivityShow = true;
        super.onResume();
        onResumeTime = System.currentTimeMillis();
        checkInitStatus();
        VApplication.getApplication().curActivity = this;

        if (AppConfig.productType != AppConfig.ProductType.Custom_roadeyes) {
            AppConfig.refreshConfig();
        }

        // With the screen off, resume stops here: no device reconnect, no run-scene update and no
        // rotation change. onResumeTime is still recorded.
        if(SystemUtils.isScreenOff(this)){
            return;
        }

        if (isAutoRestoreAPDeviceWifi()) {
            // 先检测连接
            if (netMgr != null) {
                netMgr.reconnectDevice();
            }
        }

        if (phoneMgr != null) {
            phoneMgr.sysInfoManager.updateRunScene();
        }

        // 检测方向锁定
        if (oldGrivateSwitch == false && isAutoGrivate) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.System.canWrite(this)) {
                    if (!confirmDlg.isShowing() && !isInOpenWriteSettingPermission) {
                        showSystemWriteSettingDialog(27);
                    }
                } else {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 1);
                }
            } else {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
            }
        }
    }

    /** 是否自动恢复AP设备wifi连接 */
    protected abstract boolean isAutoRestoreAPDeviceWifi();

    private void verfiyPhone() {}

    /**
     * The flag is set before showing and is cleared in onActivityResult. On confirm, API 23+ opens
     * this package's write-settings page for a result, and a missing settings screen is only
     * logged.
     */
    @SuppressLint("InlinedApi")
    private void showSystemWriteSettingDialog(final int requestCode) {
        isInOpenWriteSettingPermission = true;
        confirmDlg.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDlg.dismiss();
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + AbsActionbarActivity.this.getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        VLog.e(TAG, e.toString());
                    }
                }
            }
        });
        confirmDlg.show();
    }

    /**
     * 从系统写设置权限页返回：27 打开方向自动旋转，28 关闭
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is cleared for any request code. The rotation setting is then written only if
        // permission has actually been granted: 27 turns rotation on and 28 turns it off.
        super.onActivityResult(requestCode, resultCode, data);
        isInOpenWriteSettingPermission = false;
        if (requestCode == 27) {
            if (Build.VERSION.SDK_INT >= 23 && Settings.System.canWrite(this)) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
            }
        } else if (requestCode == 28) {
            if (Build.VERSION.SDK_INT >= 23 && Settings.System.canWrite(this)) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
            }
        }
    }

    /**
     * 
     * 变更状态栏颜色
     * 
     */
    public void changeStatusBarColor(int resId) {
        // The resource is kept so a status view created later by openStatusBarMdStyle uses it.
        statusBarColorResource = resId;
        if (statusView != null) {
            statusView.setBackgroundColor(getResources().getColor(statusBarColorResource));
        }
    }

    /**
     * 创建一个状态栏颜色的View
     */
    private View createStatusView(int color) {
        // Looks up the platform's status_bar_height dimension by name, so the bar matches the real
        // status bar height.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        statusView = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusView.setLayoutParams(params);
        statusView.setBackgroundColor(color);
        return statusView;
    }

    /**
     * 
     * 使用更新资源中的导航栏背景和状态栏颜色
     * 
     */
    private void checkUpdateActionBarBg(){
        // Acts only when the updater holds old resources, a nav-bar drawable exists and the
        // product is DDPai.
        ResourceUpdater resourceUpdater = AppServices.getInstance().resourceUpdater;
        if(!resourceUpdater.hasOldResource()){
            return;
        }
        if(resourceUpdater.navBarBackground!=null){
            if(AppConfig.productType == AppConfig.ProductType.DDPai){
                getSupportActionBar().setBackgroundDrawable(resourceUpdater.navBarBackground);
                String statusBarColor = resourceUpdater.updateColor;
                // This local holds a colour value, not a resource id, and does not change the
                // field of the same name.
                int statusBarColorResource = 0;
                if(statusBarColor!=null&&!TextUtils.isEmpty(statusBarColor)){
                    statusBarColorResource = resourceUpdater.parseColor(statusBarColor);
                }else{
                    statusBarColorResource = getResources().getColor(R.color.comm_theme_color);
                }
                ImmersiveHelper.applyImmersive(this,statusBarColorResource);
            }

        }
    }

    @Override
    protected void onStart() {
        VLog.v(TAG, "onStart");
        super.onStart();
        // Start of this visible period for updateAppRunningTime.
        lastActivityRunningTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        VLog.v(TAG, "onStop");
        isActivityShow = false;
        super.onStop();
        checkInitStatus();
        // Network is restored on stop only when AppConfig reports network monitoring.
        if (netMgr != null && AppConfig.isNetworkMonitored()) {
            netMgr.restoreNetwork();
        }
        if (phoneMgr != null) {
            phoneMgr.sysInfoManager.updateRunScene();
        }
        updateAppRunningTime();
    }

    /**
     * 记录app运行累计时间
     */
    private void updateAppRunningTime() {
        // Adds this visit to the stored total; for example, a stored 60000 ms plus a 5000 ms visit
        // saves 65000. The stored value is read with a default of 0.
        activityRunningTime = System.currentTimeMillis() - lastActivityRunningTime;
        long lastLongTime = (Long) Prefs.get("app_last_running_time_taglong", Long.valueOf(0L));
        long totalTime = activityRunningTime + lastLongTime;
        Prefs.put("app_last_running_time_taglong", totalTime);
        VLog.v(TAGTIME, TAG + " running time: " + activityRunningTime);
        VLog.v(TAGTIME, "app total running time: " + totalTime);
    }

    public void onMsg(int what, Object obj) {

    }

    @Override
    public boolean msgArrival(int msgType, Object msgData) {
        return false;
    }

    /**
     * 是否激活它的页面
     */
    public boolean isActivityShow() {
        return isActivityShow;
    }

    /**
     * 自动方向锁定设置。true：打开 false:关闭
     */
    public void enableAutoGrivate(boolean enable, boolean initLandscape) {
        // Fixed-landscape mode overrides both arguments. Otherwise enable follows the sensor, and
        // disable pins landscape or portrait depending on initLandscape.
        if (AppConfig.isFixedLandscape() == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isAutoGrivate = true;
            return;
        }
        if (enable) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            isAutoGrivate = true;
        } else {
            if (initLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            isAutoGrivate = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key is consumed and never reaches the framework.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        VLog.v(TAG, "finish");
        // The close transition must be set after finish to take effect for this exit.
        super.finish();
        overridePendingTransition(getCloseEnter(), getCloseExit());
    }

    /**
     * activity 退出动画.
     */
    public int getCloseExit() {
        return R.anim.window_horizontal_close_exit;
    }

    /**
     * activity 关闭动画.
     */
    public int getCloseEnter() {
        return R.anim.window_horizontal_close_enter;
    }

    /**
     * activity 开启动画.
     */
    public int getOpenEnter() {
        return R.anim.window_horizontal_open_enter;
    }

    public int getOpenExit() {
        return R.anim.window_horizontal_open_exit;
    }

    /**
     * Before onCreate sets mContext, this falls back to the application context.
     */
    public final Context getContext() {
        if (mContext == null) {
            return VApplication.getApplication().getContext();
        }
        return mContext;
    }

    @Override
    public void removeWeakTool(WeakTool weakTool) {
        if (weakMgr != null) {
            weakMgr.removeWeakTool(weakTool);
        }
    }

    @Override
    public void addWeakTool(WeakTool weakTool) {
        // The manager is created on first add; removeWeakTool does nothing before that.
        if (weakMgr == null) {
            weakMgr = new WeakToolManager();
        }
        weakMgr.addWeakTool(weakTool);

    }

    /**
     * Always queues on the global UI handler, even when already on the UI thread; null runnables
     * are ignored.
     */
    public void runOnUi(Runnable r) {
        if (r != null) {
            VApplication.getApplication().globalUiHanlder.post(r);
        }
    }

    public void runOnUiDelayed(Runnable r, long l) {
        if (r != null) {
            VApplication.getApplication().globalUiHanlder.postDelayed(r, l);
        }
    }

    /**
     * 是否允许手势监听
     */
    public void setGestureEnable(boolean notClick) {
        // True creates the listener and detector once and keeps them. False drops only the
        // detector, so swipes stop being seen and no longer consume events.
        if (notClick) {
            if (onGestureListener == null) {
                onGestureListener = new GestureListener();
            }
            if (mGestureDetector == null) {
                mGestureDetector = new GestureDetector(this, onGestureListener);
            }
        } else {
            mGestureDetector = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event feeds the detector; once a fling is consumed, the remaining events of that
        // gesture are not dispatched to views.
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
            if (onGestureListener != null && onGestureListener.consumed) {
                return true;
            }
        }
        // Exceptions from view dispatch are logged, and the event is reported as handled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            VLog.v(TAG, e.toString());
            return true;
        }
    }

    /**
     * 支持手势滑动关闭界面
     * 
     * @param flag 支持手势滑动关闭界面
     */
    public void setSupportGestureDetectorFinish(boolean flag) {
        isSupportGestureDetectorFinish = flag;
    }

    /**
     * Called when a left/right swipe gesture happens. Subclasses can override this.
     * 
     * @return true if the activity consumed the event
     */
    public boolean onHorizentalSlide(boolean leftToRight, int disX) {
        // By default, a swipe with leftToRight set finishes the activity.
        if (leftToRight) {
            finish();
            return true;
        }
        return false;
    }

    public void backAction() {}

    /**
     * Called when an up/down swipe gesture happens Subclasses can override this.
     * 
     * @return true if the activity consumed the event
     */
    public boolean onVerticalSlide(boolean isTopToBottom, int disY) {
        // Returning true here would consume the fling's events.
        return false;
    }

    public void updateActionBarMenu() {}

    /**
     * 设置居中actionbar标题
     */
    public void setTitleCenter(ActionBar ab, String title) {
        // Custom view and title are enabled together, then the default title is hidden, so only
        // the centred TextView shows; text size is applied in pixels from a dimension resource.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextColor(getResources().getColor(R.color.actionbar_title));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.font_size_20));
        titleText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ab.setCustomView(titleText, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ab.setDisplayShowTitleEnabled(false);
        titleText.setGravity(Gravity.CENTER);
    }

    @SuppressLint("InlinedApi")
    public void openStatusBarMdStyle() {
        // Runs once on KitKat+, since statusView guards it. It adds a coloured bar to the decor
        // view under a translucent status bar and pads the first content child below it, so the
        // content view must already be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusView == null) {
            // 透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusView = createStatusView(getResources().getColor(statusBarColorResource));
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            decorView.addView(statusView);
            ViewGroup contentView = (ViewGroup) this
                    .findViewById(android.R.id.content);
            ViewGroup childView = (ViewGroup) contentView.getChildAt(0);
            childView.setFitsSystemWindows(true);
            childView.setClipToPadding(true);
        }
    }

    /** 检查状态栏颜色是否需要打开Md样式 */
    private void checkStatusBarColorIfNeedOpenMdStyle() {
        // Each flag is true when the window is fullscreen or has no title; the coloured status bar
        // is opened only when neither holds.
        boolean notPatchFullscreenSetting = ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        boolean notPatchFullscreenFeature = getWindow().hasFeature(Window.FEATURE_NO_TITLE);
        if (!notPatchFullscreenSetting && !notPatchFullscreenFeature) {
            openStatusBarMdStyle();
        }
    }
    @SuppressLint("InlinedApi")
    public void setStatusBarTransnalucent(){
        // Only makes the status bar translucent, without adding the coloured view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

}
