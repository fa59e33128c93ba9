/*
 * Parses JSON text pushed by devices and turns it into updates on the shared VodService and the
 * device model. Both public entry points take the same path. A top-level playUrl is stored as
 * service.startResult, and the nested "msg" value is parsed again from its string form. Its
 * "action" picks a result handler that reports back through service.onMsgResponse, and a "status"
 * object refreshes the device named by "from". handleDeviceMessage adds topic-based wake-up
 * handling and an OnlineStatus flag. Exceptions are caught per message and logged with the raw
 * text.
 */
package vallafen;

import com.bririrex.app.sdk.bz.vod.model.CallRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.VallafenMsg;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.VLog;

import app.device.Device;
import app.core.AppServices;
import core.MsgIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Topvdn平台消息处理类
 */
public class VallafenMsgHandler {
	/**
	 * Receives every result and notification produced here; the handler also writes its
	 * startResult, statusUpdated, wokenUp and mqttClient members directly.
	 */
	private VodService service;

	public VallafenMsgHandler(VodService service) {
		this.service = service;
	}

	/**
	 * 视频通话请求消息处理
	 */
	private void handleCallMsg(JSONObject callO) throws java.io.IOException {
		// Deserializes the whole action message with the shared mapper; a failure surfaces as an
		// exception that the public entry points catch and log.
		CallRequestMsg msg = (CallRequestMsg) VallafenMsg.omapper.readValue(callO.toString(), CallRequestMsg.class);
		if ("call".equals(msg.action)) {
			service.notifyMessage(MsgIds.VOD_CALL_REQUEST, msg);
		} else {
			// Any action other than "call" (the dispatchers also send "accept" and "rejuct" here)
			// is reported for msgid with the action as its value, not marked as failed, before the
			// notification.
			service.onMsgResponse(msg.msgid, msg.action, false, false);
			service.notifyMessage(1114122, msg);
		}
	}

	/**
	 * 根据设备上报的状态更新设备地理位置、行车状态和直播共享使用流量
	 * @param state
	 * @param devid
	 */
	private void updateDeviceStatus(JSONObject state, String devid) {
		// Returns without setting statusUpdated when the device is unknown or has no vodDevice.
		Device device = AppServices.getInstance().deviceManager.findByGroup(devid);
		if (device == null) {
			VLog.v("VallafenMsgHandler", "get device faild :" + devid);
			return;
		}
		VodDevice dev = device.vodDevice;
		if (dev == null) {
			VLog.v("VallafenMsgHandler", "get voddevice faild status:" + state);
			return;
		}
		// Set before any field is read, so if state is null (status was not a JSON object), the
		// exception on the next line leaves the flag set; the caller catches it.
		service.statusUpdated = true;
		// Missing keys read as 0 for numbers and NaN for lat/lon, so a partial status overwrites
		// earlier values rather than keeping them.
		dev.shareInfo.currentUsed = state.optLong("livetraf");
		dev.shareInfo.shareTimeDuration = state.optLong("livetime");
		dev.speed = state.optInt("speed");
		dev.gpsState = state.optInt("gps");
		dev.latitude = state.optDouble("lat");
		dev.longitude = state.optDouble("lon");
		dev.latDirection = (float) state.optDouble("latd");
		dev.rearState = state.optInt("rearState");
		dev.remoteOptCam = state.optInt("remoteOptCam");

		device.params.freeSpace = state.optLong("useddir");
		device.params.lastSyncTime = state.optLong("usedfree");
		device.params.soundEnabled = state.optInt("mic") == 1;
		// Derived from the values just written; totalSpace 100, lastRecordTime 20, freeSpace 30
		// and lastSyncTime 10 give 80.
		dev.shareInfo.currentSpareDataFlow = device.params.totalSpace + device.params.lastRecordTime - device.params.freeSpace - device.params.lastSyncTime;

		// Device manager listeners are notified before the service listeners, both with the same
		// Device.
		AppServices.getInstance().deviceManager.notifyMessage(1114115, device);
		service.notifyMessage(17825808, device);
	}

