/*
 * Connects to the activity's current device on a background thread, then waits for the device to
 * settle. After that it posts a success or failure runnable to the activity's uiHandler, so the
 * follow-up upload or version check runs on the main thread. The outcome is kept in errCode, which
 * stays -1 until vrun stores the connect result.
 */
package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import app.core.AppServices;

class DeviceConnectTask extends VRunnable {

	int						errCode	= -1;
	final UpdateConnectCallback	connCallback;

	DeviceConnectTask(UpdateConnectCallback connCallback, String name) {
		super(name);
		this.connCallback = connCallback;
	}

	@Override
	public void vrun() {

		// The device manager's connect call blocks this worker thread; its return code is the only
		// success signal used below.
		errCode = AppServices.getInstance().deviceManager.connectDevice(connCallback.activity.currentDevice,
				connCallback.activity.currentDevice.loginLevel, false);
		VLog.d("UpdateAcitvity", "---errCode---" + errCode + "  currentDevice:" + connCallback.activity.currentDevice.version  + " currentDevice.eDogVersion:" + connCallback.activity.currentDevice.eDogExtra);
		// A zero code counts as success. The wait is 5 s when only the main device is involved and
		// 20 s when a child device is involved, before the UI thread continues.
		if (errCode == 0) {// 连接成功后等待一段时间
			if (connCallback.activity.isMainDeviceOnly())
				TimeUtils.sleep(5000);
			else {
				TimeUtils.sleep(20000);
				VLog.d("UpdateAcitvity", "---errCode---" + errCode + "  currentDevice.getSlaveDev():" + connCallback.activity.currentDevice.getFirstChild().version
						+ " currentDevice.getSlaveDev().eDogVersion:" + connCallback.activity.currentDevice.getFirstChild().eDogExtra);
			}
			// Both outcomes go through uiHandler because the follow-up code changes views.
			connCallback.activity.uiHandler.post(new ConnectSuccessRunnable(this));
		} else {
			connCallback.activity.uiHandler.post(new ConnectFailRunnable(this));
		}
	}
}
