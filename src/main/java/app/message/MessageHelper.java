/*
 * Turns JSON command results from a device into device state and download jobs. prepareDevice
 * copies the session id from the JSON into the device's session. handleRemoteResList reads the
 * "event" array and builds image and video items for each entry. It hands them all to the download
 * controller in one call, or sets the device's pending-download count to zero when the list is
 * missing or empty.
 */
package app.message;

import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.command.CommandResult;
import app.command.JsonRequest;
import app.device.Device;
import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageHelper {

    /**
     * Results that are not JSON leave the session unchanged. A missing key sets the empty string
     * that optString returns. result.device must be a Device or the cast throws.
     */
    protected Device prepareDevice(CommandResult result) {
        Device device = (Device) result.device;
        if (result instanceof JsonRequest) {
            JsonRequest jsonResult = (JsonRequest) result;
            device.session.sessionId = jsonResult.json.optString("acSessionId");
        }
        return device;
    }

    /**
     * 处理拉取所有事件文件列表信息消息
     *
     * @param result
     */
    public void handleRemoteResList(CommandResult result) {
        if (!(result instanceof JsonRequest)) {
            VLog.v("BgMsgHandlerHelper", "query remote res list is error. " + result);
            return;
        }
        // 事件文件图片
        JSONArray eventListArray = ((JsonRequest) result).json.optJSONArray("event");
        // A missing or empty array only resets the device's pending-download count, keyed by its
        // bssid, and queues nothing.
        if (eventListArray == null || eventListArray.length() == 0) {
            VLog.v("BgMsgHandlerHelper", "remote res list is empty.");
            BgProcessService.getInstance().deviceDao.updateNeedDownNum(((Device) result.device).bssid, 0);
            return;
        }
        List<MediaItem> eventList = new ArrayList<MediaItem>();
        JSONObject imgObj;
        for (int i = 0; i < eventListArray.length(); i++) {
            imgObj = eventListArray.optJSONObject(i);
            // Elements that are not JSON objects are skipped.
            if (imgObj == null) continue;

            // Stays null when imgname is empty, so no image is queued and the video links below
            // are skipped.
            ImageItem eventItem = null;
            String imgUrl = imgObj.optString("imgname");
            if (!StringUtils.isEmpty(imgUrl)) {
                eventItem = new ImageItem(imgUrl, (Device) result.device);
                eventItem.fileSize = imgObj.optLong("imgsize");
                eventList.add(eventItem);
            }
            long duration;
            String videoUrl = imgObj.optString("svideoname");
            if (!StringUtils.isEmpty(videoUrl)) {
                VideoItem svideoItem = new VideoItem(videoUrl, (Device) result.device);
                svideoItem.startTime = imgObj.optLong("sstarttime");
                svideoItem.endTime = imgObj.optLong("sendtime");
                // Start and end come from the JSON; for example, 100 and 130 give 30, stored as
                // 30000.
                duration = svideoItem.endTime - svideoItem.startTime;
                if (duration > 0) {
                    svideoItem.duration = duration * 1000;//毫秒
                }
                svideoItem.fileSize = imgObj.optLong("svideosize");
                svideoItem.codeRate = 2;
                // A video whose end is not after its start is not queued, but its path is still
                // linked to the image below.
                if (duration > 0) {
                    eventList.add(svideoItem);
                }
                if (eventItem != null) {
                    eventItem.attachVideoUrl = svideoItem.path;
                }
            }

            String bVideoUrl = imgObj.optString("bvideoname");
            if (!StringUtils.isEmpty(bVideoUrl)) {
                VideoItem bvideoItem = new VideoItem(bVideoUrl, (Device) result.device);
                bvideoItem.startTime = imgObj.optLong("bstarttime");
                bvideoItem.endTime = imgObj.optLong("bendtime");
                duration = bvideoItem.endTime - bvideoItem.startTime;
                if (duration > 0) {
                    bvideoItem.duration = duration * 1000;//毫秒
                }
                bvideoItem.fileSize = imgObj.optLong("bvideosize");
                bvideoItem.codeRate = 0;
                if (duration > 0) {
                    eventList.add(bvideoItem);
                }
                // When both videos exist, this overwrites the link set above, so the image ends up
                // linked to the second video.
                if (eventItem != null) {
                    eventItem.attachVideoUrl = bvideoItem.path;
                }
            }
        }
        // Everything from the whole array is queued in a single call.
        BgProcessService.getInstance().downloadController.addDownloads(eventList, true, false);

    }

}