	/**
	 * 抓拍结果处理
	 */
	private void handleCaptureResult(JSONObject captureO) throws JSONException {
		String msgid = captureO.optString("msgid");
		// Any result other than "ok", including a missing one, counts as failure. url and covurl
		// are copied only on "ok" and simStatus only on exactly "fail", so result "busy" reports a
		// failure with "{}".
		boolean isfail = !"ok".equals(captureO.optString("result"));
		JSONObject rstObj = new JSONObject();
		if ("ok".equals(captureO.optString("result"))) {
			if (!captureO.isNull("url"))
				rstObj.put("url", captureO.optString("url"));
			if (!captureO.isNull("covurl"))
				rstObj.put("covurl", captureO.optString("covurl"));
		}
		if ("fail".equals(captureO.optString("result"))) {
			if (!captureO.isNull("simStatus"))
				rstObj.put("simStatus", captureO.optString("simStatus"));
		}
		service.onMsgResponse(msgid, rstObj.toString(), isfail, false);
	}

	/**
	 * 记录仪封面上传结果
	 */
	private void handleCoverResult(JSONObject coverO) {
		String msgid = coverO.optString("msgid");
		boolean isFail = !"ok".equals(coverO.optString("result"));
		// A missing covurl is reported as "".
		String value = coverO.optString("covurl");
		service.onMsgResponse(msgid, value, isFail, false);
	}

	/**
	 * 停车监控/待机启动返回结果处理
	 */
	private void handleParkModeResult(JSONObject parkModeO) throws JSONException {
		String msgid = parkModeO.optString("msgid");
		JSONObject rstObj = new JSONObject();
		boolean isfail = !"ok".equals(parkModeO.optString("result"));
		// The raw result is passed back inside a JSON object; result "busy" gives
		// {"result":"busy"} marked as failed.
		if (!parkModeO.isNull("result"))
			rstObj.put("result", parkModeO.optString("result"));
		service.onMsgResponse(msgid, rstObj.toString(), isfail, false);
	}

	/**
	 * 远程切换摄像头结果处理
	 */
	private void handleSwitchCamResult(JSONObject switchCamO) {
		String msgid = switchCamO.optString("msgid");
		// A missing rst reads as 0, so only a present nonzero rst counts as success.
		boolean isFail = switchCamO.optInt("rst") == 0;
		service.onMsgResponse(msgid, "", isFail, false);
	}

	/**
	 * 消息处理
	 *
	 * @param state
	 */
	public void handleMessage(String state) {
		try {
			VLog.v("VallafenMsgHandler", "msg:" + state);
			JSONObject jobj = new JSONObject(state);
			// 设备上报的直播源地址
			if (jobj.has("playUrl")) {
				service.startResult = jobj.optString("playUrl");
			}
			// 设备上报直播源地址
			if (jobj.has("playUrl")) {
				service.startResult = jobj.optString("playUrl");
			}
			// 设备消息
			if (jobj.has("msg")) {
				// Needs no "from" key; coverRst and switchCamRst do not appear in the dispatch
				// below, so no action is handled twice.
				JSONObject msg = new JSONObject(jobj.optString("msg"));
				if (msg.has("action")) {
					String action = msg.optString("action");
					if ("coverRst".equals(action))
						handleCoverResult(msg);
					if ("switchCamRst".equals(action))
						handleSwitchCamResult(msg);
				}
			}

			VLog.v("VallafenMsgHandler", "msgjs.has(VallafenMsg.MSG) = " + jobj.has("msg") + ", msgjs.has(VallafenMsg.FROM) = " + jobj.has("from"));
			if (jobj.has("msg") && jobj.has("from")) {
				String dvid = jobj.optString("from");
				JSONObject vallafenMsg = new JSONObject(jobj.optString("msg"));
				VLog.v("VallafenMsgHandler", "vallafenMsg = " + vallafenMsg);
				if (vallafenMsg.has("status")) {
					JSONObject dvstate = vallafenMsg.optJSONObject("status");
					updateDeviceStatus(dvstate, dvid);
				}
				if (vallafenMsg.has("action")) {
					VLog.v("VallafenMsgHandler", "vallafenMsg.has(VallafenMsg.ACTION) true");
					String action = vallafenMsg.optString("action");
					VLog.v("VallafenMsgHandler", "action:" + action);
					// Action names are matched exactly as sent, including "rejuct"; any other
					// action is ignored.
					if ("call".equals(action) || "accept".equals(action) || "rejuct".equals(action))
						handleCallMsg(vallafenMsg);
					else if ("captureRst".equals(action) || "downRst".equals(action)) {
						handleCaptureResult(vallafenMsg);
					} else {
						if ("startParkModeRst".equals(action) || "startStandByRst".equals(action)) {
							handleParkModeResult(vallafenMsg);
						}
					}
				} else {
					VLog.v("VallafenMsgHandler", "vallafenMsg.has(VallafenMsg.ACTION) false");
				}
			}
		} catch (Exception e) {
			VLog.e("VallafenMsgHandler", state + ":" + e.getMessage());
		}
	}

