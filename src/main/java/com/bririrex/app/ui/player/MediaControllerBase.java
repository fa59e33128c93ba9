/*
 * Drives the on-screen controls of a video player. One message handler receives player events and
 * this class's own timed messages, and uses them to update the play/pause button, the time text
 * and the hints, and to hide the overlay after enough refreshes. Button touches and the seek bar
 * act on the player object and reset the hide counter, and the seeking flag holds back the refresh
 * loop during a drag. A separate heartbeat loop, started by setPlayTime and stopped by resetTimer
 * or release, turns the player's reported duration into progress steps for onProgress. Brightness,
 * volume, battery, title and full-screen layout are handled here, while subclasses supply the
 * layout, extra message handling and the empty hooks.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import org.videolan.libvlc.EventHandler;

import app.callback.ResultCallback;
import config.Constants;
import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import dialog.BottomDialog;
import gps.IntHolder;
import app.ui3.WeakOwnerHandler;
import app.device3.PhoneManager;
import app.player.AbsMediaPlayer;
import app.player.AbsMediaPlayer.PlayerState;
import app.player.PlayerException;
import app.player.PlayerListener;
import sport.SportHandlerMgr;
import prefs.Prefs;
import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;

/**
 * Subclasses must implement initLayout and handleCustomMessage. They can override hooks such as
 * isLive, canPlay, getPlayerType, onProgress and the icon getters to change behaviour without
 * touching the handler.
 */
public abstract class MediaControllerBase extends AbsPlayerController implements View.OnClickListener{
    /**
     * Every code handled in the switch below, including MSG_SET_PROGRESS (2) declared further
     * down, must keep a distinct value, because duplicate case labels do not compile.
     */
    private static final int MSG_UPDATE_STATE = 0;
    //播放浮层，每隔500ms更新一次界面
    private static final int MSG_REFRESH = 3;
    private static final int MSG_HINT_HIDE = 4;
    private static final int MSG_HINT_SHOW = 5;
    /**
     * Posted only by startHeartbeat and by itself, so at most one heartbeat chain runs once
     * resetTimer has removed pending ones.
     */
    private static final int MSG_HEARTBEAT = 4370;
    //播放器事件
    private static final int MSG_PLAYING = 260;
    private static final int MSG_PAUSED = 261;
    private static final int MSG_STOPPED = 262;
    private static final int MSG_END_REACHED = 265;
    private static final int MSG_ERROR = 266;
    private static final int MSG_POSITION_CHANGED = 268;
    private static final int MSG_UNSUPPORTED = 4097;
    
    protected static final String TAG = "VMediaController";

    protected WeakOwnerHandler<MediaControllerBase> uiHandler;
    protected ResultCallback resultCallback;
    public ImageView fullScreenButton;
    protected ImageView playPauseButton;
    private float aspectRatio;
    /**
     * Counts refresh messages since the last user interaction. The overlay may auto-hide once this
     * passes 10, which at the 500 ms interval is about 5.5 s.
     */
    protected int refreshCount = 0;
    /**
     * -1 means not yet read from the system. The first adjustBrightness call fills it in, and
     * volume works the same way in adjustVolume.
     */
    private int brightness = -1;
    private int volume = -1;
    /**
     * True while the seek bar is being dragged. scheduleRefresh posts nothing while it is set, and
     * onStopTrackingTouch clears it.
     */
    protected boolean seeking = false;
    protected String fileName = "";
    public String mediaPath;
    /**
     * Holds the player type of the last successful playUrl or playUrlAt call and stays -1 until
     * one succeeds.
     */
    public int trackIndex = -1;
    /**
     * Milliseconds between MSG_REFRESH messages.
     */
    protected int refreshInterval = 500;
    protected PlayerFrameLayout frameLayout;
    /**
     * Play time in seconds at which the heartbeat started. Progress values are reported as this
     * start plus the elapsed steps.
     */
    private long startPosition;
    /**
     * Holds the tick argument given to setPlayTime. updatePlayTime subtracts it from
     * mpLib.getDuration() to get the elapsed amount.
     */
    private long baseTime;
    private long currentSeconds = 0;//当前的秒数,累加
    /**
     * Index of the last step reported to onProgress, where 0 means none yet.
     */
    private int lastTick = 0;
    /**
     * Counts steps reported since currentSeconds last advanced by one.
     */
    private int tickCount;
    /**
     * Steps per second, taken from the device speed in startHeartbeat.
     */
    private int refreshDivisor = 1;
    /**
     * Milliseconds between heartbeat messages: 300 at speed 1, otherwise 30.
     */
    private int refreshDelay = 30;
    protected int displayMode = Constants.DEFAULT_DISPLAY_MODE;
    public boolean cropEnabled = false;
    
