/*
 * Abstract base activity for a video player screen. onCreate inflates the shared layout and binds
 * the frame views, then calls initMpLib and initOsd in that order. It then hands the resulting
 * mediaCtrl to every frame view, and mLib to the surface view. Player events from the EventHandler
 * singleton reach uiHandler only between onResume and onPause or release. uiHandler updates the
 * wait overlay, play/pause icon, error state and capture thumbnail, and then passes every message
 * to the asynMsgExt hook. Subclasses must set mediaCtrl by the end of initOsd, because
 * initListener dereferences it at once.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.player.AbsPlayerController;
import com.bririrex.app.ui.player.FrameHorizontalShowView;
import com.bririrex.app.ui.player.FrameMapView;
import com.bririrex.app.ui.player.FrameSurfaceView;
import com.bririrex.app.ui.player.FrameVerticalShowView;
import com.bririrex.app.ui.player.LocalMediaController;
import com.bririrex.app.ui.player.MediaControllerBase;
import com.bririrex.app.ui.player.PlayerFrameLayout;
import com.bririrex.app.ui.player.PlayerStatusRelativeLayout;

import org.videolan.libvlc.EventHandler;

import app.callback.ResultCallback;
import app.core.AppConfig;
import app.ui3.WeakOwnerHandler;
import app.locale.LocaleFeatures;
import app.player.AbsMediaPlayer;
import prefs.Prefs;
import app.welneria.ScreenUtils;

public abstract class AbsPlayerActivity extends AbsMediaPageActivity {
    private static final String TAG = "AbsPlayerActivity";

    /**
     * Player created by the subclass in initMpLib; release() releases it and sets it to null, so
     * every later use checks for null.
     */
    protected AbsMediaPlayer mLib = null;
    protected SurfaceView mSurfaceView = null;
    protected MediaControllerBase mediaCtrl;
    protected PlayerStatusRelativeLayout mStatusView = null;
    protected View playerWaitView;
    protected TextView playerWaitText;
    protected FrameMapView frameMapView;
    protected FrameSurfaceView frameSurfaceView;
    protected FrameVerticalShowView frameVerShow;
    protected FrameHorizontalShowView frameHorShow;
    protected View playBtn;
    public ImageView ivPlayPause;
    protected ImageView srAddBtn;
    protected ProgressBar overlayProgress;
    protected SportHandlerView sportHandlerView;
    protected SportHandlerView sportHandlerWaterView;
    public  View        sportTipView;
    protected ImageView captureView;

    /**
     * These codes share the msg.what space with the numeric player event codes (265, 266, 274,
     * 4097) handled in the same switch, so new codes must not collide with them.
     */
    public  static final int CMD_VIDEO_OUT = 0;
    public  static final int CMD_HIDE_WAIT = 10;
    private static final int   CMD_CAPTURE_GONE = 2;
    protected static final int CMD_EXIT = 9;

    protected PlayerFrameLayout playerFrameLay;
    protected LinearLayout mediaCtrlView;

    /**
     * Last system UI visibility seen by the listener; it starts at -1, so the first callback never
     * counts as a repeat.
     */
    private int sysUiVisible = -1;
    /**
     * Once true, uiHandler drops all messages, including the asynMsgExt call, and onCreate stops
     * right after initOsd.
     */
    protected boolean isFinish = false;
    protected boolean isBuffering = false;
    protected String strVideoPath;
    private EventHandler eventHandler;
    /**
     * The owner is held through WeakOwnerHandler, so getOwner() can be null. Messages come from
     * the EventHandler registration and from this class's own delayed CMD_CAPTURE_GONE.
     */
    protected WeakOwnerHandler<AbsPlayerActivity> uiHandler = new WeakOwnerHandler<AbsPlayerActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinish) {
                return;
            }
            Object obj = msg.obj;
            switch (msg.what) {
                case CMD_VIDEO_OUT:
                    playerWaitView.setVisibility(View.GONE);
                    // The controller is shown when video output starts only when the owner is a
                    // LivePlayerActivity.
                    if (getOwner()!=null && getOwner() instanceof LivePlayerActivity) {
                        mediaCtrl.show();
                    }
                    break;
                case 265:
                    // The play/pause icon is shown only for a LocalMediaController whose cycleMode
                    // is 0.
                    if (mediaCtrl instanceof LocalMediaController && ((LocalMediaController) mediaCtrl).cycleMode == 0) {
                        ivPlayPause.setVisibility(View.VISIBLE);
                    }
                    break;
                case 266:
                    playerWaitText.setText(R.string.player_playing_err);
                    // obj is passed as error data only when it is a Bundle. playEnd(-1, ...) then
                    // marks the player PLAYER_ERR, because what is not 0.
                    Bundle error = obj!=null && obj instanceof Bundle ? (Bundle)obj : null;
                    playEnd(-1, error);
                    break;
                case 274:
                    // While isBuffering is true the wait view stays visible.
                    if (!isBuffering) {
                        playerWaitView.setVisibility(View.GONE);
                    }
                    break;
                case CMD_CAPTURE_GONE:
                    if (captureView!=null) {
                        // Clearing the bitmap drops the thumbnail reference as well as hiding the
                        // view.
                        captureView.setImageBitmap(null);
                        captureView.setVisibility(View.GONE);
                    }
                    break;
                case CMD_EXIT:
                    finish();
                    break;
                case 4097:
                    unSupportLocalPlay();
                    break;
                }

            // The hook runs after the built-in handling, for every code, including codes the
            // switch ignores.
            asynMsgExt(msg);
        }
    };

    protected void asynMsgExt(Message msg) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On each configuration change the player is asked to refresh. Only live playback also
        // updates the surface and frame layout for the new orientation.
        if (mLib!=null) {
            mLib.requestRefresh();
        }
        if (this instanceof LivePlayerActivity) {
            frameSurfaceView.onOrientationChanged(true, newConfig);
            playerFrameLay.updateOrientation(newConfig);
        }
        VLog.v(TAG, "onConfigurationChanged isLandscape = " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity_layout);
        //init views
        playBtn			= findViewById(R.id.play_pause);
        ivPlayPause		= findViewById(R.id.iv_play_pause);
        srAddBtn		= findViewById(R.id.sr_add_btn);
        overlayProgress	= findViewById(R.id.sr_overlay_progress);
        sportTipView    = findViewById(R.id.layout_sr_adding_text);
        captureView		= findViewById(R.id.capture_img_id);
        playerFrameLay	= findViewById(R.id.playerFramelayout);
        frameSurfaceView= findViewById(R.id.surface_view_lay);
        frameMapView	= findViewById(R.id.map_view_lay);
        frameVerShow	= findViewById(R.id.vertical_show_view);
        frameHorShow	= findViewById(R.id.horizontal_show_view);
        // The map view is restored from savedInstanceState here and saved in onSaveInstanceState.
        frameMapView.init(this, savedInstanceState);
        mSurfaceView	= frameSurfaceView.getContentView();
        frameSurfaceView.zoomEnabled = true;
        mStatusView		= findViewById(R.id.status_view);
        mStatusView.startRecordAnimation(null);

        // The listener is installed only when a navigation bar exists. When the system UI becomes
        // visible again, it brings back a hidden controller.
        if (ScreenUtils.hasNavigationBar()) {
            getWindow().getDecorView().findViewById(android.R.id.content).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Repeated callbacks with an unchanged visibility are ignored.
                    if (sysUiVisible == visibility) {
                        return;
                    }

                    if (!isFinish && visibility == View.SYSTEM_UI_FLAG_VISIBLE && !mediaCtrl.isShowing()) {
                        mediaCtrl.show();
                    }
                    sysUiVisible = visibility;
                }
            });
        }

        // player wait view
        playerWaitView= findViewById(R.id.video_loading);
        playerWaitText= findViewById(R.id.waitting_text);
        // The empty listener makes the wait view clickable, so taps on it are consumed and do not
        // reach the views beneath.
        playerWaitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // initMpLib must run first, because the next line hands mLib to the surface view; if the
        // subclass leaves it null, null is passed.
        initMpLib();
        frameSurfaceView.setMediaPlayerLib(mLib);
        initOsd();
        // A subclass can set isFinish in initMpLib or initOsd to skip the listener setup and the
        // controller hand-off below.
        if (isFinish) {
            return;
        }
        initListener();
        initPageData(strVideoPath);
        frameSurfaceView.setMediaCtrl(mediaCtrl);
        frameMapView.setMediaCtrl(mediaCtrl);
        frameVerShow.setMediaCtrl(mediaCtrl);
        frameHorShow.setMediaCtrl(mediaCtrl);
        playerFrameLay.setMediaCtrl(mediaCtrl);
        isAutoGrivate = LocaleFeatures.isAlwaysEnabled(null);
        if(!(Boolean) Prefs.getValue("port_liveplayeractivity_tagboolean", Boolean.FALSE) && this instanceof LivePlayerActivity) ;
        ScreenUtils.setFullScreen(this, true);
        ScreenUtils.hasNavigationBar();
    }

    public String getStrVideoPath() {
        return strVideoPath;
    }

    public void setStrVideoPath(String strVideoPath) {
        this.strVideoPath = strVideoPath;
    }

    public MediaControllerBase getMediaCtrl() {
        return mediaCtrl;
    }

    @Override
    public void onDestroy() {
        // release() runs first, so the player stops and event delivery is unregistered before the
        // views are torn down. The rest shares one try, so an exception skips the remaining steps
        // and is only logged.
        super.onDestroy();
        release();
        try {
            if (uiHandler !=null ) {
                uiHandler.removeMessages(CMD_CAPTURE_GONE);
                uiHandler.removeMessages(CMD_EXIT);
                uiHandler.cancelAll();
            }
            if (mediaCtrl!=null) {
                mediaCtrl.release();
            }
            if (frameMapView !=null) {
                frameMapView.release();
                // The map view is set to null so the null checks in onLowMemory, onPause and
                // onResume skip it after destruction.
                frameMapView = null;
            }
            if (playerFrameLay !=null) {
                playerFrameLay.release();
            }
            if (this instanceof LivePlayerActivity) {
                frameSurfaceView.onOrientationChanged(false, null);
            }
        }catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; all other keys go to the parent.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // The controller may settle the back press later: a true result dismisses it and finishes
        // the activity.
        ResultCallback callback = new ResultCallback() {
            @Override
            public Object callBack(Object obj) {
                if ((boolean)obj) {
                    mediaCtrl.dismiss(true);
                    finish();
                }
                return null;
            }
        };
        // A true return finishes at once; otherwise the callback decides. The back key is consumed
        // either way.
        if (mediaCtrl.dismissWithCallback(true, callback)) {
            finish();
        }
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (frameMapView !=null) {
            frameMapView.trimMemory();
        }
        if (playerFrameLay != null) {
            playerFrameLay.refreshMap();
        }
    }

    @Override
    public void onPause() {
        VLog.v(TAG, "onPause");
        super.onPause();
        // Player events stop reaching uiHandler while paused; onResume registers them again.
        unRegistePlayerMsgNotifier();
        if (frameMapView !=null) {
            frameMapView.pause();
        }
        playerFrameLay.hideMap();
        if (this instanceof LivePlayerActivity) {
            frameSurfaceView.onOrientationChanged(false, null);
        }
    }

    @Override
    public void onResume() {
        VLog.v(TAG, "onResume");
        super.onResume();

        registePlayerMsgNotifier();
        if (frameMapView!=null) {
            frameMapView.resume();
        }
        playerFrameLay.reloadFrame();
        Configuration configuration = this.getResources().getConfiguration();
        if (null != configuration) {
            // On resume only a landscape configuration notifies the surface view, and this applies
            // to every subclass, not only live playback.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                frameSurfaceView.onOrientationChanged(true, configuration);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (frameMapView !=null) {
            frameMapView.saveState(outState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //在屏幕不可见时，隐藏控制器
        if (mediaCtrl.canAutoHide()) {
            mediaCtrl.dismiss(false);
        }
    }

    protected void unSupportLocalPlay() {

    }

    private void initPageData(String strVideoPath) {
        StringUtils.isEmpty(strVideoPath);
    }

    /**
     * 注册player消息回调
     */
    private void registePlayerMsgNotifier() {
        // Unlike the unregister path, this assumes mediaCtrl is non-null. The same singleton is
        // fetched on both paths, so add and remove act on one object.
        eventHandler = EventHandler.getInstance();
        mediaCtrl.registerEventHandler(eventHandler);
        eventHandler.addHandler(uiHandler);
    }

    /**
     * 反注册player消息回调
     */
    private void unRegistePlayerMsgNotifier() {
        // mediaCtrl is checked because this also runs from release() during onDestroy.
        eventHandler = EventHandler.getInstance();
        if (mediaCtrl != null) {
            mediaCtrl.unregisterEventHandler(eventHandler);
        }
        eventHandler.removeHandler(uiHandler);
    }

    /**
     * 释放播放器
     */
    public void release() {
        VLog.v(TAG, "release...");
        try {
            if (mLib != null) {
                VLog.v(TAG, "player mLib stop.");
                mLib.release();
                mLib.play();
                mLib = null;
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        try {
            unRegistePlayerMsgNotifier();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * what 0 gives PLAYER_END and any other value, such as the -1 from message 266, gives
     * PLAYER_ERR. data is not used here.
     */
    public void playEnd(int what, Bundle data) {
        if (mLib!=null) {
            mLib.setState(what!=0 ? AbsMediaPlayer.PlayerState.PLAYER_ERR : AbsMediaPlayer.PlayerState.PLAYER_END);
        }
    }

    public void hideStatusBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears FLAG_FULLSCREEN through the window attributes and also clears FLAG_LAYOUT_NO_LIMITS.
     */
    public void showStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Called before the surface view receives mLib, so it must assign mLib.
     */
    protected abstract void initMpLib();

    /**
     * Runs after initMpLib; mediaCtrl must be set by the time it returns.
     */
    protected abstract void initOsd();

    private void initListener() {
        mediaCtrl.addVisibilityListener(new AbsPlayerController.VisibilityListener() {

            @Override
            public void onVisibilityChanged(boolean isShowing) {
                ScreenUtils.hasNavigationBar();
            }
        });

        // A single tap shows a hidden controller, or hides a shown one only when canAutoHide
        // allows it.
        frameSurfaceView.setOnSingleClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mediaCtrl == null) return;
                if (mediaCtrl.isShowing()) {
                    if (mediaCtrl.canAutoHide()) {
                        mediaCtrl.dismiss(true);
                    }
                } else {
                    mediaCtrl.show();
                }
            }
        });
        captureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path comes from the tag that showCaptureThumb sets.
                String strPath = (String)view.getTag();
                Intent intent = new Intent(AbsPlayerActivity.this, ImagePagerActivity.class);
                intent.putExtra("imgs_extr", new String[]{strPath});
                intent.putExtra("img_pos", 0);
                startActivity(intent);
            }
        });
    }

    /**
     * With frame capture, the snapshot goes to the surface view in landscape or the vertical view
     * otherwise. Without it, a square thumbnail the size of capture_thumb_width is shown and
     * hidden again by CMD_CAPTURE_GONE after 5 * 1000 = 5000 ms.
     */
    public void showCaptureThumb(String strPath) {
        if (AppConfig.useFrameCapture) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                frameSurfaceView.showSnapshot(strPath);
            }else {
                frameVerShow.showSnapshot(strPath);
            }
        }else {
            captureView.setVisibility(View.VISIBLE);
            captureView.setTag(strPath);
            captureView.setImageBitmap(ImgUtils.getImageThumbnail(strPath, getResources().getDimensionPixelSize(R.dimen.capture_thumb_width), getResources().getDimensionPixelSize(R.dimen.capture_thumb_width)));
            if (uiHandler !=null ) {
                uiHandler.sendEmptyMessageDelayed(CMD_CAPTURE_GONE, 5*1000);
            }
        }
    }

    /**
     * The image URL is resolved and set only when showing; hiding just changes visibility. Nothing
     * happens when the surface view or its cover image is missing.
     */
    public void showVideoCover(boolean show ,String url, String thumbCacheKey, int width, int height) {
        if (frameSurfaceView != null && frameSurfaceView.coverImage != null) {
            if (show) {
                String realUrl = RemoteUtils.getImgDownUrls(url, width, height);
                frameSurfaceView.coverImage.setImageUrl(realUrl, thumbCacheKey);
            }
            frameSurfaceView.coverImage.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }
}
