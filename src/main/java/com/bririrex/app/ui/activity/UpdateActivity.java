/*
 * Drives the update screen through a fixed chain of steps tracked by currentRunFlag: reach the
 * internet, download packages, connect to the camera, upload, wait for the reboot, then report
 * success. updateMode selects app, camera or edog mode. In app mode the chain ends after the
 * download with an install. Background callbacks (downloadListener, uploadListener, the reboot
 * timer and DeviceConnectTask) only post messages or runnables to uiHandler. The handler moves
 * currentRunFlag on and calls updateStepItems and updateOperating to redraw six StatusRowHolder
 * rows and the bottom buttons. retryUpdate resumes from whatever currentRunFlag holds, and the
 * operating flag blocks a second start and the exit button while work runs. Device connection and
 * upload are handed to UpdateConnectCallback, which reads and writes this activity's
 * package-private fields directly.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.widget.VLoadStatusView;

import app.callback.ResultCallback;
import app.core.AppServices;
import app.device.Device;
import dialog.DialogFactory;
import dialog.InfoDialog;
import errors.CodeException;
import app.ui3.WeakOwnerHandler;
import app.device3.ConnectCallback;
import app.media.DownloadTask2;
import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;
import app.download.listener.DownloadProgressListener;
import listeners.UploadCallback;
import app.update3.UpdateManager;
import app.update2.UpdateInfo;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 应用update界面
 */
public class UpdateActivity extends AbsActionbarActivity implements View.OnClickListener{
	private static final String		TAG			= "UpdateAcitvity";
	/** 下载相关消息 */
	private static final int F_MSG_START = 1;
	private static final int F_MSG_LOAD = 2;
	private static final int F_MSG_FINISH = 3;
	private static final int F_MSG_ERROR = 4;
	/** 上传相关消息 */
	private static final int F_MSG_UP_START = 257;
	private static final int UpListener_onUploadSize = 258;
	private static final int F_MSG_UP_SUCCESS = 259;
	private static final int F_MSG_DEV_ERROR = 260;
	/** 等待重启倒计时消息 */
	private static final int RebootConnTask = 516;

	/**
	 * The app-wide update manager, fetched in onCreate before setUpdateMode. Every handler case
	 * and step method dereferences it.
	 */
	UpdateManager updateManager;
	/** 0:应用升级;1:摄像机升级;2:电子狗升级 */
	int updateMode = 0;
	/**
	 * currentDevice is resolved from the intent extras in setUpdateMode. uploadDevice is the
	 * device whose firmware is being sent right now; with two devices it starts as the child and
	 * is later switched to the second entry of updateDevices.
	 */
	Device currentDevice,uploadDevice;
	/**
	 * Hold only the totals and byte counts behind the download and upload progress bars. Each is
	 * rebuilt when a new transfer starts.
	 */
	private DownloadTask2 downloadProgress,uploadProgress;

	/** 互联网状态行对象 */
	private StatusRowHolder	internetStep	= new StatusRowHolder();
	/** 下载文件状态行对象 */
	private StatusRowHolder	downloadStep	= new StatusRowHolder();
	/** 连接摄像机状态行对象 */
	private StatusRowHolder	connCameraStep	= new StatusRowHolder();
	/** 上传到摄像机状态行对象 */
	private StatusRowHolder	uploadStep		= new StatusRowHolder();
	/** 等待摄像机重启状态行对象 */
	private StatusRowHolder	waitRebootStep	= new StatusRowHolder();
	/** 成功状态行对象 */
	private StatusRowHolder	successStep	    = new StatusRowHolder();
	/** 要进行操作 */
	private boolean operating = false;
	/** 当前正在执行升级到哪一步：0:切换网络;1:下载文件;2:连接摄像机;3:上传应用;4:等待重启，5：全部完成,6：全部完成，但有升级包 */
	int currentRunFlag = 0;

	/**
	 * Non-null only while a reboot countdown is running; cancelRebootWait cancels it and sets it
	 * back to null.
	 */
	private VTimer	rebootTimer;

	// 动画界面
	private View animationLayout;
	
	private TextView exitButton;
	private TextView againButton;
	/**
	 * The bottom bar holding the exit and retry buttons. It stays hidden until updateManualButtons
	 * is asked to force it visible.
	 */
	private View manualLayout;

	// color and icon.
	private int grayTextColor, blackTextColor, blackTextColorAlt, whiteBgColor;
	/**
	 * These colour and drawable ids are filled once in loadColorsAndIcons, which onCreate runs
	 * before any row is drawn.
	 */
	private int bigBtnBackRes, emptyIconRes;
	private int blueBtnBackRes, bigBtnBackRes2, disabledBtnBackRes;
	private int manualTextColor, manualTextColorAlt, disabledTextColor;
	
	/**
	 * 所有升级的设备，一般情况下只会有一个，但如果节点（摄像机）上挂有dog的时，就会升级两个，
	 * 升级过程中dog要在摄像机之前升级
	 */
	List<Device> updateDevices = new ArrayList<Device>();
	/**
	 * Each event from the background threads lands here on the main thread. Progress messages only
	 * redraw a row. Finish, success and error messages also move currentRunFlag and the operating
	 * state on.
	 */
	WeakOwnerHandler<UpdateActivity> uiHandler	= new WeakOwnerHandler<UpdateActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case F_MSG_START:
				VLog.d("UpdateAcitvity", "down_start");
				// 设置总过进度的图片，并设为空的
				String downStr = getString(R.string.update_lable_status_download_file);
				// The label index is all - none + 1. For example, all = 3 and none = 2 give
				// "(2/3)".
				int all = updateManager.getDownloadTasks(true).size();
				int none = updateManager.getDownloadTasks(false).size();
				downStr = downStr + "(" + (all - none + 1) + "/" + all + ")";
				// msg.obj is the Long total size boxed by downloadListener.onStart.
				long downFileSize = (Long) msg.obj;
				// The progress row is only drawn when the listener carries an updateInfo.
				if (downloadListener.updateInfo != null) {
					downloadProgress = new DownloadTask2();
					downloadProgress.totalSize = downFileSize;
					String size = FileUtils.showFileSize(downloadProgress.downloadedSize)+"/"+FileUtils.showFileSize(downloadProgress.totalSize);
					downloadStep.setProgress(downloadProgress.getProgress(),  downStr,  size);
				}
				break;
			case F_MSG_LOAD:
				long Loadfilelength = (Long) msg.obj;
				if(downloadListener.updateInfo != null){
					// If no start message built the holder, it is created here with the package's
					// fileSize as the total, so the bar still has a denominator.
					if(downloadProgress == null){
						UpdateInfo info = downloadListener.updateInfo;
						downloadProgress = new DownloadTask2();
						downloadProgress.totalSize = info.fileSize;
					}
					downloadProgress.downloadedSize = Loadfilelength;
					String size = FileUtils.showFileSize(downloadProgress.downloadedSize)+"/"+FileUtils.showFileSize(downloadProgress.totalSize);
					downloadStep.setProgress(downloadProgress.getProgress(), null, size);
				}
				break;
			case F_MSG_FINISH:
				VLog.d(TAG, "updateMgr.isAllUpdateFileReady():" + updateManager.isAllUpdateFileReady());
				// The finish message comes once per file, so nothing moves on until every file is
				// ready. App mode then jumps to flag 6 and launches the installer. Device modes go
				// to the connect step through startUpdate(true, true), which sets flag 2.
				if (updateManager.isAllUpdateFileReady()) {
					// Detaching the listener stops later download events from driving this screen
					// again.
					updateManager.progressListener = null;
					if (updateMode == 0) {
						currentRunFlag = 6;
						showUpdateSuccess();
						updateOperating(false);
						installApk();
					}
					else
						startUpdate(true, true);
				}
				break;
			case F_MSG_ERROR:
				updateManager.progressListener = null;
				updateOperating(false);
				break;

