/*
 * Posted to the UI handler after a failed device connection; clearing the operating state redraws
 * the current step as an error and re-enables the buttons.
 */
package com.bririrex.app.ui.activity;

class ConnectFailRunnable implements Runnable {
	final DeviceConnectTask task;

	ConnectFailRunnable(DeviceConnectTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.connCallback.activity.updateOperating(false);
	}
}