	/**
	 * 按主题处理设备消息
	 *
	 * @param topic
	 * @param message
	 */
	public void handleDeviceMessage(String topic, String message) {
		try {
			VLog.v("VallafenMsgHandler", "msg:" + message);
			// Runs before the message is parsed, so the awaken notifications and the unsubscribe
			// happen even when message is not valid JSON; a null topic throws and is logged.
			if (topic.contains("device/awaken/")) {
				AppServices.getInstance().phoneManager.notifyMessage(131587, null);
				// 取消设备唤醒主题的订阅
				service.mqttClient.unsubscribe(topic);
				AppServices.getInstance().phoneManager.notifyMessage(2162690, null);
				AppServices.getInstance().phoneManager.notifyMessage(2162692, null);
			}
			JSONObject jobj = new JSONObject(message);
			if (jobj.has("playUrl")) {
				service.startResult = jobj.optString("playUrl");
			}
			if (jobj.has("OnlineStatus")) {
				// Only the presence of OnlineStatus matters; its value is not read.
				service.wokenUp = true;
			}
			if (jobj.has("msg")) {
				JSONObject msg = new JSONObject(jobj.optString("msg"));
				if (msg.has("action")) {
					String action = msg.optString("action");
					if ("coverRst".equals(action))
						handleCoverResult(msg);
					else if ("switchCamRst".equals(action))
						handleSwitchCamResult(msg);
				}
			}

			VLog.v("VallafenMsgHandler", "msgjs.has(VallafenMsg.MSG) = " + jobj.has("msg") + ", msgjs.has(VallafenMsg.FROM) = " + jobj.has("from"));
			if (jobj.has("msg") && jobj.has("from")) {
				String dvid = jobj.optString("from");
				JSONObject vallafenMsg = new JSONObject(jobj.optString("msg"));
				VLog.v("VallafenMsgHandler", "vallafenMsg = " + vallafenMsg);
				if (vallafenMsg.has("status")) {
					updateDeviceStatus(vallafenMsg.optJSONObject("status"), dvid);
				}
				if (vallafenMsg.has("action")) {
					VLog.v("VallafenMsgHandler", "vallafenMsg.has(VallafenMsg.ACTION) true");
					String action = vallafenMsg.optString("action");
					VLog.v("VallafenMsgHandler", "action:" + action);
					if ("call".equals(action) || "accept".equals(action) || "rejuct".equals(action))
						handleCallMsg(vallafenMsg);
					else if ("captureRst".equals(action) || "downRst".equals(action)) {
						handleCaptureResult(vallafenMsg);
					} else {
						if ("startParkModeRst".equals(action) || "startStandByRst".equals(action)) {
							handleParkModeResult(vallafenMsg);
						}
					}
				} else {
					VLog.v("VallafenMsgHandler", "vallafenMsg.has(VallafenMsg.ACTION) false");
				}
			}
		} catch (Exception e) {
			VLog.e("VallafenMsgHandler", message + ":" + e.getMessage());
		}
	}
}
