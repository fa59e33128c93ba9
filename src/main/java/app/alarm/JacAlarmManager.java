/*
 * Keeps a map of pending alarms keyed by message code and turns changes in it into per-type status
 * messages. It also makes three HTTP calls: an unread-count query, a mark-read call and a paged
 * event query. The upper bits of a code (code >> 8) give its alarm type: 327936 and 328192 are
 * types 1281 and 1282 with low byte 0, and 328193 is also type 1282. createSample subscribes to
 * the device manager and onRelease to message 131331 from the phone manager. msgArrival wraps that
 * message's Boolean in an Alarm and sends it through dispatchMessage, which records the alarm and
 * then reports whether its type is clear.
 */
package app.alarm;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;
import com.bririrex.app.sdk.utils.VLog;

import alarm.Alarm;
import alarm.VideoEvent;
import app.config2.AuthHeaders;
import app.core.AppServices;
import app.device.Device;
import app.security.PlaybackListener;
import app.serverapi.ApiUrls;
import app.service.BaseService;
import app.service.MsgListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JacAlarmManager extends BaseService implements MsgListener, PlaybackListener {
	public static boolean enabled = true;
	public static String obdUnavailableText = "OBD不可用";
	public  static String picturePath ="";
	public static String videoPath ="";
	public static String macAddress ="";
	/**
	 * Page count from the last HTTP 200 reply of queryAlarms; 0 means not yet known and lets any
	 * page number through.
	 */
	private int totalPages = 0;
	public static int alarmMessageCount = 0;
	/**
	 * Holds at most one alarm per message code, only while its state is 1; a later dispatch for
	 * the same code replaces or removes it.
	 */
	public ConcurrentHashMap<Integer, Alarm> pendingAlarms = new ConcurrentHashMap<Integer, Alarm>();
	/**
	 * Unread event count, set only by queryEventCount.
	 */
	public long msgCount =0;
	public long totalCount = 0;
	public JacAlarmManager(Context context) {
		super(context);
	}
	@Override
	public void onStart3() {}
	@Override
	public void onRelease() {
		// Listens for message 131331 with 1000 as passed; each arrival reaches msgArrival.
		AppServices.getInstance().phoneManager.registerMsgListener(131331, 1000, this);
	}
	@Override
	public void onDeviceDisconnected(Device device) {
		// Drops every pending type-1281 alarm (codes 327936 to 328191) and then reports that type
		// clear with true.
		this.removeAlarmsByType(1281);
		super.dispatchMessage(327936, true);
	}
	@Override
	public boolean msgArrival(int msgCode, Object arg) {
		if (msgCode == 131331) {
			// arg must be a non-null Boolean, or the cast or unboxing throws; true becomes
			// Alarm(2), false Alarm(1).
			boolean av = (Boolean) arg;
			Alarm alarm = av ? new Alarm(2): new Alarm(1);
			this.dispatchMessage(328193, alarm);
		}
		// Returns false for every code, 131331 included.
		return false;
	}
	@Override
	public void onStop2(Device currDevice) {
		// Sends true when no type-1281 alarm is pending, false otherwise.
		super.dispatchMessage(327936, !this.hasAlarmType(1281));
	}
	@Override
	public void dispatchMessage(int msgCode, Object arg) {
		this.dispatchMessage(msgCode, arg, true);
	}

	@Override
	public void dispatchMessage(int msgCode, Object arg, boolean f) {
		// Only Alarm arguments are handled; anything else, null included, is neither recorded nor
		// forwarded.
		if (arg == null || !(arg instanceof Alarm)) {
			return;
		}
		Alarm alarm = (Alarm) arg;
		// State 1 keeps the alarm pending under its code; any other state clears that code.
		if (alarm.state == 1) {
			pendingAlarms.put(msgCode, alarm);
		} else {
			pendingAlarms.remove(msgCode);
		}
		super.dispatchMessage(msgCode, arg, f);
			// Example: 328193 >> 8 is 1282, so the status goes out as 328192; a code whose type is
			// neither 1281 nor 1282 stops after forwarding.
			int type = msgCode >> 8;
		int alarmType = -1;
		int alarmMsgCode = -1;
		if (1281 == type) {
			alarmType = 1281;
			alarmMsgCode = 327936;
		} else if (1282 == type) {
			alarmType = 1282;
			alarmMsgCode = 328192;
		} else {
			return;
		}
		// The status argument is true when no alarm of the type is left pending.
		super.dispatchMessage(alarmMsgCode, Boolean.valueOf(!hasAlarmType(alarmType)));
	}
	public void removeAlarmsByType(int alarmType) {
		int type;
		// The concurrent map's key-set iterator tolerates removal while the loop runs.
		for (Integer alarmMsgCode : pendingAlarms.keySet()) {
			type = alarmMsgCode >> 8;
			if (alarmType == type) {
				pendingAlarms.remove(alarmMsgCode);
			}
		}
	}
	public boolean hasAlarmType(int alarmType) {
		int type;
		// Linear scan of the keys, returning true at the first code whose upper bits match.
		for (Integer alarmMsgCode : pendingAlarms.keySet()) {
			type = alarmMsgCode >> 8;
			if (alarmType == type) {
				return true;
			}
		}
		return false;
	}
	@Override
	public void createSample() {
		AppServices.getInstance().deviceManager.addListener(this);
	}

	/**
	 * The count sits in error_info as a nested JSON string and is read only on HTTP 200 with
	 * error_code 0; otherwise msgCount keeps its previous value.
	 */
	public void queryEventCount(Device device) {
		// Posts JSON with the device uuid, eventType 7 and readStatus 0, under the auth headers.
		String urlStr = ApiUrls.EVENT_COUNT_URL;
		HttpRequest httpRequest = HttpRequest.post(urlStr);
		httpRequest.contentType("application/json");
		AuthHeaders.addAuthHeaders(httpRequest, false);
		try {
			JSONObject jo = new JSONObject();
			jo.put("uuid", device.devUuid);
			jo.put("eventType", 7);
			jo.put("readStatus", 0);
			String params = jo.toString();
			httpRequest.send(params);

			int code = httpRequest.code();
			String rbody = httpRequest.body();
			VLog.v(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", urlStr, params, code, rbody));
			if (code == 200) {
				JSONObject errjo = new JSONObject(rbody);
				String  rsp = errjo.optString("error_info");
				int errorCode = errjo.optInt("error_code");
				// optInt yields 0 when error_code is absent, so such a body is read as success.
				if (errorCode == 0) {
					JSONObject pageJson = new JSONObject(rsp);
					msgCount = pageJson.optLong("eventCount");
				}
			}
		}catch(Exception e){
			// Network and parse errors are logged and swallowed.
			VLog.v(tag, e.toString());
		}
	}	

	/**
	 * Returns 0 only when the reply JSON has error_code 0, or has none, since optInt defaults to
	 * 0. Any other code, a non-JSON body or an exception gives -1, whatever the HTTP status.
	 */
	public int markAlarmsRead(List<Long> ids) {
		String urlStr = ApiUrls.EVENT_READ_URL;
		HttpRequest httpRequest = HttpRequest.post(String.format(urlStr));
		httpRequest.contentType("application/json");
		AuthHeaders.addAuthHeaders(httpRequest, false);
		try {
			JSONObject jo = new JSONObject();
			JSONArray array = new JSONArray();
			// Each id is unboxed into the array; a null entry throws and yields -1.
			for(Long i : ids){
				array.put((long)i);
			}
			jo.put("ids", array);
		
			String params = jo.toString();
			httpRequest.send(params);

			int code = httpRequest.code();
			String rbody = httpRequest.body();
			VLog.v(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", urlStr, params, code, rbody));
			
			JSONObject errjo = new JSONObject(rbody);
			int result = errjo.optInt("error_code");
			if (result == 0) return 0;
		}catch(Exception e){
			VLog.e(tag, e);
		}
		return -1;
	}

	/**
	 * Returns null when pn is past a known page count, e.g. totalPages 3 and pn 4. Otherwise it
	 * returns a list that is empty on a non-200 reply and holds the events parsed so far if
	 * parsing fails partway.
	 */
	public List<VideoEvent> queryAlarms(Device device, int pn, int ps) {
		long total = 0;
		if (totalPages != 0 && pn > totalPages) {
			VLog.v(tag, "queryJACAlarm pageNum = "+pn+", totalPage = "+totalPages+", return.");
			return null;
		}
		List<VideoEvent> pageInfo = new ArrayList<VideoEvent>();
		String urlStr = ApiUrls.EVENT_PAGE_URL;
		HttpRequest httpRequest = HttpRequest.post(urlStr);
		httpRequest.contentType("application/json");
		AuthHeaders.addAuthHeaders(httpRequest, false);
		try {
			JSONObject jo = new JSONObject();
			jo.put("uuid", device.devUuid);
			jo.put("eventType", 7);
			jo.put("pageNum", pn);
			jo.put("pageSize", ps);
		
			String params = jo.toString();
			httpRequest.send(params);

			int code = httpRequest.code();
			String rbody = httpRequest.body();
			VLog.v(tag, String.format("url:%s|param:%s|rsp:%s|rbody:%s", urlStr, params, code, rbody));
			if (code == 200) {
				JSONObject errjo = new JSONObject(rbody);
				String  rsp = errjo.optString("error_info");
				// A missing totalPage resets totalPages to 0, which reopens every page number.
				JSONObject pageJson = new JSONObject(rsp);
				total = pageJson.optLong("total");
				totalPages = pageJson.optInt("totalPage");
				// optString gives the array's JSON text, which is parsed again here.
				JSONArray jsonData = new JSONArray(pageJson.optString("data"));
				for (int i = 0; i < jsonData.length(); i++) {
					// A non-object element throws, ending the loop with the events added so far.
					JSONObject object = (JSONObject) jsonData.get(i);
					VideoEvent event = new VideoEvent();
					// Server fields map onto VideoEvent setters as written, e.g. changeReason to
					// channel, latd to altitude and uuid to the file name.
					event.setChannel(object.optInt("changeReason"));
					event.setLongitude(object.optDouble("longitude"));
					event.setAltitude(object.optDouble("latd"));
					event.setServerTime(object.optLong("serverTime"));
					event.setEventId(object.optLong("id"));
					event.setTime(object.optLong("time"));
					event.setEventType(object.optInt("eventType"));
					event.setFileName(object.optString("uuid"));
					event.setLatitude(object.optDouble("latitude"));
					// Without a detail object, an empty one is used so the event keeps default
					// detail fields and the loop goes on.
					JSONObject o = object.optJSONObject("detail");
					if (o == null) o = new JSONObject();
					event.setVideoUrl(o.optString("videourl"));
					event.setHdUrl(o.optString("hdurl"));
					event.setThumbnailUrl(o.optString("thumbnailurl"));
					event.setStatus(o.optInt("status"));
					event.setReserved(o.optInt("speed"));
					pageInfo.add(event);
				}
			}
		}catch(Exception e){
			VLog.v(tag, e.toString());
		}
		return pageInfo;
	}

}
