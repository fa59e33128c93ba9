/*
 * Shows the live stream of a connected camera. It finds the device from intent extras, builds a
 * player and its on-screen controller, and restarts the stream on resume. Each restart runs a
 * background task that first switches the camera's stream type. Messages from the device, VOD,
 * media-scan, alarm, live-video and track services are registered in onInit and handled on the UI
 * thread in msgArrival, which updates maps, warnings, share timers and the secondary (child)
 * player. The resumePlayingLock and isPreparePlaying flag keep at most one start task running.
 * finish sets isFinish, which the start tasks and asynMsgExt check before touching views.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.player.LiveMediaController;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.PlayerMediaController;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.widget.guide.GuideBuilder;
import com.bririrex.app.ui.widget.guide.OnGuideDismissListener;

import app.callback.ResultCallback;
import app.welneria.FlagHolder;
import app.welneria.ToastUtils;
import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.device.DeviceMaps;
import dialog.InfoDialog;
import app.download2.DeviceDownloadManager;
import app.device.handler.DeviceFlags;
import gps.GpsLiveCache;
import gps.GpsRmcInfo;
import gps.GpsTrack;
import gps.IntHolder;
import app.security.PlaybackListener;
import app.livevideo.EventListener.PlaybackMode;
import app.livevideo.ThumbCache;
import app.device3.DataListener;
import app.device3.PhoneManager;
import app.device4.VNetworkInfo;
import app.player.AbsMediaPlayer.PlayerState;
import app.player.PlayerFactory2;
import app.player.TcpIjkPlayer;
import prefs.Prefs;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;
import app.config2.DeviceSupport;
import task.WeakAsyncTask;
import app.track.TrackService;
import app.update.ui.UpdateCheckHandler;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LivePlayerActivity extends AbsPlayerActivity {
	
	private static final String TAG = "LivePlayerActivity";
	/**
	 * Raw offset of the default time zone in milliseconds, read once when the class loads;
	 * getRawOffset excludes daylight saving. onMsg subtracts it from playback timestamps before
	 * looking up GPS tracks.
	 */
	public final static long TIMEZONE_OFFSET=TimeZone.getDefault().getRawOffset();
	public static final String IS_FROM_DEVICE_SEARCH = "is_from_device_search";
	/**
	 * Milliseconds used both as the share timer's period and as the amount added to the share
	 * duration on each tick.
	 */
	public final int SHARE_TIME_PERIOD = 1000;
	public Device dev;
	private DataListener swihListener;
	private PlaybackListener deviceListener;
	/**
	 * Forty seconds. If the wait view is still visible when this expires, WaitTimeoutTask shows a
	 * toast and finishes the activity.
	 */
	private static final long PLAYBACK_BUFFER_WAIT_TIME = 40L*1000;

	private VTimer waitTimer;
	private ResumePlayTask onResumePlayVTask;
	private PlayDeviceTask playerVTask;

	/**
	 * Chooses the stream address: when true, strVideoPath is the top device's IP address,
	 * otherwise its RTSP URL. It is recomputed from isAllowed before each restart.
	 */
	boolean isUseTcp=false;
	boolean isSupportMp4;
	private ImageView cropView;
	//地图
	public TrackService trackMgr;
	private GpsTrack playTrack;
	/**
	 * Guarded by resumePlayingLock. It is set true just before a start task executes and cleared
	 * in that task's onPostExecute, so onResume and playDevice cannot launch a second task
	 * meanwhile.
	 */
	private boolean isPreparePlaying = false;
	private Object resumePlayingLock=new Object();
	/**
	 * Set by the controller's switch callback so that playDevice restarts the stream even when the
	 * player is not idle or ended; playDevice clears it.
	 */
	private boolean isSwitchDevice = false;
	private boolean isGuideViewShow = false;
	/**
	 * Public counterpart of isSwitchDevice for resolution changes, with the same effect in
	 * playDevice, which also clears it.
	 */
	public boolean isSwitchResolution = false;
	/**
	 * Last GPS status posted for a playback span. It starts at 3; updateGpsStatus compares against
	 * it to skip reposting an unchanged value.
	 */
	private IntHolder playSpanGpsStatus=new IntHolder(3);

	private InfoDialog mH265SettingDialog;
	private UpdateCheckHandler mUpdateCheckHandler;
	private VTimer shareTimeCountTimer;
	private int lastOrientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Each flag lets statisticOperation count preview or playback only once per visible session;
	 * resetStatisticFlag sets both back to true in onPause.
	 */
	private boolean isNeed2StatisticPreview = true;
	private boolean isNeed2StatisticPlayback = true;
	public ActionBar actionBar = null;

	public LivePlayerActivity() {
		// The track service is captured at construction so onInit, onMsg and the map helpers can
		// use it before and after onCreate.
		trackMgr = AppServices.getInstance().trackService;
	}

	/**
	 * Reconfigures the top device's stream off the UI thread, then restarts playback on the UI
	 * thread. It holds only a weak reference to the activity, so a finished activity is not kept
	 * alive.
	 */
	static class ResumePlayTask extends WeakAsyncTask<LivePlayerActivity, Object, Boolean> {
		public ResumePlayTask(LivePlayerActivity reference) {
			super(reference);
		}

		@Override
		protected Boolean doInBackground(Object param) {
			LivePlayerActivity reference=activityRef.get();
			if(reference==null || reference.isFinish) {
				return false;
			}
			Device topDev = reference.dev;
			// For apiType 1 the device capacity is checked and the stream type switched, with that
			// result ignored; success depends only on switchPlayMode. Other types retry
			// switchStreamType once, after 500 ms, if the first call fails.
			if (topDev.getTopDev().apiType == 1) {
				AppServices.getInstance().deviceManager.checkCapacity(topDev.getTopDev());
				AppServices.getInstance().liveVideoService.switchStreamType(topDev.getTopDev(), 1, "");
				return AppServices.getInstance().liveVideoService.switchPlayMode(topDev.getTopDev(), 1);
			} else {
				boolean enable = AppServices.getInstance().liveVideoService.switchStreamType(topDev.getTopDev(), 1, "");
				if (!enable) {
					TimeUtils.sleep(500);
					enable = AppServices.getInstance().liveVideoService.switchStreamType(topDev.getTopDev(), 1, "");
				}
				return enable;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			LivePlayerActivity reference=activityRef.get();
			if (reference == null) {
				return;
			}
			if (!reference.isFinish && !reference.isFinishing() && !reference.isDestroy()) {
				if (result) {
					// The order matters: the address is rebuilt from the current port rule, then
					// the player is prepared, given the display mode, and only then handed the
					// URL.
					if (reference.mediaCtrl != null && reference.mLib != null) {
						//重新播放前获取摄像头设备支持的端口信息
						reference.isUseTcp = reference.dev.getTopDev().isAllowed();
						reference.strVideoPath = reference.isUseTcp ? reference.dev.getTopDev().ipAddr : reference.dev.getTopDev().getRtspUrl();
						reference.mLib.prepare();
						reference.mLib.setDisplayMode(reference.dev.getTopDev().port);
						reference.mediaCtrl.playUrl(reference.strVideoPath, 0);
						((LiveMediaController) reference.mediaCtrl).setPlayMode(PlaybackMode.live,false);
					}
				} else {
				    // A failed switch ends the activity instead of leaving an empty player on
				    // screen.
				    ToastUtils.showShort(R.string.player_playing_err);
					reference.finish();
				}
			}
			// Cleared even when the activity is finishing, so a later playDevice or onResume is
			// not blocked forever.
			reference.isPreparePlaying = false;
			reference.upDateChildMediaPlayDev(false);			
		}
	}

	/**
	 * Same flow as ResumePlayTask, but for a given device. The apiType test reads the activity's
	 * dev, while the switch targets device for apiType 1 and device.getTopDev() otherwise.
	 */
	static class PlayDeviceTask extends WeakAsyncTask<LivePlayerActivity, Object, Boolean> {
		private Device device;
		public PlayDeviceTask(LivePlayerActivity reference,Device d) {
			super(reference);
			device = d;
		}

		@Override
		protected Boolean doInBackground(Object param) {
			LivePlayerActivity reference=activityRef.get();
			if(reference==null || reference.isFinish) {
				return false;
			}
			if (reference.dev.apiType == 1) {
				AppServices.getInstance().deviceManager.checkCapacity(device);
				AppServices.getInstance().liveVideoService.switchStreamType(device, 1, "");
				return AppServices.getInstance().liveVideoService.switchPlayMode(device, 1);
			} else {
				boolean enable = AppServices.getInstance().liveVideoService.switchStreamType(device.getTopDev(), 1, "");
				if (!enable) {
					TimeUtils.sleep(500);
					enable = AppServices.getInstance().liveVideoService.switchStreamType(device.getTopDev(), 1, "");
				}
				return enable;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			LivePlayerActivity reference=activityRef.get();
			// Playback uses the current strVideoPath, which the controller's switch callback sets
			// before calling playDevice; this task does not recompute it.
			if (reference != null && !reference.isFinish && !reference.isFinishing() && !reference.isDestroy()) {
				if (result) {
					if (reference.mediaCtrl != null) {
						reference.mLib.prepare();
						reference.mLib.setDisplayMode(device.getTopDev().port);
						reference.mediaCtrl.playUrl(reference.strVideoPath, 0);
						((LiveMediaController) reference.mediaCtrl).setPlayMode(PlaybackMode.live,false);
					}
				}else {
				    ToastUtils.showShort(R.string.player_playing_err);
				    reference.finish();
				}
				// Cleared only inside the live-activity branch; when the activity is already
				// finishing the flag stays set.
				reference.isPreparePlaying = false;
			}			
		}
	}

	/**
	 * Timer task for the wait-view timeout. It runs on the timer thread and posts to uiHandler so
	 * the visibility check and finish run on the main thread.
	 */
	static class WaitTimeoutTask extends TimerTask {
		private WeakReference<Context> activityRef;

		public WaitTimeoutTask(Context context) {
			activityRef = new WeakReference<Context>(context);
		}

		@Override
		public void run() {
			final LivePlayerActivity activity = (LivePlayerActivity)activityRef.get();
			if(activity==null){
				return;
			}
			activity.uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// A hidden wait view means the stream arrived in time, so nothing happens;
					// only a view still showing triggers the toast and finish.
					if (activity.playerWaitView.getVisibility() == View.VISIBLE) {
						ToastUtils.showShort(R.string.device_update_network_busy);
						activity.finish();
					}
				}
			});
		}
	}

	@Override
	protected void asynMsgExt(Message msg) {
		// Player messages are ignored once finish has started.
		if (isFinish) {
			return;
		}
		switch (msg.what) {
			// Messages 0, 260 and 274 all lead to statisticOperation, which counts at most once
			// per mode per session.
			case 0:
				statisticOperation();
				break;
			case 10:
				showWaitPage(false, "");
				break;
			case 274:
			case 260:
				VLog.v(TAG, "start___player:  " + msg.what);
				statisticOperation();
				break;
			// Message 515 is posted from case 259 with a 1500 ms delay once the cache is full. It
			// hides the wait view and ends the buffering state.
			case 515:
				if(playerWaitView.getVisibility()==View.VISIBLE){
					showWaitPage(false, "");
				}
				isBuffering=false;
				break;
			case 259:
				// Buffering is handled only in playback mode (playMode 2; 1 is live).
				if (((LiveMediaController) mediaCtrl).playMode == 2) {
					if(msg.obj!=null){
						Bundle status=(Bundle)msg.obj;
						int cacheValue=status.getInt("cache_value");
						// Example: cache_value 100 with the wait view shown schedules 515 in 1.5
						// s. cache_value 40 removes any pending 515, so the view is not hidden
						// mid-buffer, and shows the buffering text. A null payload shows the
						// buffering text directly.
						if(cacheValue>=100){
							if(playerWaitView.getVisibility()==View.VISIBLE){
								uiHandler.sendEmptyMessageDelayed(515,1500);
							}
						}else{
							uiHandler.removeMessages(515);
							if(playerWaitView.getVisibility()!=View.VISIBLE){
								this.showWaitPage(true, getString(R.string.play_buffering));
							}
						}
					}else{
						this.showWaitPage(true, getString(R.string.play_buffering));
					}
					isBuffering=true;
				}
				break;
			default:
				break;
		}
	}
	/**
	 * In portrait the warning lives in frameVerShow. In landscape a needed warning hides the
	 * controller, shows the icon and posts the popup, then returns. Every other landscape case
	 * falls to the end, which hides the icon and popup.
	 */
	private void updateH265Warn(){
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (isShowH265Warn())
				frameVerShow.showH265Warn();
			else
				frameVerShow.hideH265Warn();
		}else if (isShowH265Warn()){
			mediaCtrl.hideView();
			mediaCtrl.view.findViewById(R.id.iv_h265_warn).setVisibility(View.VISIBLE);
			// The popup is posted to run after the current UI pass, and is skipped if the activity
			// is no longer shown by then.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isActivityShow()) {
						((PlayerMediaController) mediaCtrl).showH265Warning();
					}
				}
			});
			return;
		}
		mediaCtrl.view.findViewById(R.id.iv_h265_warn).setVisibility(View.GONE);
		((PlayerMediaController)mediaCtrl).dismissH265Popup();
	}

	/**
	 * Only the frame for the current orientation is updated, so onConfigurationChanged and the
	 * mode-change messages call this again.
	 */
	private void updatePlaybackH265(){
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (isShowH265Tag())
				frameVerShow.findViewById(R.id.tv_playback_h265).setVisibility(View.VISIBLE);
			else
				frameVerShow.findViewById(R.id.tv_playback_h265).setVisibility(View.GONE);
		}else {
			if (isShowH265Tag())
				frameHorShow.findViewById(R.id.tv_playback_h265).setVisibility(View.VISIBLE);
			else {
				frameHorShow.findViewById(R.id.tv_playback_h265).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares the model name with one fixed string; only that model gets a frame rate in
	 * setPercent2Start.
	 */
	private boolean isMini3(){
		return DeviceSupport.getModelName(dev).equals("DDPai Mini3");
	}

	private void setPercent2Start(int initMode){
		if (isMini3()) {
			mLib.setFrameRate(initMode);
		}
	}

	/**
	 * 回放模式下非h265且满足硬解码条件时显示标签
	 */
	private boolean isShowH265Tag(){
		VLog.v(TAG,"tag dev.param.video_codec = "+dev.params.colorMode+", supportHardDecode = "+PhoneManager.hardDecodeLevel);
		// colorMode 1 is the H.265 value, which openH265 writes after saving "h265". The tag
		// therefore needs playback mode, a codec other than 1, the phone's hardDecodeLevel equal
		// to PhoneManager.counter, and a valid playback URL.
		return ((PlayerMediaController)mediaCtrl).playMode == 2 &&(dev.params.colorMode != 1)  && (PhoneManager.hardDecodeLevel == PhoneManager.counter) && ((PlayerMediaController)mediaCtrl).isPlaybackUrlValid();
	}


	private boolean isShowH265Warn(){
		VLog.v(TAG,"dev.param.video_codec = "+dev.params.colorMode+", supportHardDecode = "+PhoneManager.hardDecodeLevel);
		// The warning is the opposite case: codec 1 and the same decode level, plus a valid
		// playback URL when in playback mode 2. In live mode the URL is not checked.
		if (((PlayerMediaController) mediaCtrl).playMode == 2) {
			return (dev.params.colorMode == 1)  && (PhoneManager.hardDecodeLevel == PhoneManager.counter)  && ((PlayerMediaController)mediaCtrl).isPlaybackUrlValid();
		}else {
			return (dev.params.colorMode == 1)  && (PhoneManager.hardDecodeLevel == PhoneManager.counter);
		}
	}

	/**
	 * Saves video_codec=h265 to the device in the background. faultNo 0 is success, which updates
	 * the cached colorMode to 1 and refreshes the warning; any other value shows a failure toast.
	 */
	private void openH265(){
		new VTask<Void, Integer>() {
			@Override
			protected Integer doBackground(Void v) {
				DeviceMaps map = new DeviceMaps();
				map.stringMap.put("video_codec", "h265");
				return AppServices.getInstance().deviceManager.saveParams(dev, map).faultNo;
			}

			@Override
			protected void doPost(Integer result) {
				if (result == 0) {
					dev.params.colorMode = 1;
					updateH265Warn();
				}else {
					ToastUtils.showShort(getString(R.string.comm_msg_set_failed));
				}
			}
		};

	}

	/**
	 * Shows the H.265 offer once per activity instance: a non-null dialog field returns early. The
	 * background step polls every 500 ms while an update dialog is showing and the wait view is
	 * not GONE.
	 */
	private void showSettingH265Dialog(){
		if (mH265SettingDialog != null) {
			return;
		}
		new VTask<Void, Boolean>() {
			@Override
			protected Boolean doBackground(Void v) {
				while (mUpdateCheckHandler.updateDialog != null && mUpdateCheckHandler.updateDialog.isShowing() && playerWaitView.getVisibility() != View.GONE) {
					VThreadUtil.sleep(500);
				}
				return true;
			}

			@Override
			protected void doPre() {
				// doPre creates the update handler before doBackground reads its updateDialog.
				if (mUpdateCheckHandler == null) {
					mUpdateCheckHandler = new UpdateCheckHandler(VApplication.getContext(), null);
				}
			}

			@Override
			protected void doPost(Boolean result) {
				if (!isActivityShow() || PhoneManager.hardDecodeLevel != PhoneManager.defaultAbilityLevel) {
					return;
				}
				// The offer needs an activity that is shown, hardDecodeLevel equal to
				// defaultAbilityLevel, a codec that is neither 0 nor 1, no pending update request,
				// and an activity opened from device search.
				if (dev.params.colorMode != 0 && dev.params.colorMode != 1 &&!mUpdateCheckHandler.updateRequested && getIntent().getBooleanExtra(IS_FROM_DEVICE_SEARCH,false)) {
					mH265SettingDialog = new InfoDialog(LivePlayerActivity.this, getString(R.string.h265_dialog_content), 2);
					mH265SettingDialog.setCancelText(getString(R.string.h265_dialog_cancel_text));
					mH265SettingDialog.setConfirmText(getString(R.string.h265_dialog_confirm_text));
					mH265SettingDialog.setCancelListener(new InfoDialog.CancelListener() {
						@Override
						public void onCancel() {
							mH265SettingDialog.dismiss();
						}
					});
					mH265SettingDialog.setConfirmClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mH265SettingDialog.dismiss();
							// The device may limit how often the codec can be switched; when it
							// refuses, only a toast is shown and the setting is left alone.
							if (!DeviceSupport.isH265SwitchAllowed(dev)) {
								runOnUi(new Runnable() {
									@Override
									public void run() {
										ToastUtils.showLong(R.string.not_switch_frequency);
									}
								});
								return;
							}
							// The switch time is recorded only for H.265 devices, before the save
							// is attempted.
							if (DeviceSupport.isH265Device(dev)) {
								DeviceSupport.setLastSwitchH265Time(System.currentTimeMillis());
							}
							openH265();
						}
					});
					mH265SettingDialog.show();
				}
			}
		};

	}

	/**
	 * The field is nulled only when the dialog is still showing, so a dialog already dismissed by
	 * its buttons keeps showSettingH265Dialog returning early.
	 */
	private void closeH265SettingDialog() {
		if (mH265SettingDialog != null && mH265SettingDialog.isShowing()) {
			mH265SettingDialog.dismiss();
			mH265SettingDialog = null;
		}
	}
	
	/**
	 * Showing the page (re)starts the 40-second timeout; hiding it cancels the timeout.
	 */
	private void showWaitPage(boolean flag,String text){
		if(flag){
			startWaitTimmer();
			playerWaitText.setText(text);
			playerWaitView.setVisibility(View.VISIBLE);
		}else{
			playerWaitText.setText(text);
			playerWaitView.setVisibility(View.GONE);
			stopWaitViewTimer();
		}
	}
	
	private void startWaitTimmer(){
		// Cancels any previous timer first, so at most one timeout is pending.
		stopWaitViewTimer();
		waitTimer = new VTimer("wait_show_timer");
		waitTimer.schedule(new WaitTimeoutTask(this), PLAYBACK_BUFFER_WAIT_TIME);
	}
	
	public void stopWaitViewTimer() {
		VLog.v(TAG, "stop wait Timer.");
		if (waitTimer != null) {
			waitTimer.cancel();
			waitTimer = null;
		}
	}

	private void doShowGuideLivePlayerLand(){
		if(cropView==null)
			return;
		// The guide is shown once ever: the preference flag is written before display, so a
		// failure is not retried.
		boolean isGuideShowed = (Boolean) Prefs.get("land_liveplayeractivity_tagboolean",false);
		if(!isGuideShowed){
			try {
				Prefs.put("land_liveplayeractivity_tagboolean",true);
				getMediaCtrl().hideView();
				// While the guide is up, the controller is hidden, keepShowing is set and
				// auto-rotation is disabled. Both are restored on dismiss, or at once if building
				// the guide throws.
				FlagHolder.keepShowing=true;
                enableAutoGrivate(false,true);
				new GuideBuilder(this,R.layout.guide_liveplayer_crop_layout).setHighlight(cropView,R.id.iv_guide_icons_cut,R.id.llyt_cut).setOnDismissListener(new OnGuideDismissListener() {
					@Override
					public void onDismiss() {
                        enableAutoGrivate(true,false);
						FlagHolder.keepShowing=false;
					}
				}).show();
			} catch (Throwable e) {
				enableAutoGrivate(true,false);
				FlagHolder.keepShowing=false;
			}
		}
	}

	private void showGuideLivePlayerPortActivity(){

    }

	@Override
	protected void initMpLib() {
		String uuid = getIntent().getStringExtra("extra_uuid");
		String bssid = getIntent().getStringExtra("extra_bssid");
		VLog.v(TAG, "device uuid : " + uuid + ",bssid:" + bssid);
		// The device is looked up by the same uuid and bssid extras that the settings menu passes.
		// A missing or disconnected device finishes the activity before any player exists.
		dev = AppServices.getInstance().deviceManager.findByGroupAndId(uuid, bssid);
		if(dev==null || !dev.isConnected){
			VLog.i(TAG, "initMpLib faild device uuid : " + uuid + ",bssid:" + bssid + " " + dev);
			finish();
			return;
		}
		// Becomes the current device only when none is set yet; the share timer reads the current
		// device.
		if (AppServices.getInstance().deviceManager.getCurrentDevice() == null) {
			AppServices.getInstance().deviceManager.setCurrentDevice(dev);
		}
		upDateChildMediaPlayDev(false);
		// Frame mode 2 is used for horizontal-frame devices and 1 for the rest; the same choice is
		// repeated on GPS state changes.
		if(DeviceFlags.isHorizontalFrame(dev)){
			playerFrameLay.setFrameMode(2);
		}else{
		    playerFrameLay.setFrameMode(1);
		}
		if (dev.apiType == 1) {
			frameSurfaceView.zoomEnabled = false;
		}
		isUseTcp = dev.getTopDev().isAllowed();
		isSupportMp4 = dev.getTopDev().isSupportDownload();
		VLog.v(TAG, "---device version :" + dev.version+",dev api type:" +dev.apiType +"isUseTcp:"+isUseTcp+",support mp4:"+isSupportMp4);
		strVideoPath = isUseTcp ? dev.getTopDev().ipAddr : dev.getTopDev().getRtspUrl();
		// Player type 7 comes from the factory; a null result falls back to a TcpIjkPlayer on the
		// same surface.
		mLib = PlayerFactory2.createPlayer(mSurfaceView, this,7, true);
		if(mLib==null) {
			mLib = new TcpIjkPlayer(mSurfaceView,this,true);
		}
		mLib.setShowSurfaceBottom(true);
		// On low-performance phones the preview is limited to 15 fps and given a 3:2 default
		// aspect.
		if (AppConfig.isLowPerformance()) {
			mLib.setPreviewFrameRate(15);
			mLib.setDefaultAspect(3, 2);
		}
		mLib.prepare();
		mLib.setDisplayMode(dev.getTopDev().port);
		mLib.setPrepared(true);
		mLib.setModeType(1);

	}

	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return dev != null && dev.devType == 1;
	}

	@Override
	protected void initOsd() {
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mediaCtrlView = (LinearLayout)findViewById(R.id.control_surface_view);
		// The container is emptied before the early return, so a missing device or a finishing
		// activity leaves no stale controller views.
		mediaCtrlView.removeAllViews();
		if (dev == null || isFinish)
			return;
		View osdView=mInflater.inflate(R.layout.player_live_osd_vy, null);
		mediaCtrlView.addView(osdView);
		cropView = (ImageView)mediaCtrlView.findViewById(R.id.menu_player_crop_btn);
		mediaCtrl = new PlayerMediaController(this, mLib, mediaCtrlView);
		((PlayerMediaController) mediaCtrl).setFrameVerticalShowView(frameVerShow);
		((LiveMediaController) mediaCtrl).setCurrentItem(dev);
		mediaCtrl.init();
		((MediaCtrlLineLayouter)mediaCtrlView).setMediaCtrl(mediaCtrl);
		((MediaCtrlLineLayouter)mediaCtrlView).setmFrameSurfaceView(frameSurfaceView, frameVerShow, frameHorShow);
		playerWaitView.setVisibility(View.VISIBLE);
		// Runs when the controller switches camera. obj is the media type: 1 refreshes the child
		// player and any other value stops it. isSwitchDevice forces playDevice to restart even a
		// running player.
		mediaCtrl.setResultCallback(new ResultCallback() {
			@Override
			public Object callBack(Object obj) {
				if (dev == null) {
					return null;
				}
				VLog.d(TAG, "setBtnSwitchDevCallback:dev:" + dev.model);
				int mediaType = (Integer) obj;
				isSwitchDevice = true;
				boolean bUseTcp = isUseTcp;
				boolean bSupportMp4 = isSupportMp4;
				isUseTcp = dev.getTopDev().isAllowed();
				isSupportMp4 = dev.getTopDev().isSupportDownload();
				// Example: isUseTcp was false and the new top device allows TCP, so the flags
				// differ. The player is released and rebuilt with factory type 6 before playback
				// restarts. With equal flags the existing player is reused.
				boolean isFeatureSensitive = bUseTcp != isUseTcp || bSupportMp4 != isSupportMp4;
				Device topDev = dev.getTopDev();
				strVideoPath = isUseTcp ? topDev.ipAddr : topDev.getRtspUrl();
				if(mediaType==1){
					upDateChildMediaPlayDev(false);
				}else{
					upDateChildMediaPlayDev(true);
				}
				if (isFeatureSensitive) {
					if (mLib != null) {
						mLib.release();
					}
					mLib = PlayerFactory2.createPlayer(mSurfaceView, LivePlayerActivity.this, 6, true);					
					mLib.prepare();
					mLib.setDisplayMode(dev.getTopDev().port);
					setPercent2Start(10);
					mLib.setPrepared(true);
				}
				playDevice(dev.getTopDev());
				return null;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		actionBar =  getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.jac_player_title_live));
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The action bar is configured and then hidden; onResume shows it again in portrait.
		actionBar.hide();
		setTitleCenter(actionBar, getString(R.string.jac_player_title_live));
		// initMpLib may already have called finish, in which case no listeners are registered.
		if(isFinish){
			return;
		}
		if(AppConfig.isFullScreenMode()){
			hideStatusBar();
		}
		mLib.setView(playerWaitView);
		mLib.setModeType(2);
		onInit();
		// The disconnect listener reacts only to this device's uuid (case-insensitive), unless the
		// device manager currently ignores disconnects. It needs a non-null player before
		// releasing it, showing a toast and finishing.
		AppServices.getInstance().deviceManager.addListener(deviceListener = new PlaybackListener(){
			@Override
			public void onDeviceDisconnected(Device device) {
				if(isFinish){
					return;
				}
				if (AppServices.getInstance().deviceManager.ignoreDisconnect) {
					return;
				}
				if (dev != null && device.devUuid.equalsIgnoreCase(dev.devUuid)) {
					if (mLib != null) {
						mLib.release();
						ToastUtils.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet),device.getConnectAddress()));
						finish();
					}
				}
			}

			@Override
			public void onStop2(Device device) {				
			}
		});
		// Checked after the listener is registered, so an early finish here still leaves the
		// listener for onDestroy to remove.
		if (dev.getTopDev() == null || ! dev.getTopDev().isConnected) {
			finish();
			return;
		}
		// The record icon is enabled only in recording mode with the top device's config enabled.
		setRecordStatusEnable(DeviceFlags.isRecordingMode(dev) && dev.getTopDev().config.enabled);
		// Created here but added to netMgr only in onResume and removed in onPause. Entry updates
		// restart play on the top device.
		swihListener = new DataListener() {

			@Override
			public void onEntryUpdate(Device device) {
				playDevice(device.getTopDev());
				upDateChildMediaPlayDev(false);
				return;
			}

			@Override
			public void onTaskUpdate(VNetworkInfo info) {

			}

			@Override
			public void onStateChanged(boolean isOpen) {
				upDateChildMediaPlayDev(true);
			}
		};
	}

	private void onInit() {
		this.reInitPreviewMapTrack();
		// Registers this activity for numeric message ids from several services; msgArrival
		// handles them. One registration passes an extra argument of 100.
		AppServices.getInstance().deviceManager.addEventListener(262145, this);
		AppServices.getInstance().deviceManager.addEventListener(262148, this);
		AppServices.getInstance().deviceManager.addEventListener(264449, this);
		AppServices.getInstance().deviceManager.addEventListener(264452, this);
		AppServices.getInstance().deviceManager.addEventListener(265221, this);
		AppServices.getInstance().deviceManager.addEventListener(1114114, this);
		AppServices.getInstance().deviceManager.addEventListener(1114115, this);
		AppServices.getInstance().deviceManager.addEventListener(262152, this);
		AppServices.getInstance().deviceManager.addEventListener(327683, 100, this);
		AppServices.getInstance().vodManager.addEventListener(1114118, this);
		AppServices.getInstance().vodManager.addEventListener(MsgIds.APP_SHARE_STATE_CHANGE, this);
		AppServices.getInstance().mediaScanManager.addEventListener(198145, this);
		AppServices.getInstance().alarmManager.addEventListener(327936, this);
		AppServices.getInstance().liveVideoService.addEventListener(851970, this);
		AppServices.getInstance().liveVideoService.addEventListener(851971, this);
		AppServices.getInstance().liveVideoService.addEventListener(53252, this);
		trackMgr.addEventListener(721153, this);
		trackMgr.addEventListener(721154, this);
        trackMgr.addEventListener(721155, this);
		trackMgr.addEventListener(720898, this);
		trackMgr.addEventListener(MsgIds.GPS_STATE_CHANGE, this);
		trackMgr.addEventListener(721157, this);
		// The frame refresh is skipped when no controller was built.
		if(mediaCtrl != null)mediaCtrl.onFrameChanged();
		frameSurfaceView.updateStorageWarn(dev);
		frameSurfaceView.updateBatteryWarn(dev);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.setting_menu) {
			// Passes the same uuid and bssid extras that initMpLib reads.
			Intent intent=new Intent(getContext(),DeviceSettingActivity.class);
			intent.putExtra("extra_uuid", dev.devUuid);
			intent.putExtra("extra_bssid", dev.bssid);
			startActivity(intent);	
			return true;
		}else if(item.getItemId()==android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		if(!isFinish){
			netMgr.addListener(swihListener);
		}
		super.onResume();
		// Nothing is restarted for a finishing activity or a disconnected device; the listener
		// added above still stays registered.
		if(isFinish || !dev.isConnected){
			VLog.v(TAG, "onResume dev.isConnected:"+dev.isConnected);
			return;
		}
		boolean isConnected = netMgr.isConnectedToDeviceWifi();
		VLog.v(TAG, "dev.bssid:" + dev.bssid + ",isConnectedByBSSID(dev.bssid):" + isConnected + ",play status:"
				+ (mLib.getState() == PlayerState.PLAYER_IDLE|| mLib.getState() == PlayerState.PLAYER_END));
		// Restarts only when the phone is on the device's Wi-Fi and the player is idle or ended.
		// The lock and flag keep this from racing with playDevice.
		if (isConnected && (mLib.getState() == PlayerState.PLAYER_IDLE|| mLib.getState() == PlayerState.PLAYER_END)) {
			synchronized (resumePlayingLock) {
				if (isPreparePlaying) {
					VLog.v(TAG, "isResumePlaying:" + isPreparePlaying);
					return;
				}
				isPreparePlaying = true;
				(onResumePlayVTask = new ResumePlayTask(this)).execute();
			}
		}else if(mLib.getState() == PlayerState.PLAYER_PAUSE){
			mLib.pause();
		}
		// Queries the rear-camera state and the recording list off the UI thread; onEnd then
		// refreshes the child player on the UI thread.
		new VRunnable("query_rear_cam_state") {

			@Override
			protected void onEnd() {
				super.onEnd();
				runOnUi(new Runnable() {
					@Override
					public void run() {
						upDateChildMediaPlayDev(false);
					}
				});
			}

			@Override
			public void vrun() {
				if(dev.hasRelation()){
					RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_REAR_CAM_CONNECT_INFO, null);
				}
				// The camera's recordings, for the time bar, its thumbnails and the cut button.
				AppServices.getInstance().liveVideoService.queryPlaybackList(dev);
			}
		}.start();
		netMgr.addListener(swihListener);
		// The share user list and its timer run only while the device is sharing and supports
		// remote video.
		if(dev.vodDevice.isSharing() && dev.isSupportRemoteVideo() && frameMapView != null){
			frameMapView.setShareUserListVisibility(true);
			startShareTimeCounter();
		}else if(frameMapView != null){
			frameMapView.setShareUserListVisibility(false);
			stopShaTimeCountTimer();
		}
		// onPause leaves the wait view visible, so the timeout is rearmed here until the stream
		// arrives.
		if (playerWaitView.getVisibility() == View.VISIBLE) {
			startWaitTimmer();
		}
		if (frameMapView != null) {
			frameMapView.setmActivity(this);
		}
		// A stopped service is restarted by stop then start after it is re-enabled.
		if(!ShakeHandsService.shakeHandsActive){
			VLog.i(TAG, "the mailbox is not alive,restart it.");
			Intent service=new Intent(this, ShakeHandsService.class);
			ShakeHandsService.setEnabled(true);
			stopService(service);
			startService(service);
		}
		if (!frameSurfaceView.isLandscape) {
			showGuideLivePlayerPortActivity();
			actionBar.show();
		}else{
			actionBar.hide();
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hideStatusBar();
		}
		AppServices.getInstance().deviceManager.sendMessage(17825811, (Object) this);

		showSettingH265Dialog();
		((PlayerMediaController) mediaCtrl).playMode = 1;//直播模式
		updateH265Warn();
		updatePlaybackH265();
	}
	
	@Override
	public void onPause(){
		// The player is released and a loading wait view is shown, so the screen stays on loading
		// until onResume restarts the stream. The statistic flags reset, so the next session
		// counts again.
		super.onPause();
		if(!isFinish){
			mLib.release();
			stopWaitViewTimer();
			playerWaitText.setText(getString(R.string.comm_loading));
			playerWaitView.setVisibility(View.VISIBLE);
		}
		netMgr.removeListener(swihListener);
		resetStatisticFlag();
	}

	@Override
	public void onDestroy() {
		// Removes every listener added in onCreate and onInit, closes the H.265 dialog and
		// restores downloads.
		super.onDestroy();
		stopShaTimeCountTimer();
		AppServices.getInstance().deviceManager.removeListener(this);
		AppServices.getInstance().mediaScanManager.removeListener(this);
		AppServices.getInstance().trackService.removeListener(this);
		AppServices.getInstance().deviceManager.removeListener(deviceListener);
		netMgr.removeListener(swihListener);
		AppServices.getInstance().liveVideoService.removeListener(this);
		AppServices.getInstance().vodManager.removeListener(this);
		closeH265SettingDialog();
		restoreOtherResourceDownloading();
	}
	
	/**
	 * Only two models are handled, and only while connected. Super download is turned off in the
	 * background and the top device's download manager is stopped. With auto reconnect the
	 * managers are reset, then thumbnail downloads restart for the top device and any related
	 * camera.
	 */
	private void restoreOtherResourceDownloading(){
		if(dev == null || dev.getTopDev() == null){
			return;
		}
		if("DDPai miniONE".equals(DeviceSupport.getModelName(dev)) || "DDPai mix3".equals(DeviceSupport.getModelName(dev))){
			if(!dev.isConnected){
				VLog.v(TAG, "!dev.isConnected return.");
				return;
			}
			VLog.v(TAG, "device is miniOne, restore other resource download");
			new VRunnable("setSuperDownloadEnable") {

				@Override
				public void vrun() {
					AppServices.getInstance().deviceManager.setSuperDownload(dev.getTopDev(),false);
				}
			}.start();
			DeviceDownloadManager deviceDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(dev.getTopDev());
			if(deviceDownloadMgr != null){
				deviceDownloadMgr.stop();
			}
			if(dev.getTopDev().needAutoReconnect && deviceDownloadMgr != null){
				deviceDownloadMgr.reset();
				if(dev.hasRelation()){
					// The related camera is dev itself when the top device is unknown, otherwise
					// dev's first child.
					DeviceDownloadManager oriDeviceDownloadMgr;
					if(dev.getTopDev().isUnknownDevice()){
						oriDeviceDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(dev);
					}else{
						oriDeviceDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(dev.getFirstChild());
					}
					if(oriDeviceDownloadMgr != null){
						oriDeviceDownloadMgr.reset();
					}
				}else{
					VLog.i(TAG, "deviceDownloadMgr==null restart all");
					try {
						AppServices.getInstance().mediaScanManager.downloadManager.isDeviceDownloading((Device)null);
					} catch (Exception e) {
						VLog.e(TAG, e);
					}
				}
			}

			ThumbCache thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(dev.getTopDev());
			if(thumbCache != null){
				thumbCache.startDownloadThumbTask(dev.getTopDev());
			}
			if(dev.hasRelation()){
				if(dev.getTopDev().isUnknownDevice()){
					thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(dev);
					if(thumbCache != null){
						thumbCache.startDownloadThumbTask(dev);
					}
				}else{
					thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(dev.getFirstChild());
					if(thumbCache != null){
						thumbCache.startDownloadThumbTask(dev.getFirstChild());
					}
				}
			}
		}

	}
	
	@Override
	public void release() {
		// Called from finish. It stops the timeout, clears the child player and unregisters from
		// the device, media-scan, track and alarm services.
		super.release();
		stopWaitViewTimer();
		upDateChildMediaPlayDev(true);
		AppServices.getInstance().deviceManager.removeListener(this);
		AppServices.getInstance().mediaScanManager.removeListener(198145, this);
		AppServices.getInstance().trackService.removeListener(this);
		AppServices.getInstance().alarmManager.removeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 2147483647 is Integer.MAX_VALUE, passed as a long play time together with 0.
		mediaCtrl.setPlayTime(2147483647L, 0L);
		//退出时，需要重置无需更新标志
		if (mUpdateCheckHandler != null) {
			mUpdateCheckHandler.updateRequested = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The record status and H.265 views are refreshed for the new orientation; the locale is
		// reapplied from the config manager.
		frameVerShow.updateRecordStatus(dev.getTopDev().config.enabled);
		((PlayerMediaController) mediaCtrl).onFullScreenChanged(dev.getTopDev().config.enabled);
		AppServices.getInstance().configManager.setLocale(AppServices.getInstance().configManager.getLocale());
		int newOrientation = newConfig.orientation;
        
		updateH265Warn();
		updatePlaybackH265();
		// In full-screen mode the status bar stays hidden. Otherwise it is hidden in landscape and
		// shown in portrait.
		if (!AppConfig.isFullScreenMode()) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				hideStatusBar();
			} else {
				showStatusBar();
			}
		}
	}
	
	/**
	 * true always clears the child view. false shows a child only for a connected device that has
	 * a related camera and supports switching. Example: if dev is its own top device, the child is
	 * its first child; if dev is a child, dev itself is shown.
	 */
	public void upDateChildMediaPlayDev(boolean isStop){
		VLog.v(TAG, "upDateChildMediaPlayDev;isStop:" + isStop);
		if(isStop){
			frameSurfaceView.updateChildPlayer(null);
			return;
		}
		if(dev == null){
			return;
		}
		VLog.v(TAG, "upDateChildMediaPlayDev;isStop:"+isStop+"dev:"+dev+"isConnected:"+dev.isConnected +"isAssociated:"+dev.hasRelation() +"dev.isSupportSwitch()"+dev.isSupportSwitch());
		if(dev.isConnected && dev.hasRelation() && dev.isSupportSwitch()){
			Device topDev = dev.getTopDev();
			Device tmpDev = topDev.equals(dev)?dev.getFirstChild():dev;
			VLog.v(TAG, "updateChildMediaPlayer"+tmpDev);
			frameSurfaceView.updateChildPlayer(tmpDev);
		} else {
			frameSurfaceView.updateChildPlayer(null);
		}
	}
	
	public void playDeviceByMediaCtrller(Device deviceCurrentDevice){
		playDevice(deviceCurrentDevice);
	}
	
	/**
	 * Restarts only when the player is idle or ended, or when a switch flag is set; both flags are
	 * cleared here. Live mode runs PlayDeviceTask, while playback mode seeks to -1 on the
	 * controller instead.
	 */
	private void playDevice(Device device){
		if(isFinish){
			return;
		}
		synchronized (resumePlayingLock) {
			if (isPreparePlaying) {
				VLog.v(TAG, "isResumePlaying:" + isPreparePlaying);
				return;
			}
			if(mLib==null){
				VLog.v(TAG, "mLib == null");
				return;
			}
			if (mLib.getState() == PlayerState.PLAYER_IDLE
					|| mLib.getState() == PlayerState.PLAYER_END|| isSwitchDevice || isSwitchResolution) {
				VLog.v(TAG, "network resume play to live.");
				isSwitchDevice = false;
				isSwitchResolution = false;
				if (((LiveMediaController)mediaCtrl).playMode == 1) {
					isPreparePlaying = true;
					(playerVTask = new PlayDeviceTask(this,device)).execute();
				}else {
					((LiveMediaController) mediaCtrl).seekTo(-1L);
				}
			}
		}
	}
	
	@Override
	public boolean msgArrival(final int msgId ,final Object data){
		// Every message is handled on the UI thread through uiHandler; the method itself always
		// returns false.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				switch (msgId) {
					case 1114114:
						// Sharing state changed: the user list and timer follow the same rule as
						// onResume, and the share icon is hidden either way.
						if (dev.vodDevice.isSharing()&& dev.isSupportRemoteVideo()&& frameMapView != null) {
							frameMapView.setShareUserListVisibility(true);
							frameMapView.refreshShareUsers();
							startShareTimeCounter();
						} else if (frameMapView != null) {
							frameMapView.setShareUserListVisibility(false);
							stopShaTimeCountTimer();
						}
						((PlayerMediaController) mediaCtrl).hideShareIcon();
						break;
					case 1114118:
						if (frameMapView == null) {
							return;
						}
						frameMapView.refreshShareUsers();
						break;
					// A disconnect message shows a toast. For an unknown device it returns;
					// otherwise it falls through and finishes like 262148 and 327683.
					case 262145:
						final Device fdev = (Device)data;
						ToastUtils.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet),fdev.getConnectAddress()));
						if (fdev.isUnknownDevice()) {
							VLog.v(TAG, "PostCamDev don't finish");
							return;
						}
					case 262148:
					case 327683:
						finish();
						break;
					case 264449:
						// data is a Boolean; a null payload counts as not recording.
						setRecordStatusEnable(DeviceFlags.isRecordingMode(dev) && data != null && (Boolean) data);
						break;
					case 264452:
						mStatusView.setWarnInfo(true, getString(R.string.dev_battery_exhausted));
						break;
					case 265221:
						mediaCtrl.switchDevice();
						break;
					case 720898:
						// Speed and position are drawn only in live mode and only when a map view
						// exists.
						if (mediaCtrl != null && data != null && mediaCtrl.isLive()) {
							if (frameMapView == null) {
								break;
							}
							if(frameMapView!=null)frameMapView.onSpeedChanged((GpsRmcInfo)data);
							frameHorShow.onSpeedChanged((GpsRmcInfo)data);
							frameSurfaceView.showPoint((GpsRmcInfo)data);
						}
						break;
					case 53252:
						VLog.v(TAG,"receive notify h265 setting = "+String.valueOf(data));
						// The payload is the device's new codec value, cached for the H.265
						// checks.
						dev.params.colorMode = (Integer) data;
                        break;
					case 721153:
						if (frameMapView == null) {
							return;
						}
						// A track update is redrawn only when it matches the track being shown.
						// With no track yet, live mode rebuilds the preview track.
						if(playTrack!=null){
							if(playTrack.equals(data)){
								frameHorShow.setLocationData(playTrack);
								frameMapView.setLocationData(playTrack);
								frameSurfaceView.showTrack(playTrack);
							}
						}else{
							if(mediaCtrl.isLive()){
								reInitPreviewMapTrack();
							}
						}
						break;
					case 721154:
						if (frameMapView == null) {
							return;
						}
						GpsLiveCache cache = (GpsLiveCache)data;
						break;
					case 721155:
						updateOverlayLiveCache();
						break;
					case 198145:
						showCaptureThumb((String)data);
						break;
					case MsgIds.GPS_STATE_CHANGE:
						if (mediaCtrl != null && mediaCtrl.isLive()) {
							// The frame mode is recomputed before updateFrameView, which receives
							// the IntHolder payload or null.
							if (DeviceFlags.isHorizontalFrame(dev)) {
								playerFrameLay.setFrameMode(2);
							}else {
                                playerFrameLay.setFrameMode(1);
							}
							VLog.v(TAG, "GlobalMsgID.GPS_STATE_CHANGE updateFrameView ");
							playerFrameLay.updateFrameView(data==null?null:(IntHolder)data);
						}
						break;
					case 721157:
						break;
					case 262152:
						if (frameSurfaceView != null) {
							frameSurfaceView.updateBatteryWarn(dev);
						}
						break;
					case 327936:
						if (frameSurfaceView != null) {
							frameSurfaceView.updateStorageWarn(dev);
						}
						break;
					case 851970:
					case 851971:
						// The payload is the new PlaybackMode: playback stops the child player and
						// live refreshes it, then both H.265 views are re-evaluated.
						PlaybackMode mode = (PlaybackMode) data;
						upDateChildMediaPlayDev(mode ==PlaybackMode.playback);
						updateH265Warn();
						updatePlaybackH265();
						break;
					default:
						break;
				}				
			}
		});
		return false;
	}
	
	@Override
	public void onMsg(int what, Object obj) {
		// The id compared here is android.R.attr.label, and obj is a time in milliseconds.
		if (what == android.R.attr.label) {
			long timeL = (Long)obj;
			// Times below Integer.MAX_VALUE seconds are shifted into track time. Example: with an
			// offset of 3,600,000 ms, 100,000,000 becomes 96,400,000. The live value is left as
			// is.
			if((timeL/1000)<Integer.MAX_VALUE)timeL-=TIMEZONE_OFFSET;
			if (playTrack != null) {
				// A new track is looked up only when the time leaves the current track's range
				// [startTime, startTime + duration].
				if (timeL < playTrack.startTime || (playTrack.startTime + playTrack.duration) < timeL) {
					playTrack = trackMgr.findTrackByTime(timeL);
					updateOverlay(playTrack);
				}
			}else{
				playTrack = trackMgr.findTrackByTime(timeL);
				updateOverlay(playTrack);
			}
			final GpsRmcInfo rmcInfo = trackMgr.findPointByTime(timeL);
			VLog.v(TAG, "GpsRmcInfo " + timeL + " " + TimeUtils.formatFull(timeL, true) + rmcInfo);
			final boolean fromLive = (timeL / 1000) >= Integer.MAX_VALUE;
			// Live times use the wall clock for display; playback uses the shifted time.
			final long playTimeValue = fromLive ? System.currentTimeMillis() : timeL;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					updateGpsStatus(fromLive,playTrack);
					// A GPS point found at that time updates speed and position; otherwise, in
					// playback only, the map shows the play time.
					if (rmcInfo != null && frameMapView != null) {
						frameHorShow.onSpeedChanged(rmcInfo);
						if(frameMapView!=null)frameMapView.onSpeedChanged(rmcInfo);
						frameSurfaceView.showPoint(rmcInfo);
					} else if (!fromLive && frameMapView != null){
                        frameHorShow.setPlayTime(playTimeValue);
						if(frameMapView!=null)frameMapView.setPlayTime(playTimeValue);
						frameSurfaceView.setPlayTime(playTimeValue);
					}
				}
			});
		}
	}
	
	private void reInitPreviewMapTrack(){
		if (frameMapView == null) {
			return;
		}
		playerFrameLay.updateFrameViewPosted(trackMgr.routeCache, true);
		// Integer.MAX_VALUE * 1000L is computed as a long, so it does not overflow, and asks for
		// the track at the live time.
		playTrack = trackMgr.findTrackByTime(Integer.MAX_VALUE * 1000L);
		frameMapView.onSpeedChanged(trackMgr.getCurrentRoute());
		frameMapView.setLocationData(playTrack);
		frameSurfaceView.showTrack(playTrack);
		// The overlay updates run on a background thread after the views have been given the
		// track.
		new VRunnable("live_map_init_thread") {

			@Override
			public void vrun() {
				updateOverlayLiveCache();
				updateOverlay(playTrack);
			}
		}.start();
	}
	
	private void updateOverlay(final GpsTrack playTrack) {
	}
	
	private void updateOverlayLiveCache() {
	}

	private void updateGpsStatus(boolean fromLive,GpsTrack spanOne){
        if (fromLive) {
            // Live mode always reposts the route cache; only playback spans go through the status
            // values.
            playerFrameLay.updateFrameViewPosted(trackMgr.routeCache, true);
		}else {
		    // Status 0 means there is no usable track (null, or totalMileage <= 0). Each branch
		    // returns early when the value is unchanged, so the frame is not reposted.
		    if (spanOne == null||spanOne.totalMileage <= 0) {
				if (playSpanGpsStatus.value == 0) return;
				playSpanGpsStatus.value = 0;
			} else {
				// Example: a name of the form GPS_ plus 14 digits, then _5_3_4.txt, gives group 5
				// = "4", which is 2 or more, so the status is 2. A name without the last two
				// parts, or ending in _0 or _1, gives 1. A non-matching name sets 3 and returns
				// without reposting.
				Matcher matcher = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt").matcher(spanOne.fileName);
				if (!matcher.matches()) {
					playSpanGpsStatus.value = 3;return;
				}
				String tx8 = matcher.group(5);
				if (StringUtils.isEmpty(tx8) || (!StringUtils.isEmpty(tx8) && Integer.parseInt(tx8) < 2)) {
					if (playSpanGpsStatus.value == 1) return;
					playSpanGpsStatus.value = 1;
				}else {
					if (playSpanGpsStatus.value == 2) return;
					playSpanGpsStatus.value = 2;
				}
			}
			playerFrameLay.updateFrameViewPosted(playSpanGpsStatus, true);
		}
	}
	
	/**
	 * The status view and controller use the passed flag, while the vertical frame reads the top
	 * device's config directly.
	 */
	public void setRecordStatusEnable(boolean enable){
		mStatusView.setRecordIconVisible(enable);
		((PlayerMediaController) mediaCtrl).updateRecodeIcon(enable);
		frameVerShow.updateRecordStatus(dev.getTopDev().config.enabled);
	}

	private void startShareTimeCounter(){
		// The previous timer is cancelled first. The first tick runs at once and each tick adds
		// 1000 ms to the current device's share duration, not dev's. The redraw is posted to the
		// global UI handler.
		stopShaTimeCountTimer();
		shareTimeCountTimer = new VTimer("share_time_counter");
		shareTimeCountTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				AppServices.getInstance().deviceManager.getCurrentDevice().vodDevice.shareInfo.shareDurationAdd(SHARE_TIME_PERIOD);
				VApplication.getApplication().globalUiHanlder.post(new Runnable() {
					@Override
					public void run() {
						frameHorShow.updateShareDuration();
						frameSurfaceView.updateShareDuration();
					}
				});
			}
		},0,SHARE_TIME_PERIOD);


	}

	private void stopShaTimeCountTimer(){
		if(shareTimeCountTimer != null){
			shareTimeCountTimer.cancel();
			shareTimeCountTimer = null;
		}
	}

	/**
	 * The first player-start message of a session counts preview or playback depending on whether
	 * the controller is live. Later messages in the same mode do nothing until onPause resets the
	 * flags.
	 */
	private void statisticOperation() {
		if (mediaCtrl != null) {
			if (mediaCtrl.isLive()) {
				if (!isNeed2StatisticPreview) {
					return;
				}
				isNeed2StatisticPreview = false;
				AppServices.getInstance().countTracker.count(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PREVIEW));
			} else {
				if (!isNeed2StatisticPlayback) {
					return;
				}
				isNeed2StatisticPlayback = false;
				AppServices.getInstance().countTracker.count(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PLAYBACK));
			}
		}
	}

	private void resetStatisticFlag() {
		isNeed2StatisticPreview = true;
		isNeed2StatisticPlayback = true;
	}

	@Override
	public void finish() {
		// isFinish is set before release so that the running tasks and message handlers see the
		// activity as finishing.
		isFinish=true;
		release();
		super.finish();
	}
	
	@Override
	public void playEnd(int arg0, Bundle playInfo) {
		// For apiType 0 with a related camera, the end report's playing IP and port must match
		// dev's. A mismatch keeps the activity open and only re-resolves the top device when dev
		// is not already the top. Other api types finish only for a nonzero code.
		if (dev != null && dev.apiType == 0) {
			//多摄像载，需要验证ip是否一致
			if (dev.hasRelation()) {
				String remoteIp = "";
				int remotePort = 0;
				if (playInfo != null) {
					remoteIp = playInfo.getString("playingurl", "");
					remotePort = playInfo.getInt("playingport", 0);
				}
				VLog.v(TAG, "playingIp=" + remoteIp + ",playingPort=" + remotePort);
				if (!remoteIp.equals(dev.ipAddr) || remotePort != dev.port) {
					if (!dev.getTopDev().equals(dev)) {
						dev.resolveTopDevice();
					}
					return;
				}
			}
			super.playEnd(arg0,playInfo);
			finish();
		}else if (arg0 != 0) {
			super.playEnd(arg0,playInfo);
			finish();
		}
	}
}
