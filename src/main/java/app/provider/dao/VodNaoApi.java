/*
 * Wraps server REST endpoints as blocking calls that each return an ApiResult: the response body
 * with code 0 on HTTP 200, or null with -1 on any other status or a caught exception. Every
 * request method follows the same steps: build a GET or POST from an ApiUrls entry, mark it JSON,
 * attach credentials, send a JSON body for POSTs, then read and log the status code and body. Most
 * methods take credentials from the inherited getCookie(); getCloudInfo uses AuthHeaders instead
 * and getPublicInfo sends none. downloadFile differs: it hands off to HttpDownloader and returns
 * nothing.
 */
package app.provider.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.bz.vod.model.CloudDevice;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.account.BaseAccountService;
import app.config2.AuthHeaders;
import app.download.http.HttpDownloader;
import app.serverapi.ApiResult;
import app.serverapi.ApiUrls;
import com.github.kevinsawicki.http.HttpRequest;
import listeners.DownloadListener;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodNaoApi extends BaseAccountService{
	/**
	 * Shared mapper from JsonUtils; only bindDevices uses it, to turn each CloudDevice into JSON.
	 */
	private ObjectMapper mapper = JsonUtils.getObjectMapper();

	/**
	 * userId is formatted into the URL, and a 200 returns the raw body text without parsing it.
	 */
	public ApiResult<String> fetchUserInfo(long userId) {
		String url = ApiUrls.userInfoUrl;
		// The argument is substituted into the URL format as given, with no encoding. The request
		// and its headers are built outside the try, so anything thrown there reaches the caller
		// rather than becoming (null, -1).
		HttpRequest req = HttpRequest.get(String.format(url, userId));
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			// With this library, reading code() is what actually performs the request, so network
			// errors surface here and are caught below; body() then reads the reply.
			int mStatusCode = req.code();
			String rbody = req.body();
			// The log repeats the formatted URL and appends the status code directly after the
			// body text.
			VLog.v("VodNao", String.format("url:%s|rsp:%s", String.format(url, userId), rbody + mStatusCode));
			// A non-200 body is logged but not returned, so callers only see -1.
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> bindDevices(long userId, List<CloudDevice> devList) {
		String url = ApiUrls.bindDevicesUrl;
		HttpRequest req = HttpRequest.post(url);
		req.contentType("application/json");
		// The cookie value is read once, when the header is set, before anything is sent.
		req.header("Cookie", getCookie());
		try {
			JSONObject paramObject = new JSONObject();
			paramObject.put("userId", userId);
			JSONArray devAry = new JSONArray();
			for (int j = 0; j < devList.size(); j++) {
				CloudDevice dev = devList.get(j);
				// Devices flagged by isInvalidData are left out; an empty or fully invalid list
				// still posts an empty devList array.
				if (!dev.isInvalidData()) {
					// Serialized with Jackson and reparsed into org.json, so the field names
					// follow the mapper's rules for CloudDevice.
					devAry.put(new JSONObject(mapper.writeValueAsString(devList.get(j))));
				}
			}
			paramObject.put("devList", devAry);
			// send writes the POST body; the reply is only fetched when code() is read next.
			req.send(paramObject.toString());
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|param:%s|rsp:%s", url, paramObject.toString(), "  rbody:" + rbody + "  rcode:" + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> queryDevice(String mac) {
		// Posts {"uuid": mac} and returns the server's reply for that one device.
		String url = ApiUrls.deviceByUuidUrl;
		HttpRequest req = HttpRequest.post(url);
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			JSONObject paramObject = new JSONObject();
			paramObject.put("uuid", mac);
			req.send(paramObject.toString());
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|param:%s|rsp:%s", url, paramObject.toString(), "  rbody:" + rbody + "  rcode:" + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> reportDeviceAction(String mac, String deviceName, int type, String info) {
		String url = ApiUrls.reportActionUrl;
		HttpRequest req = HttpRequest.post(url);
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			JSONObject paramObject = new JSONObject();
			// The keys follow the code as written: mac is sent as iccid and deviceName as uuid,
			// giving {"iccid":mac,"uuid":deviceName,"actionType":type,"content":info}.
			paramObject.put("iccid", mac);
			paramObject.put("uuid", deviceName);
			paramObject.put("actionType", type);
			paramObject.put("content", info);
			req.send(paramObject.toString());
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|parm:%s|rsp:%s", url, paramObject.toString(), rbody + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
		}
		// Reached only after an exception; it returns the same failure value as the other methods.
		return new ApiResult<String>(null, -1);
	}

	public ApiResult<String> queryDeviceList(String[] macs) {
		String url = ApiUrls.queryDeviceListUrl;
		HttpRequest req = HttpRequest.post(url);
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			JSONObject mainObject = new JSONObject();
			JSONArray array = new JSONArray();
			// Each entry is wrapped in its own object: macs {"a","b"} gives
			// {"uuids":[{"uuid":"a"},{"uuid":"b"}]}. An empty array sends an empty list, and a
			// null array fails inside the try and returns -1.
			for (int i = 0; i < macs.length; i++) {
				JSONObject subObject = new JSONObject();
				subObject.put("uuid", macs[i]);
				array.put(subObject);
			}
			mainObject.put("uuids", array);
			req.send(mainObject.toString());
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|param:%s|rsp:%s", url, mainObject.toString(), "  rbody:" + rbody + "  rcode:" + mStatusCode));
			// A 200 carrying an error payload still counts as success here; interpreting the body
			// is left to the caller.
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public void downloadFile(final String url, final String path, final DownloadListener downloadListener) {
		HttpDownloader httpDownloader = new HttpDownloader();
		// path is used as the target file exactly as given; no directory is created here.
		File saveFile = new File(path);
		try {
			httpDownloader.download(url, saveFile, downloadListener, false);
		} catch (Exception e) {
			// Exceptions from HttpDownloader.download are logged and swallowed, and this method
			// returns nothing.
			VLog.e("VodNao", e);
		}
	}

	public ApiResult<String> getCloudInfo(String mac) {
		String url = ApiUrls.cloudInfoUrl;
		HttpRequest req = HttpRequest.get(String.format(url, mac));
		req.contentType("application/json");
		// Credentials here come from AuthHeaders rather than the session cookie.
		AuthHeaders.addAuthHeaders(req, false);
		try {
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|rsp:%s", String.format(url, mac), rbody + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> queryDeviceStatus(String[] macs) {
		String url = ApiUrls.queryDeviceStatusUrl;
		HttpRequest req = HttpRequest.post(url);
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			JSONObject mainObject = new JSONObject();
			JSONArray array = new JSONArray();
			// Same body shape as queryDeviceList, only posted to the status URL.
			for (int i = 0; i < macs.length; i++) {
				JSONObject subObject = new JSONObject();
				subObject.put("uuid", macs[i]);
				array.put(subObject);
			}
			mainObject.put("uuids", array);
			req.send(mainObject.toString());
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|param:%s|rsp:%s", url, mainObject.toString(), "  rbody:" + rbody + "  rcode:" + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> getVodLink(String iccid) {
		String url = ApiUrls.vodLinkUrl;
		HttpRequest req = HttpRequest.get(String.format(url, iccid));
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|rsp:%s", String.format(url, iccid), rbody + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> getShareUsers(String mac) {
		String url = ApiUrls.shareUsersUrl;
		HttpRequest req = HttpRequest.get(String.format(url, mac));
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|rsp:%s", String.format(url, mac), rbody + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> unbindDevices(String[] mac) {
		String url = ApiUrls.unbindDevicesUrl;
		HttpRequest req = HttpRequest.post(url);
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			JSONArray unBindAry = new JSONArray();
			// Unlike queryDeviceList, the values are plain strings under cids: {"a","b"} gives
			// {"cids":["a","b"]}.
			for (int i = 0; i < mac.length; i++) {
				unBindAry.put(mac[i]);
			}
			JSONObject paramObject = new JSONObject();
			paramObject.put("cids", unBindAry);
			req.send(paramObject.toString());
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|unBindAry.toString():%s|rsp:%s", url, paramObject.toString(), rbody + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> unbindDevice(String mac) {
		String url = ApiUrls.unbindDeviceUrl;
		HttpRequest req = HttpRequest.post(url);
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			JSONObject paramObject = new JSONObject();
			// Single-device form: posts {"uuid": mac} to a different URL from unbindDevices.
			paramObject.put("uuid", mac);
			req.send(paramObject.toString());
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|parm:%s|rsp:%s", url, paramObject.toString(), rbody + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> getCameraState(String mac) {
		String url = ApiUrls.cameraStateUrl;
		HttpRequest req = HttpRequest.get(String.format(url, mac));
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|rsp:%s", String.format(url, mac), rbody + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> getPublicInfo(String mac) {
		String url = ApiUrls.publicInfoUrl;
		HttpRequest req = HttpRequest.get(String.format(url, mac));
		req.contentType("application/json");
		// No Cookie or auth header is added, so this call goes out without credentials.
		try {
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|rsp:%s", String.format(url, mac), rbody + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}

	public ApiResult<String> getDeviceStatus(String mac) {
		String url = ApiUrls.deviceStatusUrl;
		HttpRequest req = HttpRequest.get(String.format(url, mac));
		req.contentType("application/json");
		req.header("Cookie", getCookie());
		try {
			int mStatusCode = req.code();
			String rbody = req.body();
			VLog.v("VodNao", String.format("url:%s|rsp:%s", String.format(url, mac), rbody + mStatusCode));
			return mStatusCode == 200 ? new ApiResult<String>(rbody, 0) : new ApiResult<String>(null, -1);
		} catch (Exception e) {
			VLog.e("VodNao", e);
			return new ApiResult<String>(null, -1);
		}
	}
}
