/*
 * Gives a host app static calls to start the module, switch logging, and pass in settings and
 * callbacks. Most calls only store a value in a static field or singleton that other classes read
 * later, so the last value set wins. Only setAlamMessageNumber also broadcasts that the count
 * changed, and didSendRemoteAwakeRequest passes a result on to a registered callback.
 */
package com.bririrex.app.ui.util;

import android.app.Application;

import app.alarm.JacAlarmManager;

import obd.ObdConfig;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.vod.service.DDPaiSDKActionEventCallBack;
import com.bririrex.app.sdk.bz.vod.service.DDPaiSDKSelectRemotePlayCallBack;
import com.bririrex.app.sdk.bz.vod.service.RemotePlayCall;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.VLog;
import app.core.AppServices;

/**
 * Static entry points for a host app. Most setters only store values in static fields of
 * JacAlarmManager, VodService or RemotePlayCall, so readers see the last value set.
 */
public class DDPaiSDK {
	private static final String TAG = "DDPaiSDK";
	/**
	 * 启动集成车机的DDPai模块
	 * 需要application的context，传入application
	 * @param application
	 */
	public static  void startCameraMoudule(final Application application) {
		ObdConfig.start(application);
	}

	/**
	 * 打开or关闭DDPai的LOG
	 * boolIsOpenLog  true打开  false 关闭
	 * @param boolIsOpenLog
	 */
	public static void setLogEnable(final boolean boolIsOpenLog) {
		VLog.updateLevel(boolIsOpenLog);
	}

	/**
	 * 设置显示的碰撞消息
	 * @param application
	 * @param message 碰撞消息
	 */
	public static void displayCollisionMessageDetail(final Application application,String message) {
		ObdConfig.showCollisionMessage(application,message);
	}

	/**
	 * 配置车型名称
	 * @param carLabelName
	 */
	public static void setCarNumber(String carLabelName) {
		VodService.carNumber = carLabelName;
	}

	/**
	 * The address is stored and also written to the verbose log.
	 */
	public static void setConnectDevice(String macAddress) {
		JacAlarmManager.macAddress = macAddress;
		VLog.v(TAG,"macAddress:"+macAddress);
	}

	public static void setPicturePath(String picturePath) {
		JacAlarmManager.picturePath = picturePath;
	}

	public static void setAlamMessageNumber(int count) {
		JacAlarmManager.alarmMessageCount = count;
		// Message 201731 is sent only after splash init is no longer needed and the phone manager
		// exists. Before that, only the count is stored.
		if(!VApplication.getApplication().isNeedInitSplash&&AppServices.getInstance().phoneManager!=null) {

			AppServices.getInstance().phoneManager.dispatchMessage(201731, null);
		}
	}

	public static void  setActionEventCallBack(DDPaiSDKActionEventCallBack ddPaiSDKActionEventCallBack) {
		// Replaces any callback set earlier; only one is kept.
		RemotePlayCall.getInstance().ddPaiSDKActionEventCallBack = ddPaiSDKActionEventCallBack;
	}

	public static void setVideoPath(String videoPath) {
		JacAlarmManager.videoPath = videoPath;
	}

	/**
	 * Both values are stored together, so each call overwrites the flag and the alert text.
	 */
	public static void setStationModeUsable(boolean stationModeUsable,String removeOBDAlert) {
		JacAlarmManager.enabled = stationModeUsable;
		JacAlarmManager.obdUnavailableText = removeOBDAlert;


	}

	public static void setStationModeWiFiInfo(String serial,String pass) {
		ObdConfig.setWiFiInfo(serial,pass);
	}


	public static void setSelectRemotePlayCallBack(DDPaiSDKSelectRemotePlayCallBack mDDPaiSDKSelectRemotePlayCallBack) {
		RemotePlayCall.getInstance().mDDPaiSDKSelectRemotePlayCallBack = mDDPaiSDKSelectRemotePlayCallBack;
	}

	/**
	 * If no awake callback is registered, the result is only logged and dropped.
	 */
	public static void didSendRemoteAwakeRequest(boolean success) {
		if(RemotePlayCall.getInstance().mDidSendRemoteAwakeRequestCallBack==null) {
			VLog.v("DDPaiSDK","didSendRemoteAwakeRequest null");
			return;
		}
		RemotePlayCall.getInstance().mDidSendRemoteAwakeRequestCallBack.onAwakeRequest(success);
	}

}
