/*
 * Lists each notification type the device can send. Each pairs the wire name, matched against a
 * message's msgid, with a priority that selects which protocol handler receives the message;
 * fromName maps an incoming msgid to a constant.
 */
package app.mail;

import com.bririrex.app.sdk.utils.VLog;

public enum MailMsgType {

	MSG_PlaybackFileSwitched("MSG_PlaybackFileSwitched", 3),
	/**
	 * MailMsgHandler compares msgid with this constant's msgName to dispatch these messages ahead
	 * of all others in a batch.
	 */
	MSG_EventOccured("MSG_EventOccured", 2),
	MSG_DeleteEvent("MSG_DeleteEvent", 2),
	MSG_CameraCaptureDone("MSG_CameraCaptureDone", 3),
	MSG_PlaybackListUpdate("MSG_PlaybackListUpdate", 3),
	MSG_MMCWarning("MSG_MMCWarning", 1),
	MSG_VallafenStatus("MSG_VallafenStatus", 1),
	MSG_RecordSizeWarning("MSG_RecordSizeWarning", 1),
	MSG_AssociateStart("MSG_AssociateStart", 1),
	MSG_PlaybackLiveSwitch("MSG_PlaybackLiveSwitch", 3),
	MSG_PowerDown("MSG_PowerDown", 1),
	MSG_ButtonMatch("MSG_ButtonMatch", 1),
	MSG_ButtonBattery("MSG_ButtonBattery", 1),
	MSG_CameraNeedUpdate("MSG_CameraNeedUpdate", 1),
	MSG_PbResolutionChanged("MSG_PbResolutionChanged", 3),
	MSG_SetRouterAuth("MSG_SetRouterAuth", 1),
	MSG_UpdateFailed("MSG_UpdateFailed", 1),
	MSG_RecordStatusChanged("MSG_RecordStatusChanged", 1),
	MSG_TrackInfoChanged("MSG_TrackInfoChanged", 1),
	MSG_EDogStatusChanged("MSG_EDogStatusChanged", 1),
	MSG_BindWifiBegin("MSG_BindWifiBegin", 1),
	MSG_BindWifiResult("MSG_BindWifiResult", 1),//通知app绑定wifi的结果，是成功还是失败
	MSG_OtherWifiStateChanged("MSG_OtherWifiStateChanged", 1),
	MSG_ModuleState("MSG_ModuleState", 1),//模块状态
	MSG_CallVallaFenMedia("MSG_CallVallaFenMedia", 1),
	MSG_RearCamStateChanged("MSG_RearCamStateChanged", 1),//状态改变回调
	MSG_WiFi_To_Sta("MSG_WiFi_To_Sta", 1),//通知wifi由ap模式切换成station模式
	MSG_4GStatusChange("MSG_4GStatusChange", 1),//4G管理
	MSG_4GPlugStatus("MSG_4GPlugStatus", 1),//4G模块插拔检测
	MSG_GpsState("MSG_GpsState", 5),//gps状态回调
	MSG_GpsData("MSG_GpsData", 5),//gps数据回调
	MSG_GsensorData("MSG_GsensorData", 5),//g-sensor数据回调
	MSG_SportPointData("MSG_SportPointData", 5),//加速,心率等数据回调
	MSG_GpsDataReady("MSG_GpsDataReady", 5),//gps数据准备就绪
	MSG_AddGpxFile("MSG_AddGpxFile", 5),//增加gps到一个组成一个gpx文件
	MSG_AddGitFile("MSG_AddGitFile", 5),//定期写心率，加速，记录,创建git文件
	MSG_AddGsxFile("MSG_AddGsxFile", 5),//gsensor一个组成一个gsx文件(和s文件共用的)
	MSG_AddGstFile("MSG_AddGstFile", 5),//每次通知增加gps s文件
	MSG_GyroData("MSG_GyroData", 5),//g-sensor原始数据回调

	/**
	 * Its msgName differs from its constant name, so fromName("msg_unknow") returns null while
	 * fromName("MSG_UNKNOW") returns this constant.
	 */
	MSG_UNKNOW("msg_unknow", -1);
	
	public String msgName;
	/**
	 * Passed with the device type to ProtocolManager.getOrCreateHandler; the constants use only
	 * the values 1, 2, 3, 5 and -1.
	 */
	public int priority;
	
	private MailMsgType(String name, int priority) {
		msgName = name;
		this.priority = priority;
	}
	
	/**
	 * Looks up by constant name through valueOf, not by msgName. An unmatched or null name throws
	 * inside valueOf, is logged and gives null, so callers must check for null.
	 */
	public static MailMsgType fromName(String name) {
		MailMsgType result = null;
		try {
			result = valueOf(name);
		} catch (Exception e) {
			VLog.e("MailMsg", "unknow msg:" + name);
		}

		return result;
	}
}
