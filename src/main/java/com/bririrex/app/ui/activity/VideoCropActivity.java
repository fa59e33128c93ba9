/*
 * Drives a screen for choosing a time range from a device's recorded video and saving it as a
 * local clip. Thumbnails from a per-device ThumbCache fill a CoverFlow strip. Flow selections,
 * seek-bar drags and range-handle drags keep playbackDate, the strip and the time text in step.
 * Each interaction posts a delayed message 1 to the WeakOwnerHandler, which restarts preview
 * playback through HandlerView about five seconds later. Pressing the download button builds a
 * VideoItem from the seek-bar range and hands it to DownloadMgr. DownloadMgr callbacks, which run
 * only between onResume and onStop, re-enable the controls.
 */
package com.bririrex.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.handlerview.HandlerView;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import dialog.DialogFactory;
import dialog.InfoDialog;
import dialog.StreamSelectDialog;

import app.security.PlaybackListener;
import app.core.AppServices;
import app.device.Device;
import app.download2.DownloadMgr;
import device.base.DeviceEventHandler;
import gallery.GalleryAdapter;
import app.media.DownloadTask2;
import app.media.MediaItem;
import app.media.VideoItem;
import app.service.MsgListener;
import app.ui3.WeakOwnerHandler;
import app.device3.PhoneManager;
import app.livevideo.ThumbCache;
import app.livevideo.ThumbCache.ThumbInfo;
import app.livevideo.ThumbCache.ThumbListener;
import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 视频裁切
 *
 */
public class VideoCropActivity extends AbsActionbarActivity implements View.OnClickListener, ThumbListener, PlaybackListener {
	private TextView timeText, titleText;
	protected ThumbCache playbackHelper;
	public Device device;
	private View playbackFlowOut, coverageView;
	private CoverFlow flowView;
	private GalleryAdapter flowAdapter;
	private RelativeLayout timeCurrentLayout;
	private TextView currentTimeText;
	
	public TimeCropSeekBar cropSeekBar;
	public int thumbWidth, thumbHeight;
	/** 控制按钮 */
	private ImageView downButton, backButton, mediaSwitchButton;
	private View playLayout;
	private CircleNetworkImageView thumbImage;
	
	private PopupWindow imagePopup, infoPopup;
	private DownloadMgr downloadManager;
	/**
	 * needRefresh starts true so the first thumbnail batch positions the strip from thumbTime;
	 * touching is true only between ACTION_DOWN and ACTION_UP on the strip; firstSelection lets
	 * the first automatic selection through the selection listener once.
	 */
	private boolean needRefresh = true, touching, smallStream = false, firstSelection = true;
	private int virtualBarHeight;
	private VTimer phoneTimer;
	/**
	 * Whole seconds, not milliseconds: each use multiplies it by 1000 before looking up a
	 * thumbnail index, and 0 means nothing has been selected yet.
	 */
	protected long playbackDate = 0;
	/**
	 * Seconds of the selected thumbnail, or Integer.MAX_VALUE as a marker asking onThumbsChanged
	 * to select the last thumbnail; onCreate reads it from the intent with that marker as the
	 * default.
	 */
	private long thumbTime;
	/**
	 * Set when the device disconnects while a saved clip is on show, so handleExit then finishes
	 * instead of only hiding the crop view; onStop2 clears it.
	 */
	public boolean deviceSwitching = false;
	private String lastCropFile;
	/**
	 * 当前正在裁切的任务
	 */
	private VideoItem cropTask;
	/** 正在裁切的设备 */
	private Device cropDevice;
	
	private DeviceEventHandler downloadListener;
	private View cropDownLayout;
	private ImageView batteryChargingImage, batteryLevelImage;
	private TextView batteryLevelText;
	/** 播放控制器 */
	private HandlerView controller;
	
