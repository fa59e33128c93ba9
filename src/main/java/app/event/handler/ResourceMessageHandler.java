/*
 * Command handler for event resources that hands each case to a ResourceMessageHelper built over
 * the shared MediaScanManager from AppServices. It builds the delete request body, routes
 * event-occurred and delete-event mail messages, and passes successful event query results on.
 * Every other command or message type falls through without any action.
 */
package app.event.handler;

import com.bririrex.app.sdk.utils.VLog;

import app.core.AppServices;
import app.device.Device;
import app.download2.MediaScanManager;
import app.mail.MailMsgType;
import remote.CameraCommand;
import remote.CommandHandler;
import app.command.CommandResult;
import app.command.Request2;

import org.json.JSONObject;

public class ResourceMessageHandler implements CommandHandler {
	private MediaScanManager context;
	private ResourceMessageHelper helper;
	
	public ResourceMessageHandler() {
		context = AppServices.getInstance().mediaScanManager;
		helper = new ResourceMessageHelper(this, context);
	}

	@Override
	public String getRequestUrl(CameraCommand command) {
		return command.apiName;
	}

	@Override
	@SuppressWarnings("incomplete-switch")
	public String getRequestUrlWithParams(CameraCommand command, Request2 req) {
		// Any command other than RES_EVENT_DEL yields an empty string.
		String result = "";
		switch (command) {
		case RES_EVENT_DEL:
			result = helper.buildDeleteJson(req);
			break;
		}
		return result;
	}

	@Override
	@SuppressWarnings("incomplete-switch")
	public void parseResponse(Device device, Object retType, JSONObject result) {
		// retType must be a MailMsgType, or the cast throws ClassCastException.
		MailMsgType msgId = (MailMsgType) retType;
		switch (msgId) {
		case MSG_EventOccured:
			helper.handleEventAdd(device, result);
			break;
		case MSG_DeleteEvent:
			helper.handleOverdueEvents(device, result);
			break;
		}
	}

	@Override
	@SuppressWarnings("incomplete-switch")
	public void handleResult(CameraCommand command,CommandResult result) {
		// A nonzero faultNo is logged and the result is dropped before any helper runs.
		if(result.faultNo!=0){
			VLog.w("ResMsgHandler", "faultNo:"+result.faultNo);
			return;
		}
		switch(command){
		// Both query commands share one handler.
		case RES_EVENT_QUERY:
		case RES_EVENT_QUERY_REAR:
			helper.handleQueryResult(result);
			break;
		}
	}
}
