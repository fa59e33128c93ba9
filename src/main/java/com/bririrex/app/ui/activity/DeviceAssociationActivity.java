/*
 * Abstract base for screens that close when their device disconnects. It registers with the device
 * manager in onCreate and unregisters in onDestroy. A disconnect event whose uuid matches
 * getCurrentDevice, ignoring case and skipping IP-conflict cases, shows a toast with the device
 * address and finishes the screen. Subclasses supply getCurrentDevice.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.cam.pelnoren_app.R;

import app.core.AppServices;
import app.device.Device;
import app.welneria.ToastUtils;
import app.security.PlaybackListener;

import java.text.MessageFormat;

/**
 * 设备关联界面，自动结束当前界面的基类
 */

public abstract class DeviceAssociationActivity extends AbsActionbarActivity implements PlaybackListener{
	
	/**
	 * The device this screen belongs to. Returning null makes onDeviceDisconnected ignore every event.
	 */
	public abstract Device getCurrentDevice();

	//当前设备断开时提示并关闭当前界面
	@Override
	public void onDeviceDisconnected(final Device currentCamera) {
		// Ignores events for null devices, a null current device or a different uuid.
		if (currentCamera == null || getCurrentDevice() == null || !currentCamera.devUuid.equalsIgnoreCase(getCurrentDevice().devUuid)) {
			return;
		}
		// Disconnects flagged as IP conflicts do not close the screen.
		if (currentCamera.isIpConflict) {
			return;
		}
		// The toast and finish run on the main thread, whatever thread delivers the event.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				ToastUtils.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), currentCamera.getConnectAddress()));
				finish();
			}
		});
	}

	@Override
	public void onStop2(Device currentCamera) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppServices.getInstance().deviceManager.addListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppServices.getInstance().deviceManager.removeListener((PlaybackListener) this);
	}
}
