/*
 * Plays local video files whose paths come in the launching Intent, moves through them with
 * wrap-around, and replays the current path when the player's prepared callback reports failure.
 * initMpLib builds the player and initOsd builds the LocalMediaController on the inflated
 * controls, then starts sport-data analysis for the file, whose success reveals an add button and
 * a one-time guide. Lifecycle methods stop playback on pause, remembering a position, and replay
 * the path 200 ms after resume with a seek. A Home press while the controller is locked stops the
 * operator and finishes. An H.265 warning icon and popup follow the current device's state and the
 * phone's decode level.
 */
package com.bririrex.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.player.LocalMediaController;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.widget.guide.GuidePopupBuilder;
import com.bririrex.app.ui.widget.guide.OnGuideDismissListener;

import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device3.PhoneManager;
import app.player.AbsMediaPlayer;
import app.player.MediaPlayerWrapper;
import app.player.NativePlayer;
import app.operate.VideoOperateMgr;
import app.player.PlayerFactory2;
import sport.SportHandlerMgr;
import app.sport.SportFileUtils;
import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;

/**
 * 本地文件播放页面
 * @ClassName: LocalPlayerActivity 
 * @Description: 本地播放器页面逻辑类
 *
 */
public class LocalPlayerActivity extends AbsPlayerActivity implements View.OnClickListener {
    private static final String TAG = "LocalPlayerActivity";
    /**
     * Paths from the Intent's "extra" array; the index methods below read it directly, so it must
     * hold at least one entry.
     */
    private String strVideoArray[] ;
    /**
     * Index into strVideoArray, seeded from the Intent's "position" extra (default 0).
     */
    private int currentIndex = -1;
    /**
     * Consecutive failed prepared callbacks; reset to 0 on success or after the third failure.
     */
    private int retryCount;
    /**
     * True when the "from_page" extra names any page other than "AlbumThumbActivity"; it is passed
     * to the controller's setDeleteAll.
     */
    private boolean fromOtherPage = false;//是否外部打开播放
    private SportHandlerMgr        sportController;//运动轨迹
    private ImageView mH265Warn;
    private Device deviceInfo;
    private PopupWindow mH265Popup;

    public String nextVideoPath() {
        currentIndex++;  // 更新角标
        if (currentIndex >= strVideoArray.length) {
            currentIndex = 0;
        }
        String fileName = strVideoArray[currentIndex];
        fileName = "file://" + fileName;

        return fileName;

    }

    /**
     * Steps back with wrap-around: with three paths and currentIndex 0, the index becomes 2.
     */
    public String previousVideoPath() {
        currentIndex--;  // 更新角标
        if (currentIndex < 0) {
            currentIndex = strVideoArray.length - 1;
        }
        String fileName = strVideoArray[currentIndex];
        fileName = "file://" + fileName;
        return fileName;
    }