    private TextView hintView;
    protected TextView titleView;
    protected TextView timeView;
    protected TimeCropSeekBar cropSeekBar;
    protected SeekBar seekBar;
    private View backButton;
    protected ImageView snapshotButton;
    protected ImageView recButton;
    protected View cropHintView;
    
    /**
     * When true, onPlayerClick ignores play/pause. onClick for R.id.pause does not check this
     * flag.
     */
    public boolean locked;
    public SportHandlerMgr sportManager ;
    
    protected long savedPosition;
    private long seekPosition;
    protected BottomDialog overlayPopup;
    
    private ImageView batteryIcon ;
    private ImageView chargingIcon ;
    private TextView batteryText ;
    private TextView timeText ;
    
    public MediaControllerBase(AbsActionbarActivity activity, AbsMediaPlayer mpLib, View showView) {
        super(activity, mpLib, showView);
        // Each message goes through the switch below and is then passed to handleCustomMessage, so
        // subclasses also see the built-in codes.
        uiHandler = new WeakOwnerHandler<MediaControllerBase>(this) {
            @Override
            public void handleMessage(Message msg) {
                if(uiHandler == null){
                    return;
                }
                switch (msg.what) {
                    case MSG_UPDATE_STATE:
                        updatePlayState(mpLib.getState());
                        break;
                    case MSG_POSITION_CHANGED:
                        onPositionChanged();
                        break;
                    /*播放状态改变*/
                    case MSG_PLAYING:
                        // The state is written from the event, so mpLib's state follows the events
                        // delivered here. scheduleRefresh restarts the refresh loop now that
                        // playback runs.
                        mpLib.setState(PlayerState.PLAYER_PLAYING);
                        playPauseButton.setImageResource(getPlayIcon());
                        scheduleRefresh(true);
                        playPauseButton.setEnabled(true);
                        // In crop mode the crop seek bar is hidden and the crop hint shown while
                        // playing.
                        if(cropEnabled && cropSeekBar != null && cropHintView != null){
                            cropSeekBar.setVisibility(View.INVISIBLE);
                            cropHintView.setVisibility(View.VISIBLE);
                        }
                        // The full-screen layout is applied only when PhoneManager.enabledFlag is
                        // set and a full-screen button exists. The saved preference chooses
                        // between the full and fitted layouts.
                        if((PhoneManager.enabledFlag) && fullScreenButton != null){
    	                    // Float division: 1920 / 1080 gives about 1.78. A zero height gives
    	                    // Infinity or NaN instead of an exception. setFullScreenAdapter
    	                    // replaces values that are not above 0 or are infinite with 16/9.
    	                    aspectRatio = (float)mpLib.getVideoWidth()/mpLib.getVideoHeight() ;
    	                    fullScreenButton.setVisibility(View.VISIBLE);
    	                    boolean isFull = (Boolean) Prefs.get("app_is_flow_control_first_tagboolean", false);
                            if(isFull){
                                fullScreenButton.setImageResource(R.drawable.full_screen_close);
                            }else {
                                fullScreenButton.setImageResource(R.drawable.full_screen_open);
                            }
                            setFullScreenAdapter(isFull);
                        }
                        break;
                    case MSG_PAUSED:
                        mpLib.setState(PlayerState.PLAYER_PAUSE);
                        playPauseButton.setImageResource(getPauseIcon());
                        playPauseButton.setEnabled(true);
                        break;
                    case MSG_STOPPED:
                        mpLib.setState(PlayerState.PLAYER_STOP);
                        playPauseButton.setImageResource(getPauseIcon());
                        playPauseButton.setEnabled(true);
                        break;
                    case MSG_END_REACHED:
                        // A player that implements PlayerListener handles the end itself.
                        // Otherwise the controller marks the end, stops the player, re-enables the
                        // button and calls playEnd(0, null), so the activity must be an
                        // AbsPlayerActivity or the cast throws ClassCastException.
                        if(mpLib instanceof PlayerListener){
                            ((PlayerListener)mpLib).onStateChanged();
                        }else{
                            VLog.v(TAG, "EventHandler.MediaPlayerEndReached mpLib.setStatus(PLAYER_STATUS.PLAYER_END);");	
                            mpLib.setState(PlayerState.PLAYER_END);
                            playPauseButton.setImageResource(getPauseIcon());
                            VLog.v(TAG, "play ended ,stop it again.");
                            mpLib.stop();
                            playPauseButton.setEnabled(true);
                            ((AbsPlayerActivity)activity).playEnd(0, null);
                        }
                        break;
                    case MSG_ERROR:
                    	// The button is re-enabled here so a togglePlay that disabled it can be
                    	// retried after an error.
                    	mpLib.setState(PlayerState.PLAYER_ERR);
                        playPauseButton.setImageResource(getPauseIcon());
                        playPauseButton.setEnabled(true);
                        if(mpLib instanceof PlayerListener){
                        	VLog.e(TAG, "EventHandler.MediaPlayerEncounteredError: singleFilePlayEnd");
                            ((PlayerListener)mpLib).onStateChanged();
                        }
                        break;
                    case MSG_UNSUPPORTED:
                        VLog.v(TAG, "case EventHandler.MediaPlayUnsupport:");
                        if (mpLib != null) {
                            VLog.v(TAG, "mpLib.getStatus()" + mpLib.getState());
                            // Forwarded only when the player already reports PLAYER_END; in any
                            // other state the message is just logged.
                            if (mpLib.getState() == PlayerState.PLAYER_END && mpLib instanceof PlayerListener) {
                                ((PlayerListener) mpLib).onStateChanged();
                            }
                        }
                        break;
                    case MSG_REFRESH:
                        // Removing pending refreshes first keeps a single refresh chain running,
                        // even when scheduleRefresh or onStopTrackingTouch has already posted one.
                        uiHandler.removeMessages(MSG_REFRESH);
                        refreshCount++;
                        // The chain continues only while the overlay is showing. After a hide it
                        // stops until onPrepareShow or a playing event starts it again.
                        if (isShowing()) {
                            updatePlayState(mpLib.getState());
                            // Hiding happens on the 11th refresh without user input.
                            // isOverlayShowing pins the counter at 11 while a popup is open, so
                            // the hide waits until the popup closes and the next refresh runs.
                            if(canAutoHide() && refreshCount > 10 && !isOverlayShowing()) {
                                VLog.v(TAG, "mRefreshCount hide OSD.");
                                dismiss(false);
                                refreshCount = 0;
                            }
                            // While playing, scheduleRefresh is used, so a drag in progress ends
                            // the chain. In other states the refresh is posted directly.
                            if (mpLib.getState() == PlayerState.PLAYER_PLAYING) {
                                scheduleRefresh(true);
                            } else {
                                uiHandler.sendEmptyMessageDelayed(MSG_REFRESH, refreshInterval);
                            }
                        }
                        break;
                    case MSG_HEARTBEAT:
                    	// Repeats every refreshDelay ms until resetTimer removes pending heartbeat
                    	// messages.
                    	updatePlayTime();
                    	uiHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, refreshDelay);
                        break;
                    case MSG_HINT_HIDE:
                        if(hintView != null)
                            hintView.setVisibility(View.INVISIBLE);
                        break;
                    case MSG_HINT_SHOW:		
                        /*3秒后提示消失*/
                        uiHandler.removeMessages(MSG_HINT_HIDE);
                        uiHandler.sendEmptyMessageDelayed(MSG_HINT_HIDE, 3000);
                        break;
                    case MSG_SET_PROGRESS:
                        if(timeView != null)
                            setTimeText(timeView, msg.arg1, msg.arg2);
                        break;
                    default:
                        break;
                }
                // Runs for every message, including the codes already handled above.
                handleCustomMessage(msg);
            }
        };
    }
    
    protected abstract void initLayout();
    
	public void registerEventHandler(EventHandler eventHandler) {
		// Once added, the EventHandler can deliver its player event messages to uiHandler. Pair
		// this with unregisterEventHandler on the same EventHandler.
		eventHandler.addHandler(uiHandler);
	}

	public void unregisterEventHandler(EventHandler eventHandler) {
		eventHandler.removeHandler(uiHandler);
	}
    
    public boolean isLive(){
        // The base class treats all playback as live, so getPlayTime returns Integer.MAX_VALUE
        // unless a subclass overrides this.
        return true;
    }
    
    public void onSnapshot(){
        
    }
    
    @Override
    protected void initViews(View contentView) {
        // Views are looked up in the view field. initSeekBar needs seekBar to be found first, and
        // initLayout runs last so subclass code can use the views set here.
        hintView = (TextView) view.findViewById(R.id.control_hint);
        titleView = (TextView) view.findViewById(R.id.player_video_title);
        // The intent's data string, when present, becomes the initial title.
        String t = activity.getIntent().getDataString();
        if(!StringUtils.isEmpty(t)){
            setTitle(t);
        }
    	backButton = view.findViewById(R.id.title_back);
    	backButton.setOnClickListener(this);
    	snapshotButton = (ImageView) view.findViewById(R.id.menu_snapshot);
    	snapshotButton.setOnClickListener(this);
		
    	seekBar = (SeekBar)view.findViewById(R.id.timeseek_bar);
    	playPauseButton = (ImageView) view.findViewById(R.id.pause);
        playPauseButton.setOnClickListener(this);
        
        recButton = (ImageView) view.findViewById(R.id.player_menu_rec);
        recButton.setOnClickListener(this);
        // The tag holds a Boolean flag starting at false.
        recButton.setTag(false);
        
        View timeBatteryLayout = (View) view.findViewById(R.id.time_battery_layout);
        
        chargingIcon = (ImageView) view.findViewById(R.id.battery_charging_image);//电池充电中图标
        batteryIcon = (ImageView) view.findViewById(R.id.battery_level_image);//电池电量icon
        batteryText = (TextView) view.findViewById(R.id.battery_level_text);//电池电量
        timeText = (TextView) view.findViewById(R.id.time_text);//时间
        initSeekBar();
        initLayout();
    }
    
    public void setTitle(String title) {
        if(title == null){
            title = "";
        }else{
            int i = title.lastIndexOf('/');
            if(i != -1){
                title = title.substring(i + 1);
            }
        }
        fileName = title;
        titleView.setText(fileName);
    }
    
    public void onPlayerClick(View v, ResultCallback callback) {
        if (v.getId() == R.id.menu_snapshot || v.getId() == R.id.sanpshot_img_btn) {
            // Both snapshot ids are routed through snapshotButton's click, so onClick handles them
            // like a direct tap.
            snapshotButton.performClick();
        } else if (v.getId() == R.id.play_pause) {
            if(!locked)
                togglePlay();
        }
    }
    
    protected void setTimeText(TextView tv, long time, int length) {
        // Negative values are shown by their absolute value. For example, -125000 ms becomes 125
        // s, which gives 5 seconds and 2 minutes, shown as "02:05".
        time = Math.abs(time);
        time /= 1000;
        int secondsLength = (int) (time % 60);
        time /= 60;
        int minuteLength = (int) (time % 60);
        time /= 60;
        long hoursLength = time;
        /*设置时间数据*/
        tv.setText(String.format("%02d:%02d", minuteLength, secondsLength));
    }
    
    public void setFrameLayout(PlayerFrameLayout frameLayout){
        this.frameLayout = frameLayout;
    }

    public void setResultCallback(ResultCallback resultCallback){
        this.resultCallback = resultCallback;
    }

	protected abstract void handleCustomMessage(Message msg);
    
    protected void scheduleRefresh(boolean clearMsg) {
        // While seeking nothing is posted. With clearMsg false nothing is posted either. Pending
        // refreshes are not removed here, because MSG_REFRESH removes them when it runs.
        if (seeking) {
            return;
        }
        if(clearMsg)
            uiHandler.sendEmptyMessageDelayed(MSG_REFRESH, refreshInterval);
    }
    
    @Override
    public void onPrepareShow() {
        // Resetting the counter gives the overlay a full hide delay each time it is about to show.
        // The refresh loop starts here only when already playing.
        refreshCount = 0;
        if(mpLib.getState() == PlayerState.PLAYER_PLAYING){
            scheduleRefresh(true);
        }
        updateBattery();
    }
    
    public void updateBattery() {
    	PhoneManager phoneManager = AppServices.getInstance().phoneManager;
    	// Icon mapping by percent: above 95 gives level 5, above 70 level 4, above 50 level 3,
    	// above 25 level 2, 5 or below level 0, and 6 to 25 keeps level 1. For example, 60% shows
    	// level 3.
    	int batteryCapacity = phoneManager.sysInfoManager.getBatteryState().getPercent();
    	int batteryLevelIcon = R.drawable.battery_level_1;
    	if(batteryCapacity > 95){
    		batteryLevelIcon = R.drawable.battery_level_5;
    	}else if(batteryCapacity > 70){
    		batteryLevelIcon = R.drawable.battery_level_4;
    	}else if(batteryCapacity > 50){
    		batteryLevelIcon = R.drawable.battery_level_3;
    	}else if(batteryCapacity > 25){
    		batteryLevelIcon = R.drawable.battery_level_2;
    	}else if(batteryCapacity <= 5){
    		batteryLevelIcon = R.drawable.battery_level_0;
    	}
    	
    	// While charging, the lowest two bands switch to charging icons: 5% or below gives
    	// charging 0 and 6 to 25% charging 1. Higher levels keep the normal icon with the charging
    	// badge shown.
    	if(phoneManager.sysInfoManager.getBatteryState().isCharging()){
    		chargingIcon.setVisibility(View.VISIBLE);
    		if(batteryCapacity <= 5){
	    		batteryLevelIcon = R.drawable.battery_charging_0;
	    	}else if(batteryCapacity <= 25){
	    		batteryLevelIcon = R.drawable.battery_charging_1;
	    	}
    	}else{
    		chargingIcon.setVisibility(View.GONE);
    	}
    	
    	batteryIcon.setImageResource(batteryLevelIcon);
    	batteryText.setText(batteryCapacity + "%");
    	timeText.setText(TimeUtils.formatTimeShort(System.currentTimeMillis(), true));
    }
    
    protected void updatePlayState(PlayerState playerStatus) {
    	// Only the button is updated. PLAYER_STOP and any state not listed below leave it
    	// unchanged.
    	Log.v(TAG, "playerStatus:"+playerStatus);
    	if (playerStatus == PlayerState.PLAYER_IDLE) {
	        playPauseButton.setEnabled(true);
	        playPauseButton.setImageResource(getPauseIcon());
        } else if (playerStatus == PlayerState.PLAYER_PREPARED
	                || playerStatus == PlayerState.PLAYER_PLAYING) {
	        playPauseButton.setEnabled(true);
	        playPauseButton.setImageResource(getPlayIcon());
        }else if (playerStatus == PlayerState.PLAYER_PAUSE || playerStatus == PlayerState.PLAYER_END || playerStatus == PlayerState.PLAYER_ERR) {
	        playPauseButton.setEnabled(true);
	        playPauseButton.setImageResource(getPauseIcon());
        }
    }
    
    protected boolean isOverlayShowing(){
        // Returns true only in crop mode while the surface popup or overlayPopup is showing. The
        // caller in MSG_REFRESH then skips the auto-hide, and clamping refreshCount to 11 keeps it
        // just past the threshold instead of growing.
        if(!cropEnabled){
            return false;
        }else if(frameLayout != null && frameLayout.surfaceView != null && frameLayout.surfaceView.isPopupShowing()){
            if(refreshCount > 10){
                refreshCount = 11;//浮层显示时限制计数
            }
            return true;
        }else if(overlayPopup != null && overlayPopup.isShowing()){
            if(refreshCount > 10){
                refreshCount = 11;//浮层显示时限制计数
            }
            return true;
        }else{
            return false;
        }
    }
    
    @Override
    public void onClick(View v) {
        // Any click restarts the auto-hide delay.
        refreshCount = 0;
        if(v.getId() == R.id.pause){
            togglePlay();
        }else if(v.getId() == R.id.title_back || v.getId() == R.id.back_img_btn){
            toggleAutoGravity(false);
        }else if(v.getId() == R.id.menu_snapshot || v.getId() == R.id.menu_snapshot_mode_layout){
            onSnapshot();
        }else if(v.getId() == R.id.full_srceen_adater_img){
            // Flips the stored full-screen preference and applies the new value, so the next
            // MSG_PLAYING uses the same choice.
            boolean isFull = (Boolean) Prefs.get("app_is_flow_control_first_tagboolean", false);
            Prefs.put("app_is_flow_control_first_tagboolean", !isFull); 
            setFullScreenAdapter(!isFull);
        }
    }

	public void adjustBrightness(final int delta) {
	    // The first call starts from the current system brightness, scaled to 0..100. The
	    // result is clamped to 0..100. If it does not change, only the hint is shown.
	    if (brightness < 0) {
	        brightness = Settings.System.getInt(activity.getContentResolver(),
	                Settings.System.SCREEN_BRIGHTNESS, 255) * 100 / 255;
	    }
	    // Example: a system brightness of 128 reads as 128 * 100 / 255 = 50. A delta of +10 gives
	    // 60, which is written back as 60 * 255 / 100 = 153 and sets the window brightness to 0.6.
	    int value = brightness + delta;
        if (value > 100) {
            value = 100;
        }
        if (value < 0) {
            value = 0;
        }
        // At a limit, such as 100 plus a positive delta, the value does not change, so nothing is
        // written and only the hint appears.
        if (value == brightness) {
            if(AppConfig.isCarDevice()){
                showHintText("" + value, activity.getString(R.string.player_brightness_car));
            }else{
                showHint(activity.getString(R.string.player_brightness) + value);
            }
            return;
        }
        brightness = value;
        //--------这样会导致所有应用的亮度都被改变。
        Settings.System.putInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 
                (int)(brightness * 255 / 100));
        //-------
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        float f = ((float)brightness)/100;
        // A value of 0 gives f = 0, so the window brightness keeps its previous value while the
        // system setting is still written as 0.
        if(f > 0 && f <= 1){
            lp.screenBrightness = f; //0到1之间
        }
        activity.getWindow().setAttributes(lp);
        //--------
        if(AppConfig.isCarDevice()){
            showHintText("" + value, activity.getString(R.string.player_brightness_car));
        }else{
            showHint(activity.getString(R.string.player_brightness) + value);
        }
	}

	public void adjustVolume(final int delta) {
		// The first call starts from the current music stream volume, scaled to 0..100. The
		// result is clamped to 0..100.
		if (volume < 0) {
			AudioManager cur = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			volume = cur.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
					/ cur.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		// Example: with a maximum of 15 and a current level of 7, volume starts at 7 * 100 / 15 =
		// 46. A delta of +10 gives 56, which is set as 56 * 15 / 100 = 8.
		int value = volume + delta;
		if (value > 100) {
            value = 100;
        }
        if (value < 0) {
            value = 0;
        }
        if (value == volume) {
            if(AppConfig.isCarDevice()){
                showHintText("" + value, activity.getString(R.string.volume_hint_car));
            }else{
                showHint(activity.getString(R.string.volume_hint) + value);
            }
            return;
        }
        volume = value;
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division rounds down, so small steps can map to the same stream level while the
        // cached percentage still changes.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume * max / 100, 0);
        if(AppConfig.isCarDevice()){
            showHintText("" + value, activity.getString(R.string.volume_hint_car));
        }else{
            showHint(activity.getString(R.string.volume_hint) + value);
        }
	}
	
	 protected void showHint(String hint) {
		 // The hint is hidden again 3 s later through MSG_HINT_SHOW and MSG_HINT_HIDE.
		 hintView.setText(hint);
		 hintView.setVisibility(View.VISIBLE);
		 uiHandler.sendEmptyMessage(MSG_HINT_SHOW);
	 }
	 
	 protected void showHintText(String hint, String title) {
		 // The title is placed before the value, for example the brightness label followed by
		 // "60".
		 hintView.setText(title + hint);
		 hintView.setVisibility(View.VISIBLE);
		 uiHandler.sendEmptyMessage(MSG_HINT_SHOW);
	 }
    
    public void onFrameChanged(){
        
    }
    
    public void updateControls(){
        
    }
    
    protected void onPositionChanged(){
    	
    }
    
    protected void setFullScreenAdapter(final boolean isFull) {
    	// Needs frameLayout.surfaceView and fullScreenButton to be set, because both are used
    	// without null checks below.
    	if(frameLayout == null){
    		VLog.i(TAG, "setFullScreenAdater playerFrameLayout==null");
    		return;
    	}
    	int navHeight = ScreenUtils.getNavBarHeight(activity, true);
    	DisplayMetrics dm = ScreenUtils.getDisplayMetrics(activity);
    	aspectRatio = aspectRatio > 0 && !Float.isInfinite(aspectRatio) ? aspectRatio:(float)16/9;
    	VLog.v(TAG, "setFullScreenAdater isfull:"+isFull+" "+aspectRatio + " " + mpLib.getVideoWidth() + " " + mpLib.getVideoHeight());
		if(isFull){
    		fullScreenButton.setImageResource(R.drawable.full_screen_close);
    		frameLayout.surfaceView.zoomEnabled = true;
    		mpLib.setMargins(0, 0, 0, 0);
            mpLib.setParentWidth(dm.widthPixels);
            mpLib.setParentHeight(dm.heightPixels);
		}else{
			fullScreenButton.setImageResource(R.drawable.full_screen_open);
			frameLayout.surfaceView.zoomEnabled = false;
			// The video is fitted to the screen height at aspectRatio and centered in the width
			// left after the navigation bar. For example, a 2340x1080 screen with a 126 px bar at
			// 16/9 gives a width of 1920 and side margins of (2340 - 126 - 1920) / 2 = 147.
			mpLib.setMargins((int)((dm.widthPixels -navHeight-dm.heightPixels * aspectRatio) / 2), 0,
                    (int)((dm.widthPixels - navHeight-dm.heightPixels * aspectRatio)/2), 0);
            mpLib.setParentWidth((int)(dm.heightPixels * aspectRatio));
            mpLib.setParentHeight(dm.heightPixels);
		}
		// Asks the player to apply the new margins and parent size.
		mpLib.requestRefresh();
	}
    
    public void playUrl(String url, int playerType){
        if(mpLib == null){
            return;
        }
        mediaPath = url;
        try{
            // On a PlayerException the player is prepared and the same call is tried once more.
            // trackIndex changes only when a call succeeds, and a second failure is only logged.
            mpLib.getIntOption(mediaPath, playerType);
            trackIndex = playerType;
        }catch (PlayerException e) {
            VLog.e(TAG, e);
            try{
                mpLib.prepare();
                mpLib.getIntOption(mediaPath, playerType);
                trackIndex = playerType;
            }catch (PlayerException e1) {
                VLog.e(TAG, e1);
            }
        }
    }
    
    public void playUrlAt(String url, int playerType, int millis){
        if(mpLib == null){
            return;
        }
        mediaPath = url;
        try{
            // Works like playUrl but also passes the start offset in milliseconds to the player.
            mpLib.getIntOption(mediaPath, playerType, millis);
            trackIndex = playerType;
        }catch (PlayerException e) {
            VLog.e(TAG, e);
            try{
                mpLib.prepare();
                mpLib.getIntOption(mediaPath, playerType, millis);
                trackIndex = playerType;
            }catch (PlayerException e1) {
                VLog.e(TAG, e1);
            }
        }
    }
    
    public void onMediaInfo(IntHolder intValue, boolean isAnyNal) {
	}
    
	public void switchDevice() {
		VLog.v(TAG, "switchDev");
	}
    
    /*
     * type: 0 开始计时, 1 计时刷新, 2 停止计时
     */
    public void onProgress(int type, long currentTime){}
    
    public int getPlayerType(){
        // The player type that togglePlay uses when starting playback.
        return 2;
    }
    
    public void setPlayTime(long currentTime, long tick){
        currentSeconds = currentTime;
        startPosition = currentTime;
        // Integer.MAX_VALUE or more acts as the "no time" mark. It stops the heartbeat through
        // resetTimer, and any smaller value restarts the heartbeat from this time.
        if(startPosition >= Integer.MAX_VALUE){
            resetTimer();
        }else{
            startHeartbeat(currentSeconds, tick);
        }
    }
    
    private void startHeartbeat(long currentTime, long tick) {
        //currentTime:seconds
        lastTick = 0;
        currentSeconds = currentTime;
        startPosition = currentTime;
        baseTime = tick;
        tickCount = 0;
        VLog.v(TAG, "startHeartbeatTimer " + currentSeconds + " " + TimeUtils.formatFull(currentSeconds * 1000, false));
        Device currentDevice = AppServices.getInstance().deviceManager.getCurrentDevice();
        // The step rate is the larger of the two device values, and 0 becomes 1. For example,
        // values 4 and 2 give 4 steps per second.
        int speed = Math.max(currentDevice.getTopDev().streamIndex, currentDevice.getTopDev().reconnectTimes);
        if(speed == 0){
            speed = 1;
        }
        // For mode 1 models the method returns before the divisor and delay are set and before any
        // heartbeat is posted, so onProgress gets no start event.
        if(DeviceSupport.getModeForModel(currentDevice.model) == 1){
            VLog.v(TAG, "startHeartbeatTimer is sr data,ruturn");
            return;
        }
        refreshDivisor = speed;
        
        refreshDelay = speed == 1 ? 300 : 30;
        VLog.v(TAG, "refreshCount:"+refreshDivisor);
        // Type 0 marks the start of timing, with the time given in ms.
        onProgress(0, currentSeconds * 1000);
        if (uiHandler != null){
            uiHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, refreshDelay);
        }
    }

    private void initSeekBar() {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
			public void onStopTrackingTouch(SeekBar bar) {
				int time = bar.getProgress();
				// Forces an immediate refresh, then seeks to the dragged position. Clearing
				// seeking lets scheduleRefresh work again.
				uiHandler.removeMessages(MSG_REFRESH);
				uiHandler.sendEmptyMessage(MSG_REFRESH);
				mpLib.seekTo(time);
				seekPosition = time;
				seeking = false;
				if(sportManager != null)
                    sportManager.resetProgress();
			}
			
            @Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Setting seeking stops the refresh chain, and the current position is shown in
				// the time text right away.
				seeking = true;
				refreshCount = 0;
				uiHandler.removeMessages(MSG_SET_PROGRESS);
				Message msg = uiHandler.obtainMessage();
				msg.what = MSG_SET_PROGRESS;
				msg.arg1 = seekBar.getProgress();
				uiHandler.sendMessage(msg);
			}
			
            @Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
				// Programmatic progress updates are ignored, so only user drags update the time
				// text and pause sportManager.
				if (!fromUser)
					return;
				if(isShowing()){
					refreshCount = 0;
					Message msg = uiHandler.obtainMessage();
					msg.what = MSG_SET_PROGRESS;
					msg.arg1 = progress;
					uiHandler.sendMessage(msg);
					if(sportManager != null)
	                    sportManager.pause();
				}

			}
		});	
	}
    
    /**
     * A compile-time constant, so using it in the handler's switch before this declaration is
     * valid.
     */
    private static final int MSG_SET_PROGRESS = 2; //区别于EventHandler.Media_XXX的状态消息
    private void resetTimer() {
        // Removing pending heartbeats stops the updatePlayTime loop.
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_HEARTBEAT);
        }
        currentSeconds = Integer.MAX_VALUE;
        // Type 2 marks the end of timing. The 1000L keeps the multiplication in long, because
        // Integer.MAX_VALUE * 1000 in int would overflow.
        onProgress(2, Integer.MAX_VALUE * 1000L);
    }
    
    private void updatePlayTime() {
        if(mpLib == null){
            return;
        }
        // Example: with refreshDivisor 4, each step is 250 ms. A reading 1300 above baseTime gives
        // step 5, so onProgress receives startPosition * 1000 + 1250.
        long tick = mpLib.getDuration() - baseTime; 
        long refreshTime = 1000 / refreshDivisor; 
        long ticks = tick / refreshTime;
        int userTime = (int) ticks; 
        // After the first step, a jump of more than 5 steps in one heartbeat is not reported,
        // and lastTick moves to the new step.
        if(lastTick != 0 && userTime - lastTick > 5){
            lastTick = userTime;
            return;
        }
        // A step is reported only when the step index grows. Readings within the same step or a
        // lower one are ignored.
        if(userTime > lastTick){
            VLog.v(TAG, "onPlayTimeChange:"+userTime+" "+lastTick+" "+baseTime+" "+tick);
            lastTick = userTime;
            tickCount++;
            onProgress(1,  startPosition * 1000 + ticks * refreshTime);
            // Every refreshDivisor reported steps make one second, so currentSeconds advances by
            // 1.
            if(tickCount == refreshDivisor){
                currentSeconds += 1;
                tickCount = 0;
            }
        }
    }

    public void onBackPressed() {
        // dismissWithCallback returns true when the overlay is already gone, and then the activity
        // finishes at once. Otherwise the callback finishes it once it receives true. Both paths
        // set result code 102.
        boolean dismissAnimFinished = dismissWithCallback(true, new ResultCallback() {
            @Override
            public Object callBack(Object object) {
                if((Boolean)object){
                    dismiss(true);
                    activity.setResult(102);
                    activity.finish();
                }
                return null;
            }
        });
        if(dismissAnimFinished){
            activity.setResult(102);
            activity.finish();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }
    
    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE:View.GONE);
    }
    
    public void onConfigChanged(Configuration newConfig) {
    }
    
    public void onFullScreenChanged(boolean isFull) {
    }
    
    /**
     * 获取播放时间，单位秒
     */
    public long getPlayTime() {
        // Live playback returns the Integer.MAX_VALUE mark instead of an elapsed time.
        if(isLive()){
            return Integer.MAX_VALUE;
        }else {
            return currentSeconds;
        }
    }
    
    protected boolean canPlay(){
        return true;
    }

    public void togglePlay(){
        if(!canPlay()){
            ToastUtils.showShort(R.string.play_buffering);
            return;
        }
        // The button stays disabled until a player event message (playing, paused, stopped, end or
        // error) re-enables it.
        playPauseButton.setEnabled(false);
        // Playing calls stop and paused calls pause. Any other state sets the display mode and
        // starts mediaPath with getPlayerType(), logging a PlayerException without retrying.
        if (mpLib.getState() == PlayerState.PLAYER_PLAYING) {
            mpLib.stop();
        }else if(mpLib.getState() == PlayerState.PLAYER_PAUSE){
            mpLib.pause();
        }else{
            try {
                mpLib.setDisplayMode(displayMode);
                mpLib.getIntOption(mediaPath, getPlayerType());
            } catch (PlayerException ex){
                VLog.e(TAG, ex);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // After the base release, all pending handler messages are cancelled and resetTimer sends
        // the type 2 end event to onProgress.
        uiHandler.cancelAll();
        resetTimer();
    }
    
    protected int getPlayIcon() {
        // Shown while playing. getPauseIcon supplies the image for every other state, and
        // subclasses can override both.
        return R.drawable.player_sel_pause;
    }
    
    protected int getPauseIcon() {
        return R.drawable.player_sel_play;
    }
    
    @Override
    public void dismiss(boolean immediately) {
        // Stopping the refresh chain first keeps MSG_REFRESH from running against a hidden
        // overlay.
        if(uiHandler != null)
            uiHandler.removeMessages(MSG_REFRESH);
        super.dismiss(immediately);
    }
    
    public void toggleAutoGravity(final boolean enabled) {
       ((AbsPlayerActivity)activity).enableAutoGrivate(false, enabled);
       VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
           @Override
           public void run() {
    	       activity.enableAutoGrivate(true, enabled);
           }
       }, 800);
   }
    
}
