/*
 * Connection callback that startUpdate passes to netMgr.connectDeviceDefault. When the network
 * connection is up, it makes sure the device session is open, through DeviceConnectTask if
 * isConnected is false. It then either uploads firmware (upload true) or checks the installed
 * version, writing results straight into the activity's flags, device list and rows. For two
 * product types on SDK versions above 28, any connection made during the reboot wait counts as
 * success.
 */
package com.bririrex.app.ui.activity;

import android.os.Build;

import com.bririrex.app.sdk.utils.VLog;

import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device3.ConnectCallback;
import app.update2.UpdateInfo;

class UpdateConnectCallback extends ConnectCallback {

	/**
	 * upload chooses the path taken once the device is connected.
	 */
	final boolean		upload; final UpdateActivity activity;

	UpdateConnectCallback(final UpdateActivity activity,boolean upload) {
		this.activity = activity;
		this.upload = upload;
	}

	@Override
	public boolean onConnecting() {
		return false;
	}

	@Override
	public void onException(int tag) {

	}

	@Override
	public boolean onPreConn(boolean connected, boolean wifiConnected) {
		// 指定定制版本在Android 10及以上时，等待重启阶段连接成功即认为升级成功
		if ((AppConfig.productType == AppConfig.ProductType.Custom_exetetc_app
				|| AppConfig.productType == AppConfig.ProductType.Custom_pelnoren_app)
				&& Build.VERSION.SDK_INT > 28) {
			VLog.e("UpdateAcitvity", "currentRunFlag " + activity.currentRunFlag);
			// Only the reboot-wait step is short-circuited here; other steps fall through to the
			// normal handling.
			if (activity.currentRunFlag == 4) {
				VLog.e("UpdateAcitvity", "最后一步升级成功");
				activity.currentRunFlag = 5;
				activity.showUpdateSuccess();
				activity.updateOperating(false);
				activity.updateManager.notifyMessage(459013, (Object) null);
				return true;
			}
		}

		// Without a device session, the work goes to DeviceConnectTask, whose success runnable
		// comes back to uploadFirmware or checkVersion on the UI thread.
		if (connected) {
			if (!activity.currentDevice.isConnected) {
				connectDevice();
			} else {
				if (upload) {
					uploadFirmware();
				} else {
					checkVersion();
				}
			}
		}
		return connected;
	}

	@Override
	public void onConnectResult(boolean result, boolean canceled) {
		if (result) {
			if (!activity.currentDevice.isConnected) {
				connectDevice();
			} else {
				if (upload) {
					uploadFirmware();
				} else {
					checkVersion();
				}
			}
		} else {
			// A failed connection ends the run and marks the current step as an error.
			activity.updateOperating(false);
		}
	}

	void connectDevice() {
		VLog.d("UpdateAcitvity", "doConnDevice()");
		DeviceConnectTask connTask = new DeviceConnectTask(this, "devMgr_connectToDev");
		connTask.start();
	}

	/**
	 * Decides whether the upgrade took by comparing the device version with the package version,
	 * ignoring case. A lone leaf in updateDevices counts as updated without a comparison; its
	 * package version is stored instead. With two devices the root is compared and the child's
	 * version is saved. On success the flag becomes 6 if an edog update is pending, otherwise 5.
	 */
	void checkVersion() {
		VLog.d("UpdateAcitvity", "doCheckVersion");
		boolean versionNew = false;
		if (activity.isMainDeviceOnly()) {
			UpdateInfo updateInfo = activity.updateManager.updateDao.queryByModel(activity.currentDevice.model);
			if (updateInfo != null) {
				VLog.d("UpdateAcitvity", "---info---：" + updateInfo.version + "   currentDevice.version:" + activity.currentDevice.version);
				if (activity.currentDevice.version.equalsIgnoreCase(updateInfo.version)) {
					versionNew = true;
				}
			}
		} else if (activity.updateDevices.size() == 1 && activity.updateDevices.get(0).isRootNode()) {
			UpdateInfo updateInfo = activity.updateManager.updateDao.queryByModel(activity.currentDevice.model);
			if (updateInfo != null) {
				if (activity.currentDevice.version.equalsIgnoreCase(updateInfo.version)) {
					versionNew = true;
				}
			}
		} else if (activity.updateDevices.size() == 1 && activity.updateDevices.get(0).isLeafNode()) {
			versionNew = true;
			saveDeviceVersion();
		} else if (activity.updateDevices.size() == 2) {
			UpdateInfo updateInfo = activity.updateManager.updateDao.queryByModel(activity.currentDevice.model);
			if (updateInfo != null) {
				if (activity.currentDevice.version.equalsIgnoreCase(updateInfo.version)) {
					versionNew = true;
				}
			}
			saveDeviceVersion();
		}
		if (versionNew) {
			boolean hasEdog = false;
			if (activity.isMainDeviceOnly()) {
				hasEdog = activity.updateManager.hasNewEdogVersion(activity.currentDevice);
			} else {
				for (Device dev : activity.updateDevices) {
					if (activity.updateManager.hasNewEdogVersion(dev)) {
						hasEdog = true;
					}
				}
			}

			if (hasEdog) {
				activity.currentRunFlag = 6;
			} else {
				activity.currentRunFlag = 5;
			}
			activity.showUpdateSuccess();
		}
		// Always ends the run. If versionNew stayed false, this also marks the current step as an
		// error so the user can retry.
		activity.updateOperating(false);
	}

	/**
	 * Moves to flag 3 and builds the device list. It stops if a standalone or leaf device has no
	 * usable storage, or if a non-relay root has nothing to update. It then picks the upload
	 * target: the current device when main-only, the first list entry on the first upload, and the
	 * second entry once the child is done.
	 */
	void uploadFirmware() {
		VLog.d("UpdateAcitvity", "doUpload()");
		activity.currentRunFlag = 3;
		activity.collectUpdateDevices();
		activity.updateStepItems(false);
		if ((!activity.currentDevice.hasRelation() || activity.currentDevice.isLeafNode()) && !activity.currentDevice.isStorageOk()) {
			// 存储不可用
			activity.updateOperating(false);
			return;
		} else if (activity.currentDevice.isRootNode() && activity.updateDevices.size() == 0 && !activity.currentDevice.isRelayRoot()) {
			// 没有需要升级的设备
			activity.updateOperating(false);
			return;
		}
		if (activity.isMainDeviceOnly()) {
			activity.uploadDevice = activity.currentDevice;
		} else if (activity.uploadDevice == null) {
			activity.uploadDevice = activity.updateDevices.get(0);
		} else if (activity.uploadDevice.isLeafNode() && activity.updateDevices.size() == 2) {
			activity.uploadDevice = activity.updateDevices.get(1);
		}
		activity.updateAnimation(true, false);
		activity.updateManager.uploadDeviceFw(activity.uploadDevice, activity.uploadListener);
	}
	
	/**
	 * Camera mode only: copies the package version into the first listed device when it is a leaf
	 * and saves it. checkVersion calls it only with one or two entries, so get(0) exists.
	 */
	void saveDeviceVersion(){
		if (activity.updateMode == 1) {
			Device info = activity.updateDevices.get(0);
			if (info != null && info.isLeafNode()) {
				UpdateInfo updateInfo = activity.updateManager.updateDao.queryByModel(info.model);
				if (updateInfo == null)
					return;
				info.version = updateInfo.version;
				AppServices.getInstance().deviceManager.deviceDao.update(info);
			}
		}
	}
}
