/*
 * Keeps the master device's camera link alive while the service runs. onCreate takes the master
 * device and builds a TcpTransport for it and, unless it is a relay, for each connected
 * camera-model child. For a master of type 0 it starts a 3-second timer that sends a mail command
 * to the master and its children, tracks failures and logs in again or reconnects. Repeated or
 * specific failures disconnect the master, cancel timers, stop and clear all transports, and stop
 * the service. The static enabled flag and static connection map are shared with the listener
 * callbacks: network and phone messages start or stop the transports, and device messages rebuild
 * the map.
 */
package com.bririrex.app.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;

import app.core.AppServices;
import app.device.Device;
import app.device.handler.DeviceFlags;
import app.device3.DataListener;
import app.device4.VNetworkInfo;
import app.welneria.ToastUtils;
import app.service.MsgListener;
import app.transport.TcpTransport;

import config.Constants;

import app.command.CommandResult;
import model.ConnectInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import remote.CameraCommand;
import remote.QuickMsgHandler;
import remote.RemoteCommandExecutor;

public class ShakeHandsService extends Service implements DataListener,
		MsgListener {

	/**
	 * Gate for polling: while false, timer ticks still check the connection and add elapsed time
	 * but skip the mail command.
	 */
	private static boolean enabled;

	/**
	 * Static and shared across threads; every change is made while holding its lock, and
	 * setQuickTransport works on a copy so that starting and stopping happen outside the lock.
	 */
	private static HashMap<Device, TcpTransport> connections = new HashMap<Device, TcpTransport>();
	public static volatile boolean shakeHandsActive = false;
	
	private Device mainDevice;
	/**
	 * Consecutive mail failures per child, reset to 0 on success or once a child is dropped after
	 * more than 3.
	 */
	private HashMap<Device, Integer> failCounts = new HashMap<Device, Integer>();
	private Timer mailboxTimer = null;
	private Timer heartbeatTimer = null;
	/**
	 * Consecutive mail failures of the master; reaching 3 ends the service.
	 */
	private int continuationFailCount = 0;
	/**
	 * Grows by 3000 on each connected tick and triggers a resync at 300000, which is every 100
	 * ticks.
	 */
	private long elapsedMs = 0;
	
	/**
	 * Adds an unstarted transport for a connected camera-model device that has none, or stops and
	 * removes the transport of any other device. Starting is left to setQuickTransport(true).
	 * Callers hold the connections lock.
	 */
	private void updateConnection(Device device) {
		if (device.isConnected && DeviceFlags.isCameraModel(device)) {
			if (connections.containsKey(device)) {
				return;//if exists, do nothing
			}
			
			TcpTransport t = new TcpTransport();
			t.setDataHandler(new QuickMsgHandler(device));
			t.setUseNio(false);
			connections.put(device, t);
		} else {
			if (!connections.containsKey(device)) {
				return;
			}
			
			if (connections.get(device).isStarted()) {
				connections.get(device).stop(true);
			}
			connections.remove(device);
		}
	}

	private void recoverMailbox() {
		if (AppServices.getInstance().phoneManager == null) {
			return;
		}
		if (!AppServices.getInstance().phoneManager.statManager.isConnectedToDeviceWifi()) {
			return;
		}
		if (mainDevice == null || mainDevice.isIpConflict) {
			return;
		}
		VLog.v("ShakeHandsService", "recoverMailboxData:" + mainDevice);
		onEntryUpdate(mainDevice);
	}

	/**
	 * Holds the map lock so these edits never interleave with the copy taken in setQuickTransport.
	 * Children are added only for a non-relay device, and afterwards any entry that is neither the
	 * device nor one of its children is stopped and dropped.
	 */
	private void syncConnections(Device device) {
		synchronized (connections) {
			updateConnection(device);
			for (Device assDev : device.children) {
				if (device.role == Device.ROLE_RELAY) {
					break;
				}
				updateConnection(assDev);
			}
			
			// Keys are collected first and removed afterwards, because removing from the map while
			// iterating its keySet throws ConcurrentModificationException.
			List<Device> removedList = new LinkedList<Device>();
			for (Device d : connections.keySet()) {
				if (!d.equals(device) && !device.children.contains(d)) {
					removedList.add(d);
				}
			}
			
			for (Device d : removedList) {
				if (!connections.containsKey(d)) {
					return;
				}
				
				if (connections.get(d).isStarted()) {
					connections.get(d).stop(true);
				}
				connections.remove(d);
			}
		}
	}

	/**
	 * Sets the shared flag and acts on it at once: true starts every idle transport of a connected
	 * device, false stops every started one.
	 */
	public static void setEnabled(boolean enable) {
		VLog.v("ShakeHandsService", "setEnable:" + enable);
		enabled = enable;
		setQuickTransport(enable);
	}

	/**
	 * Resets both counters before scheduling, so a restarted check does not inherit old failures.
	 * The first tick runs immediately, then every 3000 ms.
	 */
	private void startMailboxCheck() {

		setEnabled(true);
		mailboxTimer = new VTimer("timer_mailbox");
		continuationFailCount = 0;//重试连接失败次数
		elapsedMs = 0;
		TimerTask mailboxTask = new TimerTask() {
			@Override
			public void run() {
				shakeHandsActive = true;
				if (!mainDevice.isConnected) {
					// Runs on the timer thread; the interrupt cancels this same timer, disconnects
					// the master and stops the service.
					onShakeHandsInterrupted(false);
					return;
				}
				elapsedMs += 3 * 1000;
				if (!enabled) {
					return;
				}

				pollMailbox();
				// Repeated each tick so a transport added by a later resync, or stopped earlier,
				// gets started; running ones are skipped.
				setQuickTransport(true);
				
				// 5 * 60 * 1000 = 300000 ms. Because elapsed time keeps growing while disabled, a
				// re-enable after more than five minutes fires this at the next tick.
				if (elapsedMs >= 5 * 60 * 1000) {
					elapsedMs = 0;
					AppServices.getInstance().mediaScanManager.notifyConnected(mainDevice);
					AppServices.getInstance().deviceManager.syncRecordStatus(mainDevice);
				}
			}
		};

		mailboxTimer.schedule(mailboxTask, 0, 3 * 1000);
		VLog.i("ShakeHandsService", "start mail box check ");

	}

	/**
	 * An enable request made on the main thread is handed to a background VRunnable that calls
	 * this method again, so connecting never blocks the UI; disabling runs inline on any thread.
	 */
	private static void setQuickTransport(final boolean enable) {
		if (enable && SystemUtils.isInMainThread()) {
			new VRunnable("setQuickTransportEnable") {
				@Override
				public void vrun() {
					setQuickTransport(enable);
				}
			}.start();
			return;
		}

		try {
			if (connections == null || connections.isEmpty()) {
				return;
			}
			
			HashMap<Device, TcpTransport> snapshot;
			synchronized (connections) {
				snapshot = new HashMap<Device, TcpTransport>(connections);
			}
			for (Device device : snapshot.keySet()) {
				TcpTransport transporter = snapshot.get(device);
				if (transporter == null) {
					continue;
				}
				
				if (enable) {
					// Skipping started transports makes repeated enable calls harmless.
					if (!device.isConnected || transporter.isStarted()) {
						continue;
					}

					ConnectInfo cfo = new ConnectInfo();
					cfo.ip = device.ipAddr;
					cfo.port = Constants.DEFAULT_PORT;
					transporter.init(cfo);
					transporter.start();
				} else {
					if (transporter.isStarted()) {
						transporter.stop(true);
					}
				}
			}
		} catch (Exception e) {
			VLog.e("ShakeHandsService", e);
		}
	}

	/**
	 * Transports are stopped before the map is cleared; clearing first would leave
	 * setQuickTransport an empty copy and the transports running.
	 */
	private void stopTimers() {
		if (mailboxTimer != null) {
			mailboxTimer.cancel();
			mailboxTimer = null;
			VLog.v("ShakeHandsService", "stop mailBox Msg Timer .");
		}
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
			VLog.v("ShakeHandsService", "stop ipc beatheart Timer .");
		}
		setQuickTransport(false);
		synchronized (connections) {
			connections.clear();
		}
		shakeHandsActive = false;
	}

	/**
	 * Order matters: the device is disconnected first, then timers and transports are shut down,
	 * then the service stops itself.
	 */
	private void onShakeHandsInterrupted(boolean sleep) {
		VLog.v("ShakeHandsService", "-------------------------------------\n"
				+ "-- shakeHandsInterrupt " + "\n-----------------------------");

		AppServices.getInstance().deviceManager.disconnectDevice(mainDevice);
		stopTimers();
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		VLog.v("ShakeHandsService", "ShakeHandsService onCreate");
		//mainDevice是否为空
		if (!VApplication.getApplication().isInited
				|| AppServices.getInstance().deviceManager.getMasterDevice() == null) {
			return;
		}
		mainDevice = AppServices.getInstance().deviceManager.getMasterDevice();
		
		// Built before startMailboxCheck so that its setEnabled(true) has transports to start.
		syncConnections(mainDevice);
		
		if (mainDevice.type == 0) {
			startMailboxCheck();
		}
		// These are the message ids that msgArrival handles.
		AppServices.getInstance().phoneManager.addListener(131586, this);
		AppServices.getInstance().phoneManager.addListener(131585, this);
		AppServices.getInstance().phoneManager.addListener(201729, this);
		AppServices.getInstance().phoneManager.statManager.addListener(this);
		AppServices.getInstance().deviceManager.addListener(265220, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimers();
		AppServices.getInstance().phoneManager.removeListener(this);
		AppServices.getInstance().phoneManager.statManager.removeListener(this);
		AppServices.getInstance().deviceManager.removeListener(this);
		VLog.i("ShakeHandsService", "onDestroy");
	}

	@Override
	public void onEntryUpdate(Device entry) {
		AppServices.getInstance().liveVideoService.releaseDevice(entry);
		setEnabled(true);
	}

	@Override
	public void onTaskUpdate(VNetworkInfo task) {
		setEnabled(false);
	}

	@Override
	public void onStateChanged(boolean isValid) {
		// Live video is always disconnected, but transports are turned off only when mobile data
		// is connected.
		AppServices.getInstance().liveVideoService.disconnectDevice(null);
		//当手机移动网络可用时,  尽停止所有
		if (AppServices.getInstance().phoneManager.statManager.isMobileNetworkConnected()) {
			setEnabled(false);
		}
	}
	
	/**
	 * Sends the mail command to the master. On success the master count is reset and, unless the
	 * master is a relay, each child is polled or reconnected. On failure the count grows and some
	 * fault codes trigger a new login or end the service.
	 */
	protected void pollMailbox() {
		try {
			CommandResult rsp = RemoteCommandExecutor.executeCommand(mainDevice,
					CameraCommand.MAIL_CMD, null);
			if (rsp.faultNo == 0) {
				continuationFailCount = 0;
				if (mainDevice.role == Device.ROLE_RELAY) {
					return;
				}
				for (Device assdev : mainDevice.children) {
					VLog.v("ShakeHandsService", "assdev.isConnected = " + assdev.isConnected + ", assdev.isOnLine = " + assdev.hasConfig);
					if (assdev.isConnected) {
						rsp = RemoteCommandExecutor.executeCommand(assdev, CameraCommand.MAIL_CMD, null);
						if (rsp.faultNo == 0) {
							failCounts.put(assdev, 0);
							continue;
						}

						// Besides counting as a failure, this fault code makes the child log in
						// again, with network status 1 if Wi-Fi is on and 0 otherwise.
						if (rsp.faultNo == 1996488765) {
							int netStatus = AppServices.getInstance().phoneManager.statManager.isWifiOn() ? 1 : 0;
							AppServices.getInstance().deviceManager.loginDevice(assdev, netStatus, true);
						}
						// Trace: with no stored count, a first failure stores 1; the fourth in a
						// row gives 4 > 3, so the child is marked disconnected, its streams stop,
						// its parent is announced, and the count goes back to 0.
						int i = 1;
						if (failCounts.containsKey(assdev)) {
							i += failCounts.get(assdev);
						}
						failCounts.put(assdev, i);
						VLog.v("ShakeHandsService", "i = " + i);
						if (i > 3) {
							assdev.isConnected = false;
							assdev.stopAllStreams();
							AppServices.getInstance().deviceManager.dispatchMessage(265220, assdev.getParentDev());
							// When the dropped child was the master's top device, the top device
							// is resolved again and message 262145 is sent.
							if (mainDevice.getTopDev() == assdev) {
								assdev.resolveTopDevice();
								AppServices.getInstance().deviceManager.dispatchMessage(262145, assdev);
							}
							
							failCounts.put(assdev, 0);
						}
					} else if (assdev.hasConfig) {
						AppServices.getInstance().deviceManager.
						connectDevice(assdev, mainDevice.loginLevel, true);
					}
				}
			} else {
				continuationFailCount += 1;
				VLog.v("ShakeHandsService", "continuation connect fail errNum rsp.errorCode: " + continuationFailCount + " "+ rsp.faultNo);
				switch (rsp.faultNo) {
				case 1996488765:
                    int netStatus = AppServices.getInstance().phoneManager.statManager.isWifiOn() ? 1 : 0;
                    // Without the camera Wi-Fi there is no point logging in again, so the service
                    // ends at once.
                    if (!AppServices.getInstance().phoneManager.statManager.isCameraWifiConnected(mainDevice)) {
                    	onShakeHandsInterrupted(false);
                    	return;
                    }
					int loginLevelError = AppServices.getInstance().deviceManager.loginDevice(mainDevice, netStatus, false);
					// Either of these login results ends the service; only the second one shows a
					// toast.
					if (loginLevelError == 1996488784
							|| loginLevelError == 1996488789) {
						if (loginLevelError == 1996488789) {
	                        ToastUtils.showShort(R.string.device_msg_login_rejectee);
						}
						onShakeHandsInterrupted(false);
						return;
                    }
					break;
				case 1996488770:
					onShakeHandsInterrupted(false);
					// The toast is posted to the global UI handler because this code runs on the
					// timer thread.
					if (VApplication.getApplication().globalUiHanlder != null) {
						VApplication.getApplication().globalUiHanlder.post(new Runnable() {
							@Override
							public void run() {
								ToastUtils.showLong(R.string.other_user_login_this_exit);
							}
						});
					}
					break;
                default:
                	break;
				}
				// Trace: three failed master polls in a row give counts 1, 2 and 3, and the third
				// ends the service. A single success in between resets the count to 0.
				if (continuationFailCount >= 3) {
					continuationFailCount = 0;
					onShakeHandsInterrupted(true);
				}
			}
		} catch (Throwable e) {
			VLog.e("ShakeHandsService", e);
		}
	}


	@Override
	public boolean msgArrival(int msgType, Object obj) {
		switch(msgType) {
		case 201729:
			recoverMailbox();
			break;
		case 131585:
		case 131586:
			setEnabled(true);
			break;
		case 265220:
			syncConnections(mainDevice);
			break;
		}
		// Always returns false.
		return false;
	}
}