			// arg1 counts down by one each second. For a 3 s wait the messages carry 2, 1, 0 and
			// then -1. At 0 the camera is reconnected for the version check, and the later -1
			// stops the timer and resets the label.
			case RebootConnTask:
				int time = msg.arg1;
				if(time<0){
					cancelRebootWait();
					break;
				}
				if (time == 0) {
					VLog.d("UpdateAcitvity", "WAIT_REBOOT:msg.arg1:" + msg.arg1);
					startUpdate(false,false);
				} else {
					String rebootStr = getString(R.string.update_lable_status_camera_reboot);
					waitRebootStep.setProgress(0, rebootStr + "(" + msg.arg1 + "s)", "");
				}
				break;

			// The upload callback fills uploadProgress before sending either message, so both
			// messages only need to redraw the bar.
			case F_MSG_UP_START:
			case UpListener_onUploadSize:
				uploadStep.setProgress(uploadProgress.getProgress(), null, null);
				break;
			case F_MSG_DEV_ERROR:
				updateOperating(false);
				break;
			case F_MSG_UP_SUCCESS:
				// canUpdateNow is false only after the child of a two-device set was uploaded.
				// Reconnecting with startUpdate(true, false) at flag 3 then lets uploadFirmware
				// pick the second device.
				if (canUpdateNow()) {
					if (updateMode == 1) {
						currentRunFlag = 4;
						// This local shadows the timer field and holds the longest wait seen so
						// far, in seconds.
						long rebootTimer = 0;
						// Decides whether bigUpdateTime or smallUpdateTime is used as the reboot
						// wait for every device.
						boolean hasUpdateMainUnit = hasUpdatableDevice();
						UpdateInfo updateInfo = null;
						if (isMainDeviceOnly()) {
							updateInfo = updateManager.updateDao.queryByModel(currentDevice.model);
						}
						else {
							// Takes the package with the longest wait among the devices being
							// updated. For example, waits of 120 and 180 select the 180 s package.
							for (Device dev : updateDevices) {
								UpdateInfo info = updateManager.updateDao.queryByModel(dev.model);
								if (hasUpdateMainUnit) {
									if (info.bigUpdateTime > rebootTimer) {
										rebootTimer = info.bigUpdateTime;
										updateInfo = info;
									}
								} else {
									if (info.smallUpdateTime > rebootTimer) {
										rebootTimer = info.smallUpdateTime;
										updateInfo = info;
									}
								}
							}
						}
						// 没有升级信息时重启时间设定为300s
						if (updateInfo == null)
							scheduleRebootWait(300);
						else
							scheduleRebootWait(hasUpdateMainUnit ? updateInfo.bigUpdateTime : updateInfo.smallUpdateTime);
						// Redraws with flag 4, so the reboot row shows as in progress while the
						// countdown runs.
						updateStepItems(false);
					} else if (updateMode == 2) {
						// Edog mode has no reboot wait. It finishes at flag 5 and records the new
						// edog version on each device whose legalInfo matches a package model.
						currentRunFlag = 5;
						List<UpdateInfo> needUpdateInfos = new ArrayList<UpdateInfo>();
						// 多线程会发生改变的list，如果不做拷贝会发生错误
						if (updateManager.needDownInfos != null)
							needUpdateInfos.addAll(updateManager.needDownInfos);
						// Each package updates at most one device: the break stops after the first
						// match. The device is saved through updateByBssid, and the update info is
						// refreshed so the new version counts.
						for (UpdateInfo info : needUpdateInfos) {
							if (isMainDeviceOnly()) {
								if (info.model.equalsIgnoreCase(currentDevice.legalInfo)) {
									currentDevice.eDogExtra = info.version;
									currentDevice.extraFlag = 0;
									AppServices.getInstance().deviceManager.deviceDao.updateByBssid(currentDevice);
									updateManager.forceRefreshUpdateInfo();
									break;
								}
							} else {
								// A copy of the list is used for the loop, like the needDownInfos
								// copy above.
								List<Device> devices = new ArrayList<>();
								if (updateDevices != null) {
									devices.addAll(updateDevices);
								}
								for (Device dev : devices) {
									if (info.model.equalsIgnoreCase(dev.legalInfo)) {
										dev.eDogExtra = info.version;
										dev.extraFlag = 0;
										AppServices.getInstance().deviceManager.deviceDao.updateByBssid(dev);
										updateManager.forceRefreshUpdateInfo();
										break;
									}
								}
							}
						}
						// The order matters. updateOperating(false) redraws with the error flag,
						// which sets the top label to "- -". showUpdateSuccess then redraws
						// without it and restores the status text.
						updateOperating(false);
						showUpdateSuccess();
					}
				} else {
					startUpdate(true, false);
				}
				break;
			}
		}
	};

	/**
	 * Receives upload events from updateManager.uploadDeviceFw. uploadBaseSize offsets progress so
	 * two uploads in a row fill a single bar.
	 */
	UploadCallback uploadListener = new UploadCallback() {

		private long uploadBaseSize;

		@Override
		public void onSuccess(String uploadFile) {
			VLog.d(TAG, "onFinish：uploadFile" + uploadFile);
			uiHandler.sendEmptyMessage(F_MSG_UP_SUCCESS);
		}

		@Override
		public void onStart(long fileSize) {
			VLog.d(TAG, " onStart：fileSize" + fileSize);
			uploadBaseSize = 0;
			// For two devices, the child's upload sets the total to its size plus the second
			// device's package size, and the second upload starts from the remainder. For example,
			// 4 MB and 6 MB give a total of 10, and the second upload counts from a base of 4.
			if (!isMainDeviceOnly() && updateDevices.size() != 1) {
				if (!isMainDeviceOnly() && uploadDevice.isLeafNode()) {
					uploadProgress = new DownloadTask2();
					UpdateInfo info = updateManager.updateDao.queryByModel(updateDevices.get(1).model);
					uploadProgress.totalSize = info.fileSize + fileSize;
				} else if (uploadProgress != null) {
					uploadBaseSize = uploadProgress.totalSize - fileSize;
				}
			} else {
				uploadProgress = new DownloadTask2();
				uploadProgress.totalSize = fileSize;
			}
			// A fallback for the case where neither branch built a holder, so onProgress never
			// meets a null holder.
			if(uploadProgress == null){
				uploadProgress = new DownloadTask2();
				uploadProgress.totalSize = fileSize;
			}
			
			uiHandler.sendEmptyMessage(F_MSG_UP_START);
		}

		@Override
		public void onProgress(long size) {
			VLog.d(TAG, "upListener onUploadSize：size" + size);
			// Adds the base so the second of two uploads continues from where the first left the
			// bar.
			uploadProgress.downloadedSize = uploadBaseSize + size;
			uiHandler.sendEmptyMessage(UpListener_onUploadSize);
		}

		@Override
		public void onError(CodeException ex) {
			uiHandler.sendEmptyMessage(F_MSG_DEV_ERROR);
			VLog.e(TAG, "onUpError" + ex);
		}

	};

	/**
	 * Hands the downloaded APK to the system installer through an ACTION_VIEW intent with the
	 * package-archive MIME type. It returns quietly if there is no info, no path or no file.
	 */
	private void installApk() {
		UpdateInfo info = updateManager.getAppUpdateInfo();
		if (info == null || StringUtils.isEmpty(info.localFilePath)) {
			return;
		}
		final File downFile = new File(info.localFilePath);
		if (downFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(downFile), "application/vnd.android.package-archive");
			this.startActivity(intent);
		}
	}

	/**
	 * Called from onCreate and, when camera mode reaches flag 6, from retryUpdate to switch to
	 * edog mode. It resolves currentDevice from the "extra_uuid" and "extra_bssid" extras for
	 * device modes and picks the starting flag. It hides the rows and images the mode does not
	 * use, then starts the flow through retryUpdate.
	 */
	private void setUpdateMode(int mode) {
		this.updateMode = mode;
		if (currentDevice == null && mode != 0) {
			String uuid = getIntent().getStringExtra("extra_uuid");
			String bssid = getIntent().getStringExtra("extra_bssid");
			VLog.v(TAG, "device uuid : " + uuid + ",bssid:" + bssid);
			this.currentDevice = AppServices.getInstance().deviceManager.findByGroupAndId(uuid, bssid);
		}
		VLog.v(TAG, "initUpdateMode-- updateMode：" + updateMode + " currentDevice：" + currentDevice);

		// 如果已经下载好了包，就是重新进入页面时
		if (updateManager.isAllUpdateFileReady())
			this.currentRunFlag = (updateMode == 0 ? 6 : 2);
		else
			this.currentRunFlag = 0;
		VLog.v(TAG, "initUpdateMode-- currentRunFlag：" + currentRunFlag);

		// setTitleText reads updateMode, so the mode must be stored first.
		setTitleText();
		// Binds the row views before any row is hidden or drawn. When setUpdateMode is called
		// again, initViews returns at once.
		initViews();

		View successLayout = findViewById(R.id.update_animation_success_layout);
		successLayout.setVisibility(View.GONE);

		if (updateMode == 0) {
			// app升级动画设置
			findViewById(R.id.update_animation_tween_phone_camera).setVisibility(View.GONE);
			findViewById(R.id.update_animation_frame_phone_camera).setVisibility(View.GONE);
			findViewById(R.id.update_animation_camera).setVisibility(View.GONE);
			// app升级不需要连接摄像机、上传应用、等待重启及成功这几步
			connCameraStep.setRowVisible(false);
			uploadStep.setRowVisible(false);
			waitRebootStep.setRowVisible(false);
			successStep.setRowVisible(false);
		} else {
			// 摄像机升级动画设置
			findViewById(R.id.update_animation_camera).setVisibility(View.GONE);
			// 电子狗升级不需要等待重启
			if (updateMode == 2)
				waitRebootStep.setRowVisible(false);
		}
		manualLayout.setVisibility(View.GONE);
		// operating is still false at this point, so retryUpdate starts the step chosen above.
		retryUpdate();
	}

	/**
	 * 更新运行状态显示
	 * 
	 * @param error
	 *            是否为运行错误
	 */
	final void updateStepItems(boolean error) {
		VLog.v(TAG, "updateStepItem--" + " isErrorOccur: " + error + " currentRunFlag: " + currentRunFlag);
		TextView runFlagText = (TextView) this.findViewById(R.id.update_run_flag_text);
		// On error the top label shows "- -" instead of the step name.
		runFlagText.setText(error ? "- -" : this.getStatusText());

		switch (this.currentRunFlag) {
		case 0:
			if (error) {
				// 切换互联网网络异常
				internetStep.setStatus(StatusRowHolder.STATUS_ERROR);
			} else {
				// 正在切换互联网
				internetStep.setStatus(StatusRowHolder.STATUS_DOING);
			}
			// 其余步骤均还未开始
			downloadStep.setStatus(StatusRowHolder.STATUS_TODO);
			connCameraStep.setStatus(StatusRowHolder.STATUS_TODO);
			uploadStep.setStatus(StatusRowHolder.STATUS_TODO);
			waitRebootStep.setStatus(StatusRowHolder.STATUS_TODO);
			successStep.setStatus(StatusRowHolder.STATUS_TODO);
			break;

		case 1:
			if (error) {
				// 下载异常
				downloadStep.setStatus(StatusRowHolder.STATUS_ERROR);
			} else {
				// 正在下载文件中
				downloadStep.setStatus(StatusRowHolder.STATUS_DOING);
			}
			// 切换互联网已成功
			internetStep.setStatus(StatusRowHolder.STATUS_OK);
			// 其余步骤均还未开始
			connCameraStep.setStatus(StatusRowHolder.STATUS_TODO);
			uploadStep.setStatus(StatusRowHolder.STATUS_TODO);
			waitRebootStep.setStatus(StatusRowHolder.STATUS_TODO);
			successStep.setStatus(StatusRowHolder.STATUS_TODO);
			break;

		case 2:
			if (error) {
				// 连接摄像机异常
				connCameraStep.setStatus(StatusRowHolder.STATUS_ERROR);
			} else {
				// 正在连接摄像机中
				connCameraStep.setStatus(StatusRowHolder.STATUS_DOING);
			}
			internetStep.setStatus(StatusRowHolder.STATUS_OK);
			downloadStep.setStatus(StatusRowHolder.STATUS_OK);

			// 其余步骤均还未开始
			uploadStep.setStatus(StatusRowHolder.STATUS_TODO);
			waitRebootStep.setStatus(StatusRowHolder.STATUS_TODO);
			successStep.setStatus(StatusRowHolder.STATUS_TODO);
			break;

		case 3:
			if (error) {
				// 上传到摄像机异常
				uploadStep.setStatus(StatusRowHolder.STATUS_ERROR);
			} else {
				// 正在上传到摄像机中
				uploadStep.setStatus(StatusRowHolder.STATUS_DOING);
			}
			internetStep.setStatus(StatusRowHolder.STATUS_OK);
			downloadStep.setStatus(StatusRowHolder.STATUS_OK);
			connCameraStep.setStatus(StatusRowHolder.STATUS_OK);

			// 其余步骤均还未开始
			waitRebootStep.setStatus(StatusRowHolder.STATUS_TODO);
			successStep.setStatus(StatusRowHolder.STATUS_TODO);
			break;

		case 4:
			if (error) {
				// 等待摄像机重启异常
				waitRebootStep.setStatus(StatusRowHolder.STATUS_ERROR);
			} else {
				// 正在等待摄像机重启中
				waitRebootStep.setStatus(StatusRowHolder.STATUS_DOING);
			}
			internetStep.setStatus(StatusRowHolder.STATUS_OK);
			downloadStep.setStatus(StatusRowHolder.STATUS_OK);
			connCameraStep.setStatus(StatusRowHolder.STATUS_OK);
			uploadStep.setStatus(StatusRowHolder.STATUS_OK);
			successStep.setStatus(StatusRowHolder.STATUS_TODO);
			break;
		case 5:
		case 6:
			internetStep.setStatus(StatusRowHolder.STATUS_OK);
			downloadStep.setStatus(StatusRowHolder.STATUS_OK);
			connCameraStep.setStatus(StatusRowHolder.STATUS_OK);
			uploadStep.setStatus(StatusRowHolder.STATUS_OK);
			waitRebootStep.setStatus(StatusRowHolder.STATUS_OK);
			successStep.setStatus(StatusRowHolder.STATUS_OK);
			break;
		default:
			break;
		}
	}

	/**
	 * True greys the buttons and keeps the retry button visible only if it already was. False
	 * redraws the current step as an error, stops the animations and re-enables the bottom bar.
	 * Success paths therefore call showUpdateSuccess, which redraws the rows without the error
	 * flag.
	 */
	void updateOperating(boolean operating) {
		VLog.v(TAG, "updateOperating-- operating: " + operating);

		this.operating = operating;
		if (operating) {
			boolean twoButton = (this.againButton.getVisibility() == View.VISIBLE);
			updateManualButtons(false, twoButton, false);
		} else {
			updateStepItems(true);
			updateAnimation(false, true);
			// At flag 6 the retry button is relabelled: install again in app mode, upload the edog
			// package otherwise.
			if (currentRunFlag == 6) {
				againButton.setText(updateMode == 0 ? R.string.update_btn_again_install : R.string.update_btn_again_upload_edog);
			} else if(currentRunFlag == 5){
				updateManualButtons(true, false, true);
				return;
			}
			else
				againButton.setText(R.string.update_btn_again_common);
			updateManualButtons(true, true, true);
		}
	}

	/**
	 * 更新底部按钮的显示状态
	 * 
	 * @param enable
	 *            退出按钮是否可用
	 * @param twoButton
	 *            true-> 显示两个按钮， false-> 显示一个退出按钮
	 * @param needToastError
	 *            是否强制显示底部按钮布局
	 */
	private void updateManualButtons(boolean enable, boolean twoButton, boolean needToastError) {
		// needToastError can only make the bar visible, never hide it. twoButton only toggles the
		// retry button.
		VLog.v(TAG, "updateManualBtn--" + " enable: " + enable + " isTwoBtn: " + twoButton + " isForceShow: " + needToastError);

		if (needToastError)
			manualLayout.setVisibility(View.VISIBLE);
		againButton.setVisibility(twoButton ? View.VISIBLE : View.GONE);

		if (enable) {
			exitButton.setTextColor(manualTextColor);
			againButton.setTextColor(manualTextColorAlt);
			// The retry button gets the blue background only at flag 6, when it offers the next
			// action.
			againButton.setBackgroundResource(currentRunFlag==6 ? blueBtnBackRes : bigBtnBackRes2);
		} else {
			exitButton.setTextColor(disabledTextColor);
			againButton.setBackgroundResource(disabledBtnBackRes);
			againButton.setTextColor(disabledTextColor);
		}
	}

	/**
	 * Always resets every image to its idle state first. When start is true it then runs the frame
	 * animation between cloud and phone (phoneCloudRes, used for downloads) or between phone and
	 * camera (used for uploads).
	 */
	final void updateAnimation(boolean start, boolean phoneCloudRes) {
		ImageView cloudIv = (ImageView) findViewById(R.id.update_animation_cloud);
		ImageView phoneIv = (ImageView) findViewById(R.id.update_animation_phone);
		ImageView cameraIv = (ImageView) findViewById(R.id.update_animation_camera);
		ImageView animFrameCloudIv = (ImageView) findViewById(R.id.update_animation_frame_cloud_phone);
		ImageView animTweenCloudIv = (ImageView) findViewById(R.id.update_animation_tween_cloud_phone);
		ImageView animFramePhoneIv = (ImageView) findViewById(R.id.update_animation_frame_phone_camera);
		ImageView animTweenPhoneIv = (ImageView) findViewById(R.id.update_animation_tween_phone_camera);
		// 先停止正在播放的帧动画
		Drawable animFrameCloudDrawable = animFrameCloudIv.getDrawable();
		// A running AnimationDrawable is stopped before its image is replaced.
		if (animFrameCloudDrawable != null && animFrameCloudDrawable instanceof AnimationDrawable) {
			AnimationDrawable animationDrawable = (AnimationDrawable) animFrameCloudDrawable;
			animationDrawable.stop();
		}
		Drawable animFramePhoneDrawable = animFramePhoneIv.getDrawable();
		if (animFramePhoneDrawable != null && animFramePhoneDrawable instanceof AnimationDrawable) {
			AnimationDrawable animationDrawable = (AnimationDrawable) animFramePhoneDrawable;
			animationDrawable.stop();
		}
		animFrameCloudIv.setImageResource(R.drawable.update_loading_frame_0);
		animFramePhoneIv.setImageResource(R.drawable.update_loading_frame_0);
		animTweenCloudIv.clearAnimation();
		animTweenCloudIv.setVisibility(View.GONE);
		animTweenPhoneIv.clearAnimation();
		animTweenPhoneIv.setVisibility(View.GONE);
		cloudIv.setImageResource(R.drawable.update_cloud_unwork);
		phoneIv.setImageResource(R.drawable.update_phone_unwork);
		cameraIv.setImageResource(R.drawable.update_camera_unwork);

		if (start) {// 开始播放动画
			int loop = -1;
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.update_loading_tween);
			animation.setRepeatCount(loop);
			if (phoneCloudRes) {
				cloudIv.setImageResource(R.drawable.update_cloud_working);
				phoneIv.setImageResource(R.drawable.update_phone_working);

				animFrameCloudIv.setImageResource(R.drawable.update_loading_frame);
				// The drawable is read again after setImageResource so that the new frame
				// animation is the one started. The cast needs update_loading_frame to be an
				// animation drawable.
				animFrameCloudDrawable = animFrameCloudIv.getDrawable();
				((AnimationDrawable) animFrameCloudDrawable).start();
			} else {
				phoneIv.setImageResource(R.drawable.update_phone_working);
				cameraIv.setImageResource(R.drawable.update_camera_working);

				animFramePhoneIv.setImageResource(R.drawable.update_loading_frame);
				animFramePhoneDrawable = animFramePhoneIv.getDrawable();
				((AnimationDrawable) animFramePhoneDrawable).start();
			}
		}
	}
	
	/**
	 * True when the upload just finished was the last one: a single device, the root of a set, or
	 * a lone leaf. It is false only for a leaf while a second device is still queued.
	 */
	private boolean canUpdateNow(){
		if (isMainDeviceOnly())
			return true;
		else if (uploadDevice.isRootNode())
			return true;
		else if (uploadDevice.isLeafNode() && updateDevices.size() == 1)
			return true;
		return false;
	}

	/**
	 * Starts at flag 0 with the controls locked, then checks internet access asynchronously. If
	 * there is no access, it asks netMgr to switch to an internet connection and downloads only
	 * when that works.
	 */
	private void checkAndDownload() {
		currentRunFlag = 0;
		// 并发情况下更新界面次序混乱
		updateStepItems(false);
		updateOperating(true);
		// 此处是为了获取手机当前能否上网，来判断是否提示是否继续下载框
		netMgr.checkInternetAsync(new Comparable<Boolean>() {
			@Override
			public int compareTo(Boolean result) {
				if (result) {
					doDown(true);
				} else {
					// 现在无法上网，切换至互联网，切换后继续执行后面工作
					netMgr.ensureInternet(new ConnectCallback() {
						@Override
						public boolean onPreConn(boolean connResult, boolean wifiInternetConnected) {
							if (connResult && wifiInternetConnected) {
								doDown(true);
							}
							// The download starts here only when the connection is up and the
							// wifi reaches the internet.
							return connResult && wifiInternetConnected;
						}

						@Override
						public boolean onConnecting() {
							return false;
						}

						@Override
						public void onConnectResult(boolean result, boolean wifiInternetConnected) {
							if (result) {
								doDown(true);
							} else {
								// A failed switch ends the run and marks the internet row as an
								// error.
								updateOperating(false);
							}
						}

						@Override
						public void onException(int tag) {
						}

					});
				}
				return 0;
			}

			/**
			 * 把出错时需要获取是否继续到一个方法中，方法参数是boolean
			 * @param netForwardResult
			 *            切换互联网是否有成功
			 */
			void doDown(boolean netForwardResult) {
				// With true it moves to flag 1 and attaches downloadListener before
				// downloadAllAsync, so the first events already reach the handler. With false it
				// asks the user first and does the same thing on confirm.
				VLog.d("UpdateAcitvity", "doDown");
				if (netForwardResult) {// 切换互联网成功
					currentRunFlag = 1;
					updateStepItems(false);
					updateManager.progressListener = downloadListener;
					updateManager.downloadAllAsync();
					updateAnimation(true, true);
					String downStr = getString(R.string.update_lable_status_download_file);
					int all = updateManager.getDownloadTasks(true).size();
					int none = updateManager.getDownloadTasks(false).size();
					downStr = downStr + "(" + (all - none + 1) + "/" + all + ")";
					downloadStep.setProgress(0, downStr, "");
				} else { // 切换互联网失败
					// 弹框提示，询问是否要继续下载
					long downTotalSize = updateManager.getTotalDownloadSize();
					String content = String.format(getString(R.string.about_con_version_hasnew_wifi_notconnect), FileUtils.showFileSize(downTotalSize));
					final InfoDialog infoDialog = DialogFactory.createMessageDialog(UpdateActivity.this, content);
					infoDialog.cancelable = false;// 强制提醒
					infoDialog.setConfirmClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							infoDialog.dismiss();
							currentRunFlag = 1;
							updateStepItems(false);
							updateManager.progressListener = downloadListener;
							updateManager.downloadAllAsync();
							updateAnimation(true, true);
							String downStr = getString(R.string.update_lable_status_download_file);
							int all = updateManager.getDownloadTasks(true).size();
							int none = updateManager.getDownloadTasks(false).size();
							downStr = downStr + "(" + (all - none + 1) + "/" + all + ")";
							downloadStep.setProgress(0, downStr, "");
						}
					});
					// 当信息框自动消失时，设置为未在进行
					infoDialog.setCallback(new ResultCallback() {
						@Override
						public Object callBack(Object result) {
							// Closing the dialog any other way ends the run, so the buttons are
							// usable again.
							updateOperating(false);
							return null;
						}
					});
					infoDialog.show();
				}
			}

		});
	}

	/**
	 * Called on the download thread; each event is forwarded to uiHandler. onSuccess fires per
	 * file, and isCancelled never asks the download to stop.
	 */
	private DownloadProgressListener	downloadListener	= new DownloadProgressListener() {
		@Override
		public void onStart(long totalSize) {
			uiHandler.sendMessage(uiHandler.obtainMessage(F_MSG_START, totalSize));
		}

		// 每下载一个就出发此方法
		@Override
		public void onSuccess(String downFile) {
			VLog.v(TAG, "onFinish(String downedFile) " + downFile);
			uiHandler.sendMessage(uiHandler.obtainMessage(F_MSG_FINISH, downFile));
		}

		@Override
		public void onProgress(long downedSize) {
			uiHandler.sendMessage(uiHandler.obtainMessage(F_MSG_LOAD, downedSize));
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void onCancel(String exception) {

		}

		@Override
		public void onError(CodeException ex) {
			uiHandler.sendMessage(uiHandler.obtainMessage(F_MSG_ERROR, ex));
		}
	};

	/**
	 * A device counts as updatable when a package exists for its model and either no partVersion
	 * is set or the device's version is lower than it.
	 */
	private boolean isDeviceUpdatable(Device dev) {
		UpdateInfo updateInfo = updateManager.updateDao.queryByModel(dev.model);
		if (updateInfo != null) {
			// An empty partVersion means every installed version qualifies.
			if (StringUtils.isEmpty(updateInfo.partVersion) || UpdateManager.isLowerVersion(dev.version, updateInfo.partVersion))
				return true;
		}
		return false;
	}

	private boolean isCurrentDeviceUpdatable() {
		return isDeviceUpdatable(currentDevice);
	}

	/**
	 * Only camera mode counts. The result chooses the big or small reboot wait after an upload.
	 */
	private boolean hasUpdatableDevice() {
		if (updateMode != 1)
			return false;

		if (isMainDeviceOnly()) {
			return isCurrentDeviceUpdatable();
		} else {
			for (Device dev : updateDevices) {
				if (isDeviceUpdatable(dev))
					return true;
			}
		}
		return false;
	}

	/** 只升级当前设备（不带子设备）时返回true */
	final boolean isMainDeviceOnly() {
		// Devices without relations, and leaf devices, count as main-only. A root with relations
		// counts as main-only only if it is a relay root.
		if (currentDevice.hasRelation() && !currentDevice.isLeafNode()) {
			return currentDevice.isRelayRoot();
		}
		return true;
	}
	
	/**
	 * Sends a countdown message every second, starting after one second.
	 */
	private void scheduleRebootWait(final long second){
		// A non-positive wait falls back to 300 s.
		long delay  = second<=0?300:second;
		rebootTimer = new VTimer("wait_camera_reboot_timer");
		TimerTask rebootTask = new TimerTask() {
			long currTime = delay;
			@Override
			public void run() {
				currTime--;
				Message msg = uiHandler.obtainMessage();
				msg.what = RebootConnTask;
				msg.arg1 = (int) currTime;
				// Every tick after zero is sent as -1, so the handler needs to check only for
				// negative values.
				if(currTime<0)
					msg.arg1 = -1;
				uiHandler.sendMessage(msg);
			}
		};
		rebootTimer.schedule(rebootTask, 1*1000, 1*1000);
	}
	/**
	 * Resets the reboot label and stops the timer. When no timer exists only the label changes,
	 * which lets onDestroy call it unconditionally.
	 */
	private void cancelRebootWait(){
		waitRebootStep.setProgress(0, getString(R.string.update_lable_status_camera_reboot), "");
		if(rebootTimer!=null){
			rebootTimer.cancel();
			rebootTimer = null;
		}
	}

	/**
	 * Resumes from currentRunFlag. Flags 0–1 restart the internet check and download. Flags 2–3
	 * reconnect and upload, both starting again at flag 2. Flag 4 reconnects to check the version.
	 * Flag 6 reinstalls in app mode or switches camera mode to edog mode. Flag 5 does nothing.
	 */
	private void retryUpdate() {
		VLog.v(TAG, "doTryAgain-- isOperating: " + operating);
		if (operating) {
			return;
		}
		VLog.v(TAG, "doTryAgain-- currentRunFlag：" + currentRunFlag);
		switch (currentRunFlag) {
		case 0:
		case 1: {
			checkAndDownload();
			break;
		}
		case 2:
		case 3:
			startUpdate(true, true);
			break;
		case 4:
			startUpdate(false, false);
			break;
		case 6:
			if (updateMode == 0) {
				showUpdateSuccess();
				updateOperating(false);
				installApk();
			}else if(updateMode == 1){
				setUpdateMode(2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * isWifiCon becomes the callback's upload flag. True means connect and upload, at flag 2 or 3
	 * depending on isCutOver. False means the reboot-wait path at flag 4, which ends in
	 * checkVersion.
	 */
	private void startUpdate(boolean isWifiCon, boolean isCutOver) {
		updateOperating(true);
		if (isWifiCon) {
			this.currentRunFlag = isCutOver ? 2 : 3;
		} else {
			// 等待摄像机重启
			this.currentRunFlag = 4;
			// With isConnected cleared, the callback runs DeviceConnectTask first instead of going
			// straight to checkVersion.
			currentDevice.isConnected = false;
		}
		updateStepItems(false);
		// 切换摄像机
		netMgr.connectDeviceDefault(currentDevice,new UpdateConnectCallback(this, isWifiCon));
	}

	/**
	 * Shows the success panel and redraws the rows without the error flag. Edog mode keeps
	 * whatever success text the layout already has.
	 */
	final void showUpdateSuccess() {
		VLog.v(TAG, "updateSuccess-- updateMode: " + updateMode);
		View successLayout = findViewById(R.id.update_animation_success_layout);
		successLayout.setVisibility(View.VISIBLE);
		if (updateMode == 0) {
			TextView successTip = (TextView) findViewById(R.id.update_animation_success_text);
			successTip.setText(R.string.update_lable_status_download_ok);
		} else if (updateMode == 1) {
			TextView successTip = (TextView) findViewById(R.id.update_animation_success_text);
			successTip.setText(R.string.update_lable_status_camera_newest);
		}

		updateManager.forceRefreshUpdateInfo();
		updateStepItems(false);
	}

	/** 初始化界面用到的颜色及图标 */
	private void loadColorsAndIcons() {
		grayTextColor = getResources().getColor(R.color.comm_text_color_gray);
		blackTextColor = getResources().getColor(R.color.comm_text_color_black);
		whiteBgColor = getResources().getColor(R.color.comm_layout_bg_white);
		blackTextColorAlt = blackTextColor;
		emptyIconRes = R.drawable.comm_empty_inexist;
		bigBtnBackRes = R.drawable.comm_sel_theme_big_btn;

		manualTextColor = blackTextColor;
		manualTextColorAlt = whiteBgColor;
		disabledTextColor = grayTextColor;
		blueBtnBackRes = R.drawable.comm_blue_btn_back;
		bigBtnBackRes2 = bigBtnBackRes;
		disabledBtnBackRes = R.drawable.comm_sel_theme_big_btn_disable;
	}

	/**
	 * Holds the views of one step row. Only the download and upload rows have a progress bar, and
	 * only the download row has a size text, so both may be null.
	 */
	private class StatusRowHolder {
		/** 空闲 未开始 */
		static final int	STATUS_TODO		= 0;
		/** 正在进行中 */
		static final int	STATUS_DOING	= 1;
		/** 发生了异常 */
		static final int	STATUS_ERROR	= 2;
		/** 已经完成 */
		static final int	STATUS_OK		= 3;

		/** 此步骤对应的布局控件 */
		View background, errorLayout;
		/** 步骤图标控件 */
		VLoadStatusView statusView;
		/** 步骤描述文字控件 */
		TextView titleText;
		/** 进度条控件 */
		ProgressBar progressBar;
		/**
		 * Only the download row binds this view, so it stays null for every other row.
		 */
		TextView sizeText;

		/**
		 * 设置状态行的进度及提示文字
		 * 
		 * @param progress
		 *            进度百分比
		 * @param title
		 *            如要提示文字描述，则输入
		 * @param size
		 *            如要显示大小文字，则输入
		 */
		void setProgress(int progress, String title, String size) {
			// A null or empty title or size leaves the current text in place, which is why
			// progress-only updates pass null.
			if (progressBar != null) {
				progressBar.setProgress(progress);
			}
			
			if (!StringUtils.isEmpty(title)) {
				titleText.setText(title);
			}
			if(sizeText!=null && !StringUtils.isEmpty(size))
				sizeText.setText(size);
		}

		void setRowVisible(boolean visible) {
			background.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		void setStatus(int status) {
			// 默认的设置：背景置空，错误布局隐藏，进度条隐藏
			background.setBackgroundResource(emptyIconRes);
			statusView.setStatus(status);
			errorLayout.setVisibility(View.GONE);
			if (progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
			if (sizeText != null)
				sizeText.setVisibility(View.INVISIBLE);
			switch (status) {
			case STATUS_TODO: {
				// 步骤标题为灰色
				titleText.setTextColor(grayTextColor);
				break;
			}
			case STATUS_DOING: {
				// 步骤标题为黑色，进度条显示
				titleText.setTextColor(blackTextColor);
				if (progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
				if (sizeText != null)
					sizeText.setVisibility(View.VISIBLE);
				break;
			}
			case STATUS_ERROR: {
				// 步骤标题为白色，错误布局显示
				background.setBackgroundResource(bigBtnBackRes);
				titleText.setTextColor(whiteBgColor);
				errorLayout.setVisibility(View.VISIBLE);
				break;
			}
			case STATUS_OK: {
				// 步骤标题为黑色
				titleText.setTextColor(blackTextColorAlt);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * The text shown in the top label and in the exit-refusal toast. Flag 6 and unknown flags give
	 * an empty string.
	 */
	private String getStatusText() {
		switch (currentRunFlag) {
		case 0:
			return this.getString(R.string.update_lable_status_switch_internet);
		case 1:
			return this.getString(R.string.update_lable_status_download_file);
		case 2:
			return this.getString(R.string.update_lable_status_connect_camera);
		case 3:
			return this.getString(R.string.update_lable_status_upload_to_camera);
		case 4:
			return this.getString(R.string.update_lable_status_wait_camera_reboot);
		case 6:
			return "";
		case 5:
			return this.getString(R.string.update_lable_status_camera_newest);
		default:
			return "";
		}
	}

	/**
	 * Fills the list once; later calls return while it is not empty. Only a non-relay root is
	 * handled. Its first child is added before the root, so the child is uploaded first. For
	 * example, if both are updatable the list is [child, root]. If only the child is, it is
	 * [child], because the early return skips the root.
	 */
	final void collectUpdateDevices() {
		if (!updateDevices.isEmpty())
			return;
		if (currentDevice != null && currentDevice.isRootNode() && !currentDevice.isRelayRoot()) {
			if (updateMode == 1) {
				if (updateManager.isDevUpdatable(currentDevice.getFirstChild())) {
					updateDevices.add(currentDevice.getFirstChild());
				}
				if (!updateManager.isDevUpdatable(currentDevice))
					return;
			} else if (updateMode == 2) {
				if (updateManager.isEdogUpdatable(currentDevice.getFirstChild())) {
					updateDevices.add(currentDevice.getFirstChild());
				}
				if (!updateManager.isEdogUpdatable(currentDevice))
					return;
			} else {
				return;
			}
			updateDevices.add(currentDevice);
		}
	}

	private void initViews() {
		// 界面控件只需初始化一次
		if (animationLayout != null)
			return;

		// 更新动画区域
		DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
		// The animation area is 70% of the shorter screen side; for example, 1080×1920 gives 756
		// px.
		int minSize = Math.min(dm.heightPixels, dm.widthPixels);
		int wHeight = minSize * 7 / 10;
		animationLayout = findViewById(R.id.update_animation_layout);
		ViewGroup.LayoutParams aLParam = animationLayout.getLayoutParams();
		// A view without layout params gets new LinearLayout params; otherwise the existing params
		// are resized in place.
		if (aLParam == null)
			aLParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wHeight);
		else {
			aLParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
			aLParam.height = wHeight;
		}
		animationLayout.setLayoutParams(aLParam);

		// 互联网状态
		internetStep.background = findViewById(R.id.load_status_internet_row);
		internetStep.statusView = (VLoadStatusView) findViewById(R.id.load_status_internet_view);
		internetStep.titleText = (TextView) findViewById(R.id.load_status_conn_internet_text);
		internetStep.errorLayout = findViewById(R.id.error_layout_conn_internet);

		// 下载状态
		downloadStep.background = findViewById(R.id.load_status_downlad_row);
		downloadStep.statusView = (VLoadStatusView) findViewById(R.id.load_status_downlad_view);
		downloadStep.titleText = (TextView) findViewById(R.id.load_status_download_text);
		downloadStep.errorLayout = findViewById(R.id.error_layout_downlad_view);
		downloadStep.progressBar = (ProgressBar) findViewById(R.id.load_status_download_progressBar);
		downloadStep.sizeText = (TextView) findViewById(R.id.load_status_download_progressBar_size);

		// 连接摄像机状态
		connCameraStep.background = findViewById(R.id.load_status_conn_camera_row);
		connCameraStep.statusView = (VLoadStatusView) findViewById(R.id.load_status_conn_camera_view);
		connCameraStep.titleText = (TextView) findViewById(R.id.load_status_conn_camera_text);
		connCameraStep.errorLayout = findViewById(R.id.error_layout_conn_camera);

		// 上传到摄像机状态
		uploadStep.background = findViewById(R.id.load_status_upload_row);
		uploadStep.statusView = (VLoadStatusView) findViewById(R.id.load_status_upload_view);
		uploadStep.titleText = (TextView) findViewById(R.id.load_status_upload_text);
		uploadStep.errorLayout = findViewById(R.id.error_layout_upload);
		uploadStep.progressBar = (ProgressBar) findViewById(R.id.load_status_upload_progressBar);

		// 等待摄像机重启状态
		waitRebootStep.background = findViewById(R.id.load_status_wait_reboot_row);
		waitRebootStep.statusView = (VLoadStatusView) findViewById(R.id.load_status_wait_reboot_view);
		waitRebootStep.titleText = (TextView) findViewById(R.id.load_status_wait_reboot_text);
		waitRebootStep.errorLayout = findViewById(R.id.error_layout_wait_reboot);

		// 校验并成功总状态
		successStep.background = findViewById(R.id.load_status_success_row);
		successStep.statusView = (VLoadStatusView) findViewById(R.id.load_status_success_view);
		successStep.titleText = (TextView) findViewById(R.id.load_status_success_text);
		successStep.errorLayout = findViewById(R.id.error_layout_success_reboot);

		manualLayout = findViewById(R.id.update_manual_layout);

		// 退出按钮
		this.exitButton = (TextView) this.findViewById(R.id.update_exit_btn);
		// 重试按钮
		this.againButton = (TextView) this.findViewById(R.id.update_again_btn);
		exitButton.setOnClickListener(this);
		againButton.setOnClickListener(this);
		
		// Tapping a step row opens help only while that step is current and idle (see onClick).
		findViewById(R.id.load_status_internet_row).setOnClickListener(this);
		findViewById(R.id.load_status_downlad_row).setOnClickListener(this);
		findViewById(R.id.load_status_conn_camera_row).setOnClickListener(this);
		findViewById(R.id.load_status_upload_row).setOnClickListener(this);
		findViewById(R.id.load_status_wait_reboot_row).setOnClickListener(this);
	}

	private void setTitleText() {
		String title = "";
		// An unknown mode leaves the title empty.
		if (updateMode == 0) {
			title = getString(R.string.update_title_app_text);
		} else if (updateMode == 1) {
			title = getString(R.string.update_title_camera_text);
		} else if (updateMode == 2) {
			title = getString(R.string.update_title_edog_text);
		}
		TextView titleView = (TextView) this.findViewById(R.id.update_title_text);
		titleView.setText(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.update_activity_layout);
		// updateManager must be set, and colours loaded, before setUpdateMode, because
		// setUpdateMode draws rows and may start the flow.
		updateManager = AppServices.getInstance().updateManager;
		// paused stays true while this screen exists and is reset in onDestroy.
		updateManager.paused = true;
		ScreenUtils.keepScreenOn(this, true);
		loadColorsAndIcons();
		setUpdateMode(getIntent().getIntExtra("extra_update_mode", 0));
	}
	
	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return false;
	}

	/**
	 * The back key does nothing, so the screen can only be left through the exit button, which
	 * refuses while operating.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown and animations and detaches the download listener. Pending handler
		// messages are cancelled so that no late event touches destroyed views.
		cancelRebootWait();
		updateAnimation(false, true);
		updateManager.progressListener = null;
		updateManager.paused = false;
		uiHandler.cancelAll();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Right after onCreate the flow has already set operating, so this call returns at once.
		// Later resumes retry the current step.
		if (updateMode != 0) {
			retryUpdate();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.update_exit_btn) {
			if (operating) {
				// Refuses to exit while work runs and names the current step in the message.
				String errInfo = MessageFormat.format(getString(R.string.update_msg_exit_disable), getStatusText());
				ToastUtils.showShort(errInfo);
			} else {
				finish();
			}
		} 
		else if (v.getId() == R.id.update_again_btn) {
			retryUpdate();
		} 
		else if (v.getId() == R.id.load_status_internet_row) {
			// The internet row opens Wi-Fi settings only while idle at flag 0. The other rows open
			// help pages 0–3 for flags 1–4.
			if (this.operating || this.currentRunFlag != 0) {
				return;
			}
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		} else if (v.getId() == R.id.load_status_downlad_row) {
			if (this.operating || this.currentRunFlag != 1) {
				return;
			}
			Intent intent = new Intent(this, UpdateHelpActivity.class);
			intent.putExtra("extra_help_index", 0);
			startActivity(intent);
		} else if (v.getId() == R.id.load_status_conn_camera_row) {
			if (this.operating || this.currentRunFlag != 2) {
				return;
			}
			Intent intent = new Intent(this, UpdateHelpActivity.class);
			intent.putExtra("extra_help_index", 1);
			startActivity(intent);
		} else if (v.getId() == R.id.load_status_upload_row) {
			if (this.operating || this.currentRunFlag != 3) {
				return;
			}
			Intent intent = new Intent(this, UpdateHelpActivity.class);
			intent.putExtra("extra_help_index", 2);
			startActivity(intent);
		} else if (v.getId() == R.id.load_status_wait_reboot_row) {
			if (this.operating || this.currentRunFlag != 4) {
				return;
			}
			Intent intent = new Intent(this, UpdateHelpActivity.class);
			intent.putExtra("extra_help_index", 3);
			startActivity(intent);
		}
	}

}