    /**
     * 是否自动恢复设备AP的Wifi连接
     * @return
     */
    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }


    public int getVideoCount() {
        return strVideoArray.length;
    }

    /**
     * 视频宽高回调
     */
    @SuppressWarnings("rawtypes")
    private VCallBack videoSizeCallback= new VCallBack() {

        // obj is the Boolean passed by the player. Trace of repeated failures: the first and
        // second failures each schedule retryRunnable after 300 ms; the third resets the count
        // without scheduling, so each run of failures gets at most two retries.
        @Override
        public Object callBack(Object obj) {
            Boolean cacheIsOk = (Boolean) obj;
            if(cacheIsOk) {
                VLog.v(TAG, "videoSizeCallback obj = " + true);
                retryCount = 0;
            } else {
                retryCount++;
                VLog.v(TAG, "videoSizeCallback obj = " + false + " retryTime = " + retryCount);
                if(retryCount < 3) {
                    uiHandler.postDelayed(retryRunnable,300);
                } else  {
                    retryCount = 0;
                }
            }
            return null;
        }
    };
    /**
     * Replays the same strVideoPath, not the next file. onDestroy removes pending posts of it
     * before teardown.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if(mediaCtrl != null) {
                mediaCtrl.playUrl(strVideoPath, 2);
            }
        }
    };
    /**
     * Set only when Home is pressed while the controller is locked; onResume reads it with
     * homeClicked and then clears both.
     */
    private boolean homeKeyPressed;
    /**
     * Registered in onCreate and unregistered in onDestroy. A Home press arrives as
     * ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey"; every other reason is ignored.
     */
    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason"); // 获取点击，近期应用，电源等等
                if (reason != null) {
                    // 按下Home键
                    if (reason.equals("homekey")) {
                        Log.v(TAG, "homeReceiver on down ok");
                        ((LocalMediaController)mediaCtrl).homeClicked = true;
                        if(AppServices.getInstance().videoOperator != null && mediaCtrl.locked){
                            homeKeyPressed = true;
                            mediaCtrl.locked = false;
                            AppServices.getInstance().videoOperator.stopMcLib();
                            if (sportController != null) {
                                sportController.release();
                            }
                            finish();
                        }
                    }
                }
            }
        }
    };

    /**
     * volatile because the guide's dismiss listener writes it on the UI thread while
     * startLibStopLoop's background thread polls it.
     */
    private volatile boolean guideVisible = true;
    /**
     * 提示显示
     */
    private void showSportGuide(){
        // The flag is cleared before the guide is built, so later calls skip the guide.
        if (AppConfig.isFirstSportGuide){
            AppConfig.isFirstSportGuide = false;
            //启动动态预览停止指引色块的计时
            startLibStopLoop();
            // The status bar height is passed to show() as the guide's vertical offset.
            int offsetY = ScreenUtils.getStatusBarHeight(AppServices.getInstance().context, true);
            GuidePopupBuilder popu = new GuidePopupBuilder(this, R.layout.guide_localplayer_sport);
            popu.addIndicator(srAddBtn, R.id.indicator_add_btn, R.id.view_move).setOnDismissListener(new OnGuideDismissListener() {

                @Override
                public void onDismiss() {
                    guideVisible = false;
                }
            }).show(offsetY);

        }
    }

    /**
     * 挂起播放器使正在加载的标色块卡在显示一样的状态
     */
    private void startLibStopLoop() {
        // Waits 800 ms, then polls every 50 ms. While the guide is visible it stops mLib whenever
        // it is paused, and pauses it once the guide is dismissed. mLib is copied to a local on
        // each pass because unSupportLocalPlay and onDestroy can replace it or set it to null.
        new Thread(new VRunnable("fistStopMlib") {

            @Override
            public void vrun() {
                boolean isFirst = true;
                while(true) {
                    VThreadUtil.sleep(isFirst?800:50);
                    isFirst = false;
                    if(!guideVisible) {
                        break;
                    } else {
                        AbsMediaPlayer lib = mLib;
                        if(lib != null && lib.isPaused()) {
                            lib.stop();
                        }
                    }
                }
                AbsMediaPlayer lib = mLib;
                if(lib != null) {
                    lib.pause();
                }
            }
        }).start();
    }

    @Override
    protected void initMpLib() {
        Intent intent = getIntent();
        strVideoArray = intent.getStringArrayExtra("extra");
        currentIndex = intent.getIntExtra("position", 0);
        if (intent.getStringExtra("schema") != null) {
            strVideoPath = strVideoArray[currentIndex];
        } else {
            strVideoPath = "file://" + strVideoArray[currentIndex];
        }
        VLog.v(TAG, "strVideoPath:" + strVideoPath);
        mLib = PlayerFactory2.createPlayer(mSurfaceView, this, 4, false);
        mLib.prepare();
        mLib.setPrepared(true);
        // The prepared callback is attached only for these two player types, so only they drive
        // the retry logic.
        if(mLib instanceof NativePlayer) {
            ((NativePlayer)mLib).setPreparedCallBack(videoSizeCallback);
        }
        if(mLib instanceof MediaPlayerWrapper) {
            ((MediaPlayerWrapper)mLib).setPreparedCallBack(videoSizeCallback);
        }
        mLib.setShowSurfaceBottom(true);
    }

    /**
     * 初始化SportController
     * @param lib
     */
    private void initSportView(LocalMediaController lib){
        ((ViewStub)findViewById(R.id.sport_view_lay_stub)).inflate();
        // Each ViewStub is inflated first; only after that can its layout be found by id.
        sportHandlerView = (SportHandlerView)findViewById(R.id.sport_view_lay);
        ((ViewStub) findViewById(R.id.sport_view_water_lay)).inflate();
        sportHandlerWaterView = (SportHandlerView)findViewById(R.id.sport_view_water_lay_id);
        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(getContext());
        // Both sport views are sized to the full display in pixels.
        sportHandlerWaterView.setViewWidthAndHight(dm.widthPixels,dm.heightPixels);
        sportHandlerWaterView.setFixationView(true);
        sportHandlerView.setViewWidthAndHight(dm.widthPixels,dm.heightPixels);
        sportHandlerView.setFixationView(true);

        lib.bindViews(sportHandlerView, srAddBtn, overlayProgress, sportTipView, mediaCtrlView);
        sportController = new SportHandlerMgr(sportHandlerView,sportHandlerWaterView, mLib);
        lib.setSportManager(sportController);
        sportController.startAnalyseData(strVideoPath.replace("file://",""), null, 0L, new VCallBack() {
            @Override
            public Object callBack(Object obj) {
                if ((Boolean) obj){
                    lib.setSrEditVisible(true);//显示加号按钮
                    srAddBtn.setVisibility(View.VISIBLE);
                    //贴纸引导
                    showSportGuide();
                }
                return lib.srReviewEnabled;
            }
        });
    }

    @Override
    protected void initOsd() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mediaCtrlView = (LinearLayout)findViewById(R.id.control_surface_view);
        mediaCtrlView.removeAllViews();
        View osdView;
        // Inflation is retried once after System.gc on OutOfMemoryError. Any other exception
        // leaves osdView null, which finishes the page before any controller setup.
        try {
            osdView = inflater.inflate(R.layout.player_frag_local_osd, null);
        } catch(OutOfMemoryError e) {
            System.gc();
            osdView = inflater.inflate(R.layout.player_frag_local_osd, null);
        } catch(Exception e) {
            osdView = null;
            VLog.e(TAG,e);
        }
        if(osdView == null) {
            finish();
            return;
        }
        mediaCtrlView.addView(osdView);
        // The controller is built only after the OSD view has been added to mediaCtrlView.
        mediaCtrl = new LocalMediaController(this, mLib, this.mediaCtrlView);
        ((LocalMediaController)mediaCtrl).setDeleteAll(fromOtherPage);
        mediaCtrl.init();
        mediaCtrl.setTitle(strVideoPath);
        ((MediaCtrlLineLayouter)mediaCtrlView).setMediaCtrl(mediaCtrl);
        ((LocalMediaController)mediaCtrl).playerMask = ivPlayPause;
        playBtn.setVisibility(View.VISIBLE);
        playBtn.setOnClickListener(this);
        initSportView((LocalMediaController)mediaCtrl);
        // The warning icon lives in the controller's view; updateH265Warn and showH265Popup use it
        // later.
        mH265Warn = (ImageView) ((LocalMediaController)mediaCtrl).view.findViewById(R.id.iv_h265_warn);
        mH265Warn.setOnClickListener(this);
        // its controls are on the screen from the start: shown, they refresh and hide in time
        mediaCtrl.show();
    }

    @Override
    public boolean msgArrival(int type, Object message) {
        // Message type 2162689 is the one registered in onCreate, and it finishes the page. The
        // method always returns false.
        super.msgArrival(type, message);
        if(type == 2162689) {
            finish();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing "from_page" extra defaults to "AlbumThumbActivity", which gives false. It is
        // computed before super.onCreate, so it is already set if that call leads to initOsd.
        fromOtherPage = !(intent.getExtras().getString("from_page",
                          "AlbumThumbActivity").equals("AlbumThumbActivity"));
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, filter);
        // Subscribes this page to message type 2162689, delivered to msgArrival; onDestroy
        // unregisters it.
        AppServices.getInstance().videoOperator.register(2162689, this);
        deviceInfo = AppServices.getInstance().deviceManager.getCurrentDevice();
    }

    @Override
    public void onDestroy() {
        // Pending retries and the popup are cleared before super.onDestroy.
        uiHandler.removeCallbacks(retryRunnable);
        dismissH265Popup();
        super.onDestroy();
        // Only NativePlayer and MediaPlayerWrapper instances are released here.
        if(mLib != null && (mLib instanceof NativePlayer || mLib instanceof MediaPlayerWrapper)) {
            mLib.release();
            mLib = null;
        }
        if (sportController != null){
            sportController.release();
        }
        unregisterReceiver(homeKeyReceiver);
        AppServices.getInstance().videoOperator.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the controller and is consumed. Volume keys return false so the system
        // still handles them. Every other key is consumed without reaching super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mediaCtrl.onBackPressed();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
        }
        return true;
    }

    /**
     * -1 means no saved position. onPause sets it only while playing, and onResume seeks to it
     * whenever it is not -1; nothing resets it.
     */
    private long lastPosition = -1L;

    @Override
    public void onPause() {
        super.onPause();
        // A paused or stopped player is left as is and its position is not recorded.
        if(mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING) {
            // NativePlayer's getDuration is the played time (getCurrentPosition the length).
            lastPosition = mLib.getDuration();
            mLib.stop();
        }
        // The activity is unregistered from VideoOperateMgr only when it is finishing, not on
        // every pause.
        if (isFinishing()) {
            VideoOperateMgr.getInstance().unregisterActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mediaCtrl != null){
            // The background step only sleeps 200 ms; doPost then replays the path and seeks to
            // lastPosition.
            new VTask(){
                @Override
                protected Object doBackground(Object obj) {
                    VThreadUtil.sleep(200);
                    return null;
                }
                @Override
                protected void doPost(Object result) {
                    mediaCtrl.playUrl(strVideoPath, 2);
                    if(-1 != lastPosition) {
                        mLib.seekTo(lastPosition);
                    }
                }
            };
        }

        LocalMediaController mc = ((LocalMediaController)mediaCtrl);
        // The overlay is restored only when Home was both clicked and handled while locked. Both
        // flags are then cleared so the next resume starts fresh.
        if(mc.homeClicked && homeKeyPressed){
            mediaCtrl.locked = false;
            mc.showOverlayControls();
        }
        mc = ((LocalMediaController)mediaCtrl);
        mc.homeClicked = false;
        homeKeyPressed = false;
        // The sport view is shown again only when review is enabled and the view was inflated.
        if (mc.srReviewEnabled && sportHandlerView != null){
            sportHandlerView.setVisibility(View.VISIBLE);
        }

        updateH265Warn();
    }

    /**
     * 更新简播放界面h265  标识
     */
    private void updateH265Warn(){
        // The tag or warning needs a sport file name and hardDecodeLevel equal to counter. A
        // connected device with colorMode (the video codec) other than 1 (H.265) shows the label.
        // colorMode 1, or no connected device, shows the warning icon and hides the overlay. Any
        // other case hides the icon and closes the popup.
        if (strVideoPath == null || StringUtils.isEmpty(strVideoPath)){
            // An empty path leaves the icon and popup untouched.
            return;
        }
        boolean showtag  =  SportFileUtils.isSportFileName(strVideoPath);
        if (deviceInfo != null && deviceInfo.isConnected && deviceInfo.params.colorMode != 1 && showtag  && PhoneManager.hardDecodeLevel == PhoneManager.counter){
            VLog.v(TAG, "device connect, show h265 tag");
            // The H.265 tag is looked up in frameHorShow, not in the controller's view.
            frameHorShow.findViewById(R.id.tv_playback_h265).setVisibility(View.VISIBLE);
            mH265Warn.setVisibility(View.GONE);
        } else if (deviceInfo != null && deviceInfo.isConnected && deviceInfo.params.colorMode == 1 && showtag  && PhoneManager.hardDecodeLevel == PhoneManager.counter){
            VLog.v(TAG, "device connect, show h265 pop");
            frameHorShow.findViewById(R.id.tv_playback_h265).setVisibility(View.GONE);
            mediaCtrl.hideView();
            mH265Warn.setVisibility(View.VISIBLE);
        } else if (showtag  && PhoneManager.hardDecodeLevel == PhoneManager.counter){
            VLog.v(TAG, "device disconnect, show h265 pop");
            mediaCtrl.hideView();
            mH265Warn.setVisibility(View.VISIBLE);
        } else {
            mH265Warn.setVisibility(View.GONE);
            // Only this branch closes an open popup; the icon branches leave it as it is.
            dismissH265Popup();
        }
    }

    /**
     * Set when the icon closes the popup; while it is true, showH265Popup returns without showing
     * anything. The icon clears it before reopening, so only other callers are blocked.
     */
    private boolean h265PopupDismissed = false;

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.iv_h265_warn) {
            // The icon toggles the popup: it closes a popup that is showing and otherwise opens
            // one.
            if(mH265Popup != null && mH265Popup.isShowing()) {
                h265PopupDismissed = true;
                dismissH265Popup();
            } else {
                h265PopupDismissed = false;
                showH265Popup();
            }
        } else if(view.getId() == R.id.play_pause){
            // After the controller handles the tap, the mask is shown only if the player ended up
            // paused.
            mediaCtrl.onPlayerClick(view, null);

            if(mLib.getState() != AbsMediaPlayer.PlayerState.PLAYER_PLAYING && mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PAUSE) {
                ivPlayPause.setVisibility(View.VISIBLE);
            } else {
                ivPlayPause.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onStart() {
        // Any player held by VideoOperateMgr is stopped before this page starts.
        if (VideoOperateMgr.getInstance().getPlayer() != null){
            VideoOperateMgr.getInstance().getPlayer().stop();
        }
        super.onStart();
    }

    @Override
    protected void unSupportLocalPlay() {
        // The replacement is the software player (factory type 2), not initMpLib's native one. It
        // is handed to the controller, which replays the current path.
        AbsMediaPlayer tmp = mLib;
        // The old instance is dropped before a new one is made. If mediaCtrl is null, mLib stays
        // null.
        if(tmp != null) {
            // play() is the players' teardown; release() only stops them.
            tmp.play();
            mLib = null;
        }
        VLog.v(TAG, "native is not support , switch to custom play.");
        if(mediaCtrl != null) {
            // The toast appears only in debug mode.
            if (AppConfig.debugMode){
                ToastUtils.showLong("此机器不支持回放硬解，需定位！！！");
            }

            // No prepared callback is attached here, unlike initMpLib, so the retry logic does not
            // cover this player.
            mLib = PlayerFactory2.createPlayer(mSurfaceView, this, 2, false);
            mLib.prepare();
            mediaCtrl.setPlayer(mLib);
            mediaCtrl.playUrl(strVideoPath, 2);
        }
    }

    /**
     * Does nothing when there is no popup; a popup that exists but is not showing keeps its
     * reference.
     */
    public void dismissH265Popup() {
        if(mH265Popup != null && mH265Popup.isShowing()) {
            mH265Popup.dismiss();
            mH265Popup = null;
        }
    }

    /**
     * Any open popup is closed first, so at most one exists.
     */
    public void showH265Popup() {
        dismissH265Popup();
        if(h265PopupDismissed) {
            return;
        }
        View view = View.inflate(this, R.layout.view_h265_warn_layout, null);
        view.setBackgroundResource(R.drawable.bg_h265_pop);
        TextView settingTxt = (TextView) view.findViewById(R.id.tv_h265_setting);
        settingTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissH265Popup();
                // Device settings open with the H.265 flag only for a connected device; otherwise
                // a toast asks the user to connect.
                if(deviceInfo != null && deviceInfo.isConnected) {
                    Intent intent = new Intent(LocalPlayerActivity.this,
                        DeviceSettingActivity.class);
                    intent.putExtra("key_setting_h265",true);
                    intent.putExtra("key_is_from_camera", true);
                    intent.putExtra("extra_uuid", deviceInfo.devUuid);
                    intent.putExtra("extra_bssid", deviceInfo.bssid);
                    startActivity(intent);
                } else {
                    ToastUtils.showShort(getString(R.string.device_con_connect_deviceWifi));
                }
            }
        });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; measure(0, 0) uses UNSPECIFIED specs to get
        // the natural sizes.
        view.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        view.measure(0, 0);
        mH265Warn.measure(0, 0);
        mH265Popup = new PopupWindow(view, view.getMeasuredWidth(), -2);
        mH265Popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mH265Popup.update();
        mH265Popup.setAnimationStyle(android.R.style.Animation_Dialog);
        int[] windowPos = new int[2];
        mH265Warn.getLocationOnScreen(windowPos);
        int wSpace = mH265Popup.getWidth();
        // The popup's right edge meets the icon's left edge and its top aligns with the icon's
        // top: an icon at x 900 with a 600-px popup gives x 300.
        mH265Popup.showAtLocation(mH265Warn, Gravity.NO_GRAVITY, windowPos[0]-wSpace, windowPos[1]);
    }

}
