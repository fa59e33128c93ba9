/*
 * Takes a batch of device notification messages from a command result, moves event messages to the
 * front, and passes each one to a protocol handler picked by its type's priority and the device
 * type. handleResult drives this and calls dispatchMessage for each message.
 */
package app.mail;

import com.bririrex.app.sdk.utils.VLog;

import app.device.Device;
import app.service.ProtocolManager;
import app.net.DeviceInfo2;
import app.command.CommandResult;
import app.command.JsonRequest;
import app.command.Request2;
import remote.CameraCommand;
import remote.CommandHandler;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailMsgHandler implements CommandHandler {

	private LinkedList<JSONObject> mProcessingNotificationQueue = new LinkedList<JSONObject>();
	
	@Override
	public String getRequestUrl(CameraCommand cmd) {
		return cmd.apiName;
	}

	@Override
	public String getRequestUrlWithParams(CameraCommand cmd, Request2 req) {
		return "";
	}

	@Override
	public void parseResponse(Device device, Object user, JSONObject rspJson) {
		//json画行器不需要支持该命令
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void handleResult(CameraCommand cmd, CommandResult rv) {
		if(rv.faultNo != 0) {
			VLog.w("MailMsgHandler", "faultNo:" + rv.faultNo);
			// These two codes also stop automatic reconnect; on any nonzero fault, no messages are
			// dispatched.
			if(rv.faultNo == 1996488770 || rv.faultNo == 1996488765) {
				Device orgDev = (Device)rv.device;
				orgDev.needAutoReconnect = false;
			}
			return;
		}
		
		if(rv instanceof JsonRequest) {
			JSONObject jobj = ((JsonRequest)rv).json;
	
			try {
				this.mProcessingNotificationQueue.clear();
				JSONArray msgary = jobj.getJSONArray("msg");
				for(int i=0; i < msgary.length(); i++) {
					JSONObject msgobj = msgary.getJSONObject(i);
					//事件消息优先交给事件处理器
					if(msgobj.getString("msgid").equals(MailMsgType.MSG_EventOccured.msgName)) {
						// Events go to the head of the queue, so a batch [E1, A, E2] is dispatched
						// as [E2, E1, A].
						mProcessingNotificationQueue.add(0, msgobj);
					} else {
						mProcessingNotificationQueue.add(msgobj);
					}
				}
				for(JSONObject msg : mProcessingNotificationQueue) {
					dispatchMessage(msg, rv.device);
				}
				
			} catch (Throwable e) {
				VLog.e("MailMsgHandler", e);
			}
		}
	}
	
	public void dispatchMessage(JSONObject msg, DeviceInfo2 device) throws JSONException {
		String msgid = msg.getString("msgid");
		String data = msg.getString("data");
		// The data field arrives as a JSON string and is parsed a second time here.
		JSONObject dataobj = new JSONObject(data);
		
		MailMsgType msgType = MailMsgType.fromName(msgid);
		// An unknown msgid yields null and the message is dropped; the type itself is passed as
		// parseResponse's user argument.
		if(msgType != null) {
			ProtocolManager.getInstance().getOrCreateHandler(msgType.priority, device.type).parseResponse(
					(Device)device, msgType, dataobj);
		}
		
	}

}
