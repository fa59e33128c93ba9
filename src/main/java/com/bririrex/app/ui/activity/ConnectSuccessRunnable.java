/*
 * Posted to the UI handler after a successful device connection; it continues with the firmware
 * upload or the version check, as the callback's upload flag selects.
 */
package com.bririrex.app.ui.activity;

class ConnectSuccessRunnable implements Runnable {
	final DeviceConnectTask task;

	ConnectSuccessRunnable(DeviceConnectTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (task.connCallback.upload) {
			task.connCallback.uploadFirmware();
		} else {
			task.connCallback.checkVersion();
		}
	}
}