	/**
	 * Back and title presses share this path. A finished clip is hidden first and the screen
	 * stays, unless the device is switching. A running download asks for confirmation and only
	 * hides the view. In every other case the activity finishes.
	 */
	private void handleExit(){
		if(controller.isDownloaded()){
			if(!deviceSwitching){
				stopPlaying();
				return;
			}
		}else if(controller.isDownloading()){
			final InfoDialog dialog = DialogFactory.createMessageDialog(VideoCropActivity.this, getString(R.string.play_live_file_exit_down));
			dialog.setConfirmClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopPlaying();
					dialog.dismiss();
				}
			});
			dialog.cancelable = true;
			dialog.show();
			return;
		}
		finish();
	}
	
	/**
	 * Message 1 restarts preview playback and message 2 shows the seek bar's control popup;
	 * callers remove pending 1s before sending a new one, so only the latest delay counts.
	 */
	protected WeakOwnerHandler<VideoCropActivity> handler = new WeakOwnerHandler<VideoCropActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				restartPlayback();
				break;
			case 2:
				cropSeekBar.showNorCtrlPopup();
				break;
			default:
				break;
			}
		}
	};
	
	private void restartPlayback() {
		// Drops any still-pending delayed restart so a direct call does not trigger a second start
		// a few seconds later.
		handler.removeMessages(1);
		// Playback starts only when the controller is hidden or already in playback, so an open
		// download or saved-clip view is left alone.
		if (controller.isHidden() || controller.isPlayback()) {
			hidePopups();
			startPlayback();
		}
	}
	
	private void startCrop(){
		// The range is rebuilt with the stream choice made in the stream dialog, so the task path
		// reflects smallStream.
		cropTask = cropSeekBar.toCropRange(cropDevice, smallStream);
		File cropfile = new File(cropTask.path);
		if(cropfile.exists()) {
			// A file of 1000 bytes or more counts as already saved and the crop is refused; a
			// smaller one is treated as a leftover and removed so the task can write it again.
			if (cropfile.length() >= 1000) {
				ToastUtils.showShort(R.string.download_msg_video_lock_already_down);
				return;
			}else {
				VLog.i("VideoCropActivity", "the crop video file length small " + cropfile.length() + " delete it.");
				cropfile.delete();
			}
		}
		
		// Strip, seek bar and thumbnail stay locked until a download callback for a crop task
		// unlocks them.
		cropSeekBar.setSeekEnable(false);
		flowView.setScrollEnable(false);
		thumbImage.setEnabled(false);
		// This only warns; the task is still queued even when the device lacks crop-record
		// support.
		if (cropDevice == null || !cropDevice.isSupportCropRecord()) {
			ToastUtils.showShort(R.string.download_msg_video_lock_down_stop_record);
		}
		downButton.setImageResource(R.drawable.player_sel_video_down_end);
		
		ArrayList<MediaItem> mediaItems = new ArrayList<>();
		mediaItems.add(cropTask);
		// The single-item list is how DownloadMgr takes tasks; the same list form is used when
		// stopping.
		downloadManager.resumeTasks(mediaItems);
	}
	
	private void stopPlaying() {
		controller.hideCropView();
	}

	private void computeThumbSize() {
		int head = (int) getResources().getDimension(R.dimen.player_live_vertical_title_height);
		DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		if (height < width) {
			width = height;
		}
		// Uses the shorter screen side minus the title height. For a 1080x1920 screen and a 120 px
		// title: (1080-120)*1.25/2 = 600 high, and 600*16/9 = 1066 wide after integer division.
		thumbHeight = (int) ((width - head) * 1.25 / 2);
		thumbWidth = thumbHeight * 16 / 9;
		
		// 虚拟导航栏高度
		virtualBarHeight = ScreenUtils.getNavBarHeight(this, true);
		VLog.v("VideoCropActivity", "virtualBarHeigh=" + virtualBarHeight);
	}
	
	/**
	 * Shows the hint that appears when the last thumbnail is selected: an image popup near the
	 * bottom-right corner above the seek bar, with an info popup infoHeigh pixels above it.
	 */
	private void showNorCtrlPopup() {
		hidePopups();
		cropSeekBar.dismissPopups();
		int[] locationImg = new int[2];// 预览图
		int[] locationInfo = new int[2];// 提示对话框
		DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
		int infoHeigh = (int) getResources().getDimension(R.dimen.player_live_seekbar_popupview_info_height);
		int seekbarHeigh = (int) getResources().getDimension(R.dimen.player_live_seekbar_height);
		// 顯示位置向左偏移
		int offsetLeft = 30;
		// Long side as width and short side as height lay the popups out for landscape whatever
		// the reported metrics order.
		int width = Math.max(dm.widthPixels, dm.heightPixels);
		int height = Math.min(dm.widthPixels, dm.heightPixels);
		View viewInfo = View.inflate(this, R.layout.video_seekbar_popuview_info_right_layout, null);
		View viewImg = View.inflate(this, R.layout.video_seekbar_popuview_img, null);
		locationImg[1] = height - seekbarHeigh - 30;
		locationImg[0] = width - viewImg.getMeasuredWidth() - 5;
		locationInfo[0] = width - viewInfo.getMeasuredWidth() / 2 - virtualBarHeight;
		// 減少偏移
		if (locationImg[0] >= width - virtualBarHeight) {
			locationImg[0] = locationImg[0] - virtualBarHeight - 20;
		}
		if (locationInfo[0] >= width - virtualBarHeight) {
			locationInfo[0] = locationInfo[0] - virtualBarHeight - offsetLeft;
		}

		locationInfo[1] = locationImg[1] - infoHeigh;
		VLog.v("VideoCropActivity", "locationImg=" + infoHeigh + " " + locationInfo[0] + " " + locationInfo[1] + " " + viewImg.getMeasuredHeight() + " " + virtualBarHeight);
		TextView infoText = (TextView) viewInfo.findViewById(R.id.text_info);
		infoText.setText(R.string.play_live_seekbar_crop_play_hint);
		imagePopup = new PopupHelper().showPopup(this, cropSeekBar, viewImg, locationImg);
		infoPopup = new PopupHelper().showPopup(this, cropSeekBar, viewInfo, locationInfo);
	}
	
	private void startPlayback() {
		// Zero means no thumbnail or seek position has been chosen yet, so there is no start time
		// to pass.
		if (playbackDate == 0) {
			VLog.i("VideoCropActivity", "startPlayeBack ,playbackDate==0");
			return;
		}
		VLog.v("VideoCropActivity", "startPlayeBack ,playbackDate:" + playbackDate);
		controller.startPlayback(playbackDate);
	}
	
	private void updateBattery() {
		int leve = 1;
		PhoneManager phoneDeviceManager = AppServices.getInstance().phoneManager;
		int level = phoneDeviceManager.sysInfoManager.getBatteryState().getPercent();
		// Maps percent to an icon: above 95, 70, 50 and 25 give levels 5 to 2, 6 to 25 gives level
		// 1, and 5 or less gives level 0; for example 60 gives level 3.
		if (level > 95) {
			leve = R.drawable.battery_level_5;
		} else if (level > 70) {
			leve = R.drawable.battery_level_4;
		} else if (level > 50) {
			leve = R.drawable.battery_level_3;
		} else if (level > 25) {
			leve = R.drawable.battery_level_2;
		} else {
			if (level > 5) {
				leve = R.drawable.battery_level_1;
			} else {
				leve = R.drawable.battery_level_0;
			}
		}
		// While charging, only the low ranges switch to charging icons: 20% gives charging_1, 3%
		// gives charging_0, and 60% keeps level_3 with the charging badge shown.
		if (phoneDeviceManager.sysInfoManager.getBatteryState().isCharging()) {
			batteryChargingImage.setVisibility(View.VISIBLE);
			if (level > 5) {
				if (level <= 25) {
					leve = R.drawable.battery_charging_1;
				}
			} else {
				leve = R.drawable.battery_charging_0;
			}
		} else {
			batteryChargingImage.setVisibility(View.GONE);
		}
		batteryLevelImage.setImageResource(leve);
		batteryLevelText.setText(level + "%");
	}
	
	private void initListener() {
		backButton.setOnClickListener(this);
		titleText.setOnClickListener(this);
		downButton.setOnClickListener(this);
		thumbImage.setOnClickListener(this);
		mediaSwitchButton.setOnClickListener(this);
		
		// Each registration pairs with a message case in msgArrival; onDestroy removes them, while
		// the download listener is attached only in onResume and onStop.
		phoneMgr.register(131073, this);
		AppServices.getInstance().deviceManager.register(265220, this);
		AppServices.getInstance().liveVideoService.register(265478, this);
		
		downloadListener = new DeviceEventHandler() {
			@Override
			public void onOpen(DownloadTask2 task) {
				// A matching path also produces a toast for a task that is not a crop.
				if (cropTask != null && task.path.equals(cropTask.path)) {
					ToastUtils.showShort(MessageFormat.format(getString(R.string.download_msg_cancel_down_success), FileUtils.getFileName(task.path)));
				}
				// Callbacks for ordinary downloads are ignored; only crop tasks drive this
				// screen's controls.
				if (!task.isCropTask()) {
					return;
				}
				// DownloadMgr may call from another thread, so every view change is posted to the
				// handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						downButton.setImageResource(R.drawable.player_sel_video_down);
						cropSeekBar.setSeekEnable(true);
						flowView.setScrollEnable(true);
						thumbImage.setEnabled(true);
						cropSeekBar.setCropProgress(0);
						cropSeekBar.setCropProgressText(null);
					}
				});
			}

			@Override
			public void onData(final DownloadTask2 task) {
				if (!task.isCropTask()) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A completed crop can arrive after the screen is gone; in that case
						// nothing is touched and lastCropFile is not recorded.
						if (isFinishing() || !isActivityShow()) {
							return;
						}
						downButton.setImageResource(R.drawable.player_sel_video_down);
						cropSeekBar.setSeekEnable(true);
						flowView.setScrollEnable(true);
						thumbImage.setEnabled(true);
						cropSeekBar.setCropProgress(0);
						cropSeekBar.setCropProgressText(null);
						
						ToastUtils.showShort(String.format(getString(R.string.download_msg_down_success), FileUtils.getFileName(task.path)));
						// Remembered so the thumbnail button can open this file in
						// LocalPlayerActivity.
						lastCropFile = task.path;
						ThumbInfo thumbInfo = (ThumbInfo) flowView.getSelectedItem();
						if (thumbInfo != null) {
							thumbImage.setImageDrawable(Drawable.createFromPath(thumbInfo.fullPath));
						}
					}
				});
			}
			@Override
			public void onClose(DownloadTask2 task) {
				// The error toast is shown before the crop-task check, so it also appears for
				// other downloads.
				ToastUtils.showShort(MessageFormat.format(getString(R.string.download_msg_fiel_down_error), FileUtils.getFileName(task.path)));
				if (!task.isCropTask()) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						downButton.setImageResource(R.drawable.player_sel_video_down);
						cropSeekBar.setSeekEnable(true);
						flowView.setScrollEnable(true);
						thumbImage.setEnabled(true);
						cropSeekBar.setCropProgress(0);
						cropSeekBar.setCropProgressText(null);
					}
				});
			}
			@Override
			public void onError(final DownloadTask2 task) {
				if (!task.isCropTask()) {
					return;
				}
				// This callback keeps the controls locked and shows the task's current percentage
				// on the seek bar.
				handler.post(new Runnable() {
					@Override
					public void run() {
						cropSeekBar.setSeekEnable(false);
						flowView.setScrollEnable(false);
						thumbImage.setEnabled(false);
						downButton.setImageResource(R.drawable.player_sel_video_down_end);
						int progress = task.getProgress();
						cropSeekBar.setCropProgress(progress);
						cropSeekBar.setCropProgressText(progress + "%");
					}
				});
			}

			@Override
			public void onStatus(DownloadTask2 task) {
			}
		};
		
		flowView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selections made in code, such as setSelection from seek handlers, are ignored
				// unless the user is touching the strip or this is the initial selection.
				if (!touching && !firstSelection) {
					return;
				}
				handler.removeMessages(1);
				// While a download is running or a saved clip is shown, the selection does not
				// change time or playback.
				if (controller.isDownloaded() || controller.isDownloading()) {
					return;
				}
				ThumbInfo info = (ThumbInfo) flowView.getSelectedItem();
				long selectTime = 0;
				if (info != null) {
					selectTime = info.time;
					// Example: a thumbnail at 90,500 ms gives thumbTime and playbackDate of 90 s.
					thumbTime = selectTime / 1000;
					playbackDate = thumbTime;
					// Every position except the last moves the seek bar to the thumbnail's time;
					// the last one pins the bar to its maximum and shows the hint popups.
					if (position < flowView.getCount() - 1) {
						cropSeekBar.setProgressByTime(thumbTime);
						hidePopups();
						// On the first selection the control popup appears after 800 ms and
						// playback starts after 5 s.
						if(firstSelection){
							firstSelection = false;
							cropSeekBar.setVisibilityNotPopup();
							handler.sendEmptyMessageDelayed(1, 5000);//播放
							handler.sendEmptyMessageDelayed(2, 800);//显示控制条
						}
					} else {
						cropSeekBar.setProgressMax(true);
						showNorCtrlPopup();
					}
					currentTimeText.setText(TimeUtils.formatFull(selectTime, false));
					VLog.v("VideoCropActivity", "position = " + position + " playbackDate=" + playbackDate);
					if (touching) {
						handler.sendEmptyMessageDelayed(1, 5000);
					}
				}
				if (controller.isPlayback()) {
					stopPlaying();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		flowView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the selected item rather than position; unlike selection, a click on the
				// last thumbnail leaves the seek bar unchanged and restarts playback at once.
				ThumbInfo info = (ThumbInfo) flowView.getSelectedItem();
				long selectTime = 0;
				if (info != null) {
					selectTime = info.time;
					thumbTime = selectTime / 1000;
					playbackDate = thumbTime;
					if (position < flowView.getCount() - 1) {
						cropSeekBar.setProgressByTime(thumbTime);
						hidePopups();
					}
					currentTimeText.setText(TimeUtils.formatFull(selectTime, false));
				}
				restartPlayback();
			}
		});
		
		flowView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch cancels the pending restart so playback does not begin mid-scroll;
				// release schedules it again 5 s later.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touching = true;
					hidePopups();
					cropSeekBar.dismissPopups();
					handler.removeMessages(1);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touching = false;
					handler.sendEmptyMessageDelayed(1, 5000);
					if (cropSeekBar.getProgress() != cropSeekBar.getMax()) {
						cropSeekBar.setVisibility(View.VISIBLE);
						hidePopups();
					}
				}
				// Returning false leaves the event to CoverFlow so scrolling and clicks still
				// work.
				return false;
			}
		});
		
		cropSeekBar.setOnSeekListener(new TimeCropSeekBar.SeekListener() {
			@Override
			public void onSeekStart(TimeCropSeekBar seekbar) {
			}
			@Override
			public void onProgressChanged(TimeCropSeekBar seekbar, int progress, boolean fromUser) {
				if(fromUser) {
					touching = false;
					handler.removeMessages(1);
					// The result is kept as seconds, matching the *1000 conversion used for the
					// thumbnail index and the time text.
					playbackDate = seekbar.progressToTimeMs(progress);
					flowView.setSelection(playbackHelper.indexOfTime(playbackDate * 1000));
					// Setting the progress back from the time keeps the seek bar aligned with the
					// value just stored.
					cropSeekBar.setProgressByTime(playbackDate);
					VLog.v("VideoCropActivity", "onTotalSeek progress= " + seekbar.getProgress() + " Time=" + playbackDate);
					currentTimeText.setText(TimeUtils.formatFull(playbackDate * 1000, false));
					if (controller.isPlayback()) {
						stopPlaying();
					}
					handler.sendEmptyMessageDelayed(1, 5000);
				}
				hidePopups();
			}
		});
		
		cropSeekBar.setOnRangeSeekListener(new TimeCropSeekBar.RangeSeekListener() {

			@Override
			public void onRangeSeeking(TimeCropSeekBar seekbar, long min, long max, boolean fromUser) {
				if(!fromUser){
					return;
				}
				handler.removeMessages(1);
				touching = false;
				// A value of -1 marks the handle that did not move. Moving the start handle sets
				// the playback start and schedules a restart. Moving the end handle only scrolls
				// the strip to that time.
				if (min != -1) {
					playbackDate = min / 1000;
					flowView.setSelection(playbackHelper.indexOfTime(min));
					VLog.v("VideoCropActivity", "onSeekTimeChanged progress= " + seekbar.getProgress() + " Time=" + playbackDate);
					currentTimeText.setText(TimeUtils.formatFull(min, false));
					handler.sendEmptyMessageDelayed(1, 5000);
				} else if(max != -1){
					flowView.setSelection(playbackHelper.indexOfTime(max));
				}
				if (controller.isPlayback()) {
					stopPlaying();
				}
				hidePopups();
			}

			@Override
			public void onRangeChanged(TimeCropSeekBar seekbar, long min, long max) {
			}
			@Override
			public void onRangeChanging(TimeCropSeekBar seekbar, long min, long max) {
			}
		});
		
		// Refreshes the clock text after 500 ms and then every 10 s; the timer thread posts to the
		// handler because views may only be changed on the UI thread.
		phoneTimer = new VTimer("videocrop_activity_phonetime_timer");
		phoneTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						timeText.setText(TimeUtils.formatTimeShort(System.currentTimeMillis(), true));
					}
				});
			}
		}, 500, 10 * 1000);
	}
	
	private void updateMediaSwitchIcon(){
		// The icon reflects whether the device has a related camera to switch to; a null device
		// gets the not-switch icon.
		if(device!=null && device.hasRelation()){
			mediaSwitchButton.setImageResource(R.drawable.player_sel_media_switch);
		}else{
			mediaSwitchButton.setImageResource(R.drawable.player_sel_media_not_switch);
		}
	}
	
	@Override
	public void onDeviceDisconnected(final Device device) {
		// A saved clip on show keeps the screen open and only marks deviceSwitching; otherwise the
		// screen reports the address and closes on the UI thread.
		if (controller.isDownloaded()){
			deviceSwitching = true;
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (device != null){
						ToastUtils.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getConnectAddress()));
					}
					finish();
				}

			});
		}
	}

	@Override
	public void onStop2(Device device) {
		deviceSwitching = false;
	}
	
	@Override
	public void onThumbsChanged(List<ThumbInfo> thumbSet) {
		// The list is copied to an array before posting so the UI work uses a snapshot of this
		// callback's thumbnails.
		final ThumbInfo[] infos = thumbSet.toArray(new ThumbInfo[thumbSet.size()]);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The selection is captured before setItems replaces the adapter contents, so it
				// can be restored by time afterwards.
				final Object oldSelectedObj = flowView.getSelectedItem();
				flowAdapter.setItems(infos);
				cropSeekBar.setDataSource(AppServices.getInstance().liveVideoService.getPlaybackList(cropDevice));
				// The second post runs the selection in a later message, after the adapter update
				// has been processed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// After the first load, and when no device switch happened, the strip
						// returns to the previously selected time; otherwise it goes to the old
						// selection's time or thumbTime, or to the last thumbnail under the
						// MAX_VALUE marker.
						if (!needRefresh && oldSelectedObj != null) {
							int index = flowAdapter.indexOfId(((ThumbInfo) oldSelectedObj).time);
							flowView.setSelection(index, false);
						} else {
							if (thumbTime == Integer.MAX_VALUE) {
								flowView.setSelection(infos.length - 1, false);
							} else {							
								int index = playbackHelper.indexOfTime(oldSelectedObj != null ? (((ThumbInfo) oldSelectedObj).time) : (thumbTime * 1000));
								flowView.setSelection(index, false);
								// The initial position is used only once; later refreshes with
								// needRefresh set select the last thumbnail unless a selection has
								// since changed thumbTime.
								thumbTime = Integer.MAX_VALUE;
							}
						}
						needRefresh = false;
					}
				});
			}
		});
	}

	public void hidePopups() {
		if (infoPopup != null && infoPopup.isShowing()) {
			infoPopup.dismiss();
		}
		if (imagePopup != null && imagePopup.isShowing()) {
			imagePopup.dismiss();
		}
	}
	
	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		// Returns true only for a device whose devType is 1, and false when no device was found.
		if(device == null) {
			return false;
		}
		return device.devType == 1;
	}

	/**
	 * Sets the strip item size from thumbHeight, so computeThumbSize must run first. Because it
	 * logs cropDevice.model, cropDevice must already be set. Example: thumbHeight 600 gives
	 * 600/2.6 = 230 high and 230*16/12 = 306 wide.
	 */
	public void updateThumbSize() {
	    int w = 0, h=0;
        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
        int min = dm.widthPixels;
        int max = dm.heightPixels;
        int numColumns = 5;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numColumns = 7;
            w = Math.max(min, max);
        }else {
            w = Math.min(min, max);
        }
        h =  96*(w / numColumns)/ 160;
        VLog.d("VideoCropActivity", "updateThumbImgSize() curCropDevice:"+cropDevice.model);
        if (flowAdapter != null) {
            int desHeight = (int) (thumbHeight/2.6f);
            int width = desHeight * 16 / 12;
            VLog.v("VideoCropActivity", "updateThumbImgSize,width:" + width+",desHeight:"+desHeight);
            flowAdapter.setItemSize(width, desHeight);
        }
    }
	
	@Override
	public boolean msgArrival(int msgType, final Object body) {
		// Always returns false after handling; battery and camera updates are posted to the
		// handler because messages may arrive on other threads.
		switch (msgType) {
		case 131073:
			// 电池状态变化
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateBattery();
				}
			});
			break;
		case 262145:
			//退出
			finish();
			break;
		case 265478:
			// 其他用户正在操作摄像头
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (isFinishing() || !isActivityShow()) {
						return;
					}
					downButton.setImageResource(R.drawable.player_sel_video_down);
					cropSeekBar.setSeekEnable(true);
					flowView.setScrollEnable(true);
					thumbImage.setEnabled(true);
					cropSeekBar.setCropProgress(0);
					cropSeekBar.setCropProgressText(null);
					ToastUtils.showLong(R.string.other_user_opertor_camera);
				}
			});
			break;
		case 265220:
			// 设备变化
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Uses the device field. When it differs from cropDevice and has no related
					// camera, any active crop is stopped and thumbnails are taken from that device
					// instead.
					if(device != cropDevice && !device.hasRelation()) {
						needRefresh = true;
						//停止正在进行的裁切任务
						DownloadTask2 dt2 = downloadManager.findTask(cropTask);
						if(dt2!=null && dt2.active){
							ArrayList<MediaItem> mediaItems = new ArrayList<>();
							mediaItems.add(cropTask);
							downloadManager.stopTasks(mediaItems);
						}
						//先解除监听，切换device，再重载监听
						playbackHelper.unregisterListener(VideoCropActivity.this);
						cropDevice = device;
						playbackHelper = AppServices.getInstance().liveVideoService.getThumbCache(cropDevice);
						playbackHelper.registerListener(VideoCropActivity.this, true);
					}
					if(device.hasRelation()){
						mediaSwitchButton.setVisibility(View.VISIBLE);
					}else{
						mediaSwitchButton.setVisibility(View.GONE);
					}
					updateMediaSwitchIcon();
				}
			});
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		handleExit();
	}
	
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.title_back || i == R.id.player_video_title) {
			handleExit();

		} else if (i == R.id.video_down_btn) {
			// Space is checked before anything else, so a low-storage phone neither starts nor
			// stops a crop here.
			AppServices.getInstance().shareTracker.record("cut");
			if(AppServices.getInstance().phoneManager.storageManager.isSpaceLow()){
				ToastUtils.showShort(R.string.storage_msg_arrive_doorsill_hint);
				return;
			}
			DownloadTask2 dt2 = downloadManager.findTask(cropTask);
			// An active crop turns the button into a stop control, behind a confirmation dialog
			// that stops the task and unlocks the controls.
			if (dt2 != null && dt2.active) {
				final InfoDialog dialog = DialogFactory.createMessageDialog(VideoCropActivity.this, getString(R.string.comm_msg_confirm_end_crop_video));
				dialog.setConfirmClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						downButton.setImageResource(R.drawable.player_sel_video_down);
						cropSeekBar.setCropProgress(0);
						cropSeekBar.setCropProgressText(null);
						
						DownloadTask2 dt = downloadManager.findTask(cropTask);
						if(dt!=null && dt.active){
							ArrayList<MediaItem> mediaItems = new ArrayList<>();
							mediaItems.add(cropTask);
							downloadManager.stopTasks(mediaItems);
						}
						cropSeekBar.setSeekEnable(true);
						flowView.setScrollEnable(true);
						thumbImage.setEnabled(true);
						dialog.dismiss();
					}
				});
				dialog.cancelable = true;
				dialog.show();
			} else if (cropDevice.isGroupTwoModel() || cropDevice.isGroupThreeModel()){
				if (cropDevice.isSmallStreamSupported()) {
					// This task exists only to feed the stream dialog; startCrop builds the range
					// again with the chosen stream.
					cropTask = cropSeekBar.toCropRange(cropDevice);
					final StreamSelectDialog dialog = new StreamSelectDialog(VideoCropActivity.this,
							cropTask, cropDevice);
					dialog.setOnConfirmListener(new StreamSelectDialog.OnConfirmListener() {

						@Override
						public void onConfirm() {
							// Stream type 1 selects the small stream; any other choice uses the
							// main stream.
							if (dialog.streamType == 1) {
								smallStream = true;
							} else {
								smallStream = false;
							}
							VLog.d("VideoCropActivity", "isSmallStream:"
									+ smallStream);
							controller.setSrEnabled(smallStream);
							startCrop();
						}

					});
					dialog.show();
				}else{
					startCrop();
				}
			} else {
				startCrop();
			}

		} else if (i == R.id.video_play_btn) {
			Intent intent = new Intent(this, LocalPlayerActivity.class);
			// The player takes an array of paths plus a start index, here the single last saved
			// clip.
			intent.putExtra("extra", new String[] { lastCropFile });
			intent.putExtra("position", 0);
			startActivity(intent);
		
		} else if (i == R.id.media_switch_btn) {
			if (device != null && device.hasRelation()) {
				DownloadTask2 dt2 = downloadManager.findTask(cropTask);
				// Switching is refused while a crop task is active so the task's device does not
				// change underneath it.
				if(dt2!=null && dt2.active){
					ToastUtils.showShort(R.string.double_camera_cropping_unable_switch);
					return;
				}
				needRefresh = true;
				playbackHelper.unregisterListener(this);
				
				Device curDev = device.getFirstChild();
				if(curDev!=null){
					// Toggles between the parent device and its first child; with no child,
					// cropDevice stays as it is and its thumbnail cache is re-registered.
					cropDevice = cropDevice==curDev?device:curDev;
				}
				
				playbackHelper = AppServices.getInstance().liveVideoService.getThumbCache(cropDevice);
				playbackHelper.registerListener(this, true);				
			}else{
				ToastUtils.showLong(R.string.double_camera_not_support_switch);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uuid = getIntent().getStringExtra("extra_uuid");
		String bssid = getIntent().getStringExtra("extra_bssid");
		// Defaults to Integer.MAX_VALUE, which makes the first thumbnail batch select the last
		// thumbnail.
		thumbTime = getIntent().getLongExtra("VideoCropActivity_time_thumb_initial", Integer.MAX_VALUE);
		VLog.v("VideoCropActivity", "device uuid : " + uuid + ",bssid:"+bssid);
		device = AppServices.getInstance().deviceManager.findByGroupAndId(uuid, bssid);
		downloadManager = AppServices.getInstance().mediaScanManager.downloadManager;
		
		// No matching device ends the screen before any listener is registered; onDestroy relies
		// on this null check.
		if (device == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.crop_activity_layout);
		AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
		AppServices.getInstance().deviceManager.register(262145, this);
		
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeReceiver, homeFilter); 
		computeThumbSize();
		batteryChargingImage = (ImageView) findViewById(R.id.battery_charging_image);
		batteryLevelImage = (ImageView) findViewById(R.id.battery_level_image);
		batteryLevelText = (TextView) findViewById(R.id.battery_level_text);
		timeText = (TextView) findViewById(R.id.time_text);
		titleText = (TextView) findViewById(R.id.player_video_title);
		playbackFlowOut = findViewById(R.id.playback_flow_out);
		coverageView = findViewById(R.id.coverage_view);
		timeCurrentLayout = (RelativeLayout) findViewById(R.id.time_current_layout);
		currentTimeText = (TextView) findViewById(R.id.time_current);
		downButton = (ImageView) findViewById(R.id.video_down_btn);
		backButton = (ImageView) findViewById(R.id.title_back);
		mediaSwitchButton = (ImageView) findViewById(R.id.media_switch_btn);
		playLayout = findViewById(R.id.video_play_ly);
		thumbImage = (CircleNetworkImageView) findViewById(R.id.video_play_btn);
		playLayout.setVisibility(View.GONE);
		
		cropSeekBar = (TimeCropSeekBar) findViewById(R.id.crop_seekbar_lay);
		
		if(device.hasRelation()){
			mediaSwitchButton.setVisibility(View.VISIBLE);
		}else{
			mediaSwitchButton.setVisibility(View.GONE);
		}
		updateMediaSwitchIcon();		
		
		// cropDevice must be set before updateThumbSize and before the thumbnail cache is fetched,
		// since both depend on it.
		cropDevice = device.getTopDev();
		playbackHelper = AppServices.getInstance().liveVideoService.getThumbCache(cropDevice);
		playbackHelper.registerListener(this, true);
		flowView = (CoverFlow) findViewById(R.id.playback_flow);
		flowView.setUnselectedScale(0.3f);
		flowAdapter = new GalleryAdapter(this);
		flowAdapter.setScaleType(ImageView.ScaleType.FIT_XY);
		updateThumbSize();
		flowView.setAdapter(flowAdapter);
		initListener();
		updateBattery();
		ScreenUtils.setFullScreen(this, true);
		cropDownLayout = findViewById(R.id.crop_video_down_layout);
		// The controller is created last, after listeners are attached. A callback that reaches it
		// before this point would find it null.
		controller = new HandlerView(cropDownLayout, this);
		controller.setVideoSize(thumbWidth, thumbHeight);
		controller.bindViews(device, titleText, backButton, cropSeekBar, timeCurrentLayout, playbackFlowOut, coverageView);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 创建未完成时没有需要释放的资源
		if (device == null) {
			return;
		}
		if(playbackHelper!=null){
			playbackHelper.unregisterListener(this);	
		}
		// Unregisters everything onCreate and initListener set up. The timer is cancelled and the
		// handler cleared so no delayed restart or clock post reaches a destroyed screen.
		unregisterReceiver(homeReceiver);
		phoneMgr.unregister(this);
		AppServices.getInstance().deviceManager.unregister((MsgListener) this);
		downloadManager.unregisterListener(downloadListener);
		AppServices.getInstance().liveVideoService.unregister(this);
		AppServices.getInstance().deviceManager.removeListener((PlaybackListener) this);
		phoneTimer.cancel();
		phoneTimer = null;
		handler.cancelAll();
		
		controller.release();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Download callbacks are attached only while the screen is visible, so a crop that ends in
		// the background is not reflected in the controls.
		downloadManager.registerListener(downloadListener);
		// A clip deleted outside the app clears the stored path and hides the play area.
		if(!StringUtils.isEmpty(lastCropFile) && !new File(lastCropFile).exists()){
			lastCropFile = null;
			playLayout.setVisibility(View.GONE);
		}
		controller.resumeDownload();		
	}
	
	@Override
	protected void onStop() {		
		// The controller is told whether this stop is a real finish before the download listener
		// is detached.
		controller.onBackground(isFinishing());
		downloadManager.unregisterListener(downloadListener);
		super.onStop();
	}

	private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
	            // The reason extra can be missing, so it is null-checked before comparing.
	            String reason = intent.getStringExtra("reason");
	            if (reason != null) {
	                if (reason.equals("homekey")) {
	                	//手机Home键事件
	                	Log.v("VideoCropActivity", "homeReceiver on down ok");
	                	// On a home press, any running download is finished, and the screen closes
	                	// unless a saved clip is being shown.
	                	if (controller.isDownloading()) {
							controller.finishDownload();
						}
						if (!controller.isDownloaded()) {
							finish();
						}
	                }
	            }
	        }
	    }
	};

}
