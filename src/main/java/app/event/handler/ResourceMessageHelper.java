/*
 * Turns event data from a camera into media items and hands them to the download manager of a
 * MediaScanManager. Event reports and query results name up to three files per event, under
 * imgname, svideoname and bvideoname. Each file becomes an ImageItem or VideoItem, and a video is
 * kept only when its end time is after its start time. The image is pointed at a video's file URI.
 * An empty query result instead clears the device's stored album, and a delete-event message
 * pauses the named downloads and broadcasts them.
 */
package app.event.handler;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.config2.DeviceSupport;
import app.device.Device;
import app.download2.MediaScanManager;
import app.media.DeviceRecord;
import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;
import app.command.CommandResult;
import app.command.JsonRequest;
import app.command.Request2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceMessageHelper {
	private MediaScanManager context;

	public ResourceMessageHelper(ResourceMessageHandler proxy, MediaScanManager context) {
		this.context = context;
	}
	
	/**
	 * req.payload must be a List<MediaItem>. For items "a" and "b" the result is {"file":["a","b"]}.
	 * On a JSON error it logs and returns what was built so far.
	 */
	public String buildDeleteJson(Request2 req){
		JSONObject reqJson = new JSONObject();
		try {
			@SuppressWarnings("unchecked")
			List<MediaItem> files = (List<MediaItem>) req.payload;
			JSONArray fileArray = new JSONArray();
			reqJson.put("file", fileArray);
			for (MediaItem item : files) {
				fileArray.put(item.name);
			}
		} catch (JSONException e) {
			VLog.e("ResMsgHandlerHelper", "", e);
		}
		return reqJson.toString();
	}

	public void handleEventAdd(Device device, JSONObject object) {
		// When isRelayDevice is true and children is non-empty, each validly named file switches
		// device to the first child. That switch holds for the later files and for the final
		// addTasks call. ownerDevice keeps the reporting device for the thumb-mode checks.
		List<MediaItem> registers = new ArrayList<MediaItem>();
		// thumb mode is decided by the reporting device, not by the sub device
		Device ownerDevice = device;
		boolean isRelay = device.isRelayDevice();
		Device subDevice = null;
		if(isRelay){
			List<Device> subDevices = device.children;
			if(subDevices == null || subDevices.isEmpty()){
				isRelay = false;
			}else{
				subDevice = subDevices.get(0);
			}
		}
		String bname = object.optString("bvideoname");
		String sname = object.optString("imgname");
		ImageItem imageItem = null;
		if (MediaItem.isValidName(sname) && isRelay && subDevice != null) {
			device = subDevice;
		}
		// The image is registered only when bvideoname is empty, so in this method imageItem is
		// null whenever the bvideoname block runs.
		if (StringUtils.isEmpty(bname) && !StringUtils.isEmpty(sname)) {
			// 事件的长视频不存在;
			imageItem = new ImageItem(sname, device);
			if (DeviceSupport.isThumbModeDevice(ownerDevice)) {
				imageItem.thumbMode = true;
			}
			imageItem.fileSize = object.optLong("imgsize");
			registers.add(imageItem);
		}
		sname = object.optString("svideoname");
		if (MediaItem.isValidName(sname) && isRelay && subDevice != null) {
			device = subDevice;
		}
		if (!StringUtils.isEmpty(sname)) {
			VideoItem subVideoItem = new VideoItem(sname, device);
			if (DeviceSupport.isThumbModeDevice(ownerDevice)) {
				subVideoItem.thumbMode = true;
			}
			subVideoItem.startTime = object.optLong("sstarttime");
			subVideoItem.endTime = object.optLong("sendtime");
			// The times are subtracted and scaled by 1000: sstarttime 100 and sendtime 130 give 30
			// and a duration of 30000. A zero or negative span leaves duration unset and keeps the
			// video out of registers, though its URI is still attached to the image.
			long duration = subVideoItem.endTime - subVideoItem.startTime;
			if (duration > 0) {
				subVideoItem.duration = duration * 1000;
			}
			subVideoItem.fileSize = object.optLong("svideosize");
			// codeRate is set to 2 for the svideoname file and 0 for the bvideoname file, the same
			// values handleQueryResult uses.
			subVideoItem.codeRate = 2;
			if (duration > 0) {
				registers.add(subVideoItem);
			}
			if (imageItem != null) {
				imageItem.attachVideoUrl = VideoItem.toFileUri(subVideoItem.path);
			}
		}
		if (MediaItem.isValidName(bname) && isRelay && subDevice != null) {
			device = subDevice;
		}
		if (!StringUtils.isEmpty(bname)) {
			VideoItem videoItem = new VideoItem(bname, device);
			videoItem.startTime = object.optLong("bstarttime");
			videoItem.endTime = object.optLong("bendtime");
			long duration = videoItem.endTime - videoItem.startTime;
			if (duration > 0) {
				videoItem.duration = duration * 1000;
			}
			videoItem.fileSize = object.optLong("bvideosize");
			videoItem.codeRate = 0;
			if (duration > 0) {
				registers.add(videoItem);
			}
			if (imageItem != null) {
				imageItem.attachVideoUrl = VideoItem.toFileUri(videoItem.path);
			}
		}
		context.downloadManager.addTasks(device, registers, true, true);
	}

	/**
	 * Only JsonRequest results carry JSON; anything else is ignored.
	 */
	public void handleQueryResult(CommandResult result) {
		if(!(result instanceof JsonRequest)){
			return;
		}
		JSONArray eventsArray =  ((JsonRequest)result).json.optJSONArray("event");
		// A missing or empty event array is taken to mean the device holds no events.
		if (eventsArray != null && eventsArray.length() > 0) {
			List<MediaItem> registers = new ArrayList<MediaItem>();
			for (int i = 0; i < eventsArray.length(); i++) {
				// Entries that are not objects are skipped. Unlike handleEventAdd, here the image
				// is registered whenever imgname is set, every item belongs to result.device, and
				// no thumb mode is applied.
				JSONObject object = eventsArray.optJSONObject(i);
				if (object == null) {
					continue;
				}
				String sname = object.optString("imgname");
				ImageItem imageItem = null;
				if (!StringUtils.isEmpty(sname)) {
					imageItem = new ImageItem(sname, (Device)result.device);
					imageItem.fileSize = object.optLong("imgsize");
					registers.add(imageItem);
				}
				sname = object.optString("svideoname");
				if (!StringUtils.isEmpty(sname)) {
					VideoItem subVideoItem = new VideoItem(sname, (Device)result.device);
					subVideoItem.startTime = object.optLong("sstarttime");
					subVideoItem.endTime = object.optLong("sendtime");
					long duration = subVideoItem.endTime - subVideoItem.startTime;
					if (duration > 0) {
						subVideoItem.duration = duration * 1000;
					}
					subVideoItem.fileSize = object.optLong("svideosize");
					subVideoItem.codeRate = 2;
					if (duration > 0) {
						registers.add(subVideoItem);
					}
					if (imageItem != null) {
						imageItem.attachVideoUrl = VideoItem.toFileUri(subVideoItem.path);
					}
				}
				sname = object.optString("bvideoname");
				if (!StringUtils.isEmpty(sname)) {
					VideoItem videoItem = new VideoItem(sname, (Device)result.device);
					videoItem.startTime = object.optLong("bstarttime");
					videoItem.endTime = object.optLong("bendtime");
					long duration = videoItem.endTime - videoItem.startTime;
					if (duration > 0) {
						videoItem.duration = duration * 1000;
					}
					videoItem.fileSize = object.optLong("bvideosize");
					videoItem.codeRate = 0;
					if (duration > 0) {
						registers.add(videoItem);
					}
					// This runs after the svideoname block, so when both videos exist the image
					// points at the bvideoname file.
					if (imageItem != null) {
						imageItem.attachVideoUrl = VideoItem.toFileUri(videoItem.path);
					}
				}
			}
			context.downloadManager.addTasks((Device)result.device, registers, true, false);
		} else {
			// The images and videos of the device's album record are cleared before
			// imageTask.refresh runs. After that the remote file count is zeroed and message
			// 197892 is sent with the device.
			int recordId = DeviceRecord.getAlbumsId((Device)result.device);
			context.imageDao.clearImages(recordId);
			context.videoDao.clearVideos(recordId);
			
			context.imageTask.refresh();
			
			((Device)result.device).remoteFileNum = 0;
			context.dispatchMessage(197892, result.device);
		}
	}

	public void handleOverdueEvents(Device device, JSONObject object) {
		JSONArray files;
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		try {
			boolean isRelay = device.isRelayDevice();
			Device subDevice = null;
			if(isRelay){
				List<Device> subDevices = device.children;
				if(subDevices == null || subDevices.isEmpty()){
					isRelay = false;
				}else{
					subDevice = subDevices.get(0);
				}
			}
			// getJSONArray and getString throw when "file" is missing or holds a non-string. The
			// exception is logged, pauseTasks is skipped, and the message below still goes out
			// with the items built so far.
			files = object.getJSONArray("file");
			for (int i = 0; i < files.length(); i++) {
				String file = files.getString(i);
				Device relativeDevice = null;
				// The device is chosen per file here, so one child-bound name does not affect the
				// next.
				if (MediaItem.isValidName(file) && isRelay && subDevice != null) {
					relativeDevice = subDevice;
				}else{
					relativeDevice = device;
				}
				// The extension test ignores case: "a.jpg" gives an ImageItem, while "a.mp4" or
				// any other name gives a VideoItem.
				MediaItem item = file.toUpperCase().endsWith(".JPG") ? new ImageItem(file, relativeDevice) : new VideoItem(file, relativeDevice);
				items.add(item);
			}
			context.downloadManager.pauseTasks(items);
		} catch (JSONException e) {
			e.printStackTrace();
			VLog.v("ResMsgHandlerHelper", "mailHandleEventOverdue exception: " + object.toString(), e);
		}
		// Sent whether or not parsing succeeded.
		context.dispatchMessage(197893, items);
	}

}
