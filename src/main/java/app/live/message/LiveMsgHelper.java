/*
 * Encodes outgoing live and playback command parameters as JSON, and decodes device replies and
 * pushed messages into device state and live video service calls. Reply parsers fill the Device's
 * capacity and status objects in place. The playback parser sorts file records and merges them
 * into continuous segments, gives the raw records to the service, and may save the device and
 * start thumbnail work. Push handlers check time ranges, choose the target device, and call
 * notifyListeners only when the device is its own top device.
 */
package app.live.message;

import app.command.CommandResult;
import app.command.JsonRequest;
import app.command.Request2;
import app.core.AppServices;
import app.device.Device;
import app.device.StreamParams;
import app.media.MediaItem;
import app.media.VideoItem;
import app.playback.DevFileInfo;
import app.playback.PlaybackFileInfo;
import app.livevideo.EventListener.PlaybackMode;
import app.security.DeviceModelChecker;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveMsgHelper {
    /**
     * Uses the payload's own toString, so any payload type works; the handler uses it for the
     * clip-region command.
     */
    public String toStringValue(Request2 req) {
        return req.payload.toString();
    }

    /**
     * The payload must be a JSONObject, or the cast throws ClassCastException.
     */
    public String toJsonString(Request2 req) {
        return ((JSONObject) req.payload).toString();
    }

    public String buildRecordStatusJson(Request2 req) {
        JSONObject json = new JSONObject();
        try {
            // A payload equal to the string "0" gives record_status off; anything else, including
            // a payload that is not a string, gives on.
            json.put("record_status", req.payload.equals("0") ? "off" : "on");
        } catch (JSONException e) {
            VLog.e("LiveMsgHandlerHelper", "", e);
        }

        return json.toString();
    }

    public String buildLockJson(Request2 req) {
        VideoItem beans = (VideoItem) req.payload;
        JSONObject json = new JSONObject();
        try {
            // The request asks for the opposite of the item's current state: a locked item
            // produces switch unlock, and an unlocked one produces lock.
            json.put("switch", beans.locked ? "unlock" : "lock");
            json.put("filename", beans.name);
        } catch (JSONException e) {
            VLog.e("LiveMsgHandlerHelper", "", e);
        }

        return json.toString();
    }

    public String buildStreamInfoJson(Request2 req) {
        StreamParams info = (StreamParams) req.payload;
        JSONObject json = new JSONObject();

        try {
            // Sends the stream type and frame rate currently chosen in the StreamParams payload.
            json.put("stream_type", info.curStreamType);
            json.put("frmrate", info.curFrameRate);
        } catch (JSONException e) {
            VLog.e("LiveMsgHandlerHelper", "", e);
        }

        return json.toString();
    }

    public void updateStreamInfo(CommandResult res) {
        if (res instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) res).json;
            Device dev = (Device) res.device;
            // A playmode of playback sets curLiveMode to 2, and any other value, including a
            // missing key, sets 1. Missing numeric keys become 0.
            dev.capacity.curLiveMode = json.optString("playmode").equals("playback")?2:1;
            dev.capacity.curStreamType = json.optInt("stream_type");
            dev.capacity.curFrameRate = json.optInt("frmrate");
        }
    }

    protected StreamParams getLiveStreamInfo(CommandResult res) {
        // Writes into the device's own capacity object and returns it. Results that are not JSON
        // return it unchanged, and missing keys set numbers to 0.
        StreamParams params = ((Device)res.device).capacity;
        if (res instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) res).json;
            params.audioType = json.optString("aud_pt");
            params.bitRate = json.optInt("bs_bitrat");
            params.frameRate = json.optInt("bs_frmrate");
            params.resolutionRatio = json.optString("bs_pixel");
            params.sampleRate = json.optInt("aud_samplerate");
        }

        return params;
    }

    public Object parseLockList(CommandResult res) {
        ArrayList<VideoItem> beans = new ArrayList<VideoItem>();
        JSONObject json = ((JsonRequest) res).json;
        JSONArray array = json.optJSONArray("file");
        // A missing or empty file array yields an empty list rather than null. Every listed file
        // becomes a VideoItem marked locked and tied to the result's device.
        if (array != null && array.length() != 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                String filename = jsonObject.optString("filename");
                VideoItem item = new VideoItem(filename, (Device)res.device);
                item.locked = true;
                beans.add(item);
            }
        }
        return beans;
    }

    public List<PlaybackFileInfo> parsePlaybackFileList(CommandResult res) {
        // Returns null when the result is not JSON or lists no files; the caller then stores
        // nothing.
        if (res instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) res).json;
            Device dev = (Device) res.device;
            List<PlaybackFileInfo> filebeans = new ArrayList<PlaybackFileInfo>();
            List<DevFileInfo> tmpbeans = new ArrayList<DevFileInfo>();
            // The total file count is taken only when num is present and not JSON null.
            if (!json.isNull("num")) {
                //总文件计数
                dev.status.playbackFileNum = json.optInt("num");
            }
            JSONArray array = json.optJSONArray("file");
            if (array != null && array.length() > 0) {
                ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    list.add(obj);
                }

                // Sorts by comparing starttime strings character by character. This matches
                // numeric time order when all start times have the same number of digits.
                Collections.sort(list,new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject obj0, JSONObject obj1) {
                        String nameStart0 = obj0.optString("starttime");
                        String nameStart1 = obj1.optString("starttime");
                        if (nameStart0.compareTo(nameStart1) > 0) {
                            return 1;
                        } else if (nameStart0.compareTo(nameStart1) < 0) {
                            return -1;
                        }
                        return 0;
                    }
                });

                long start = 0;
                long end = 0;
                long tmpEnd = 0;
                String name = null;
                float scale = 1;
                List<Long> listKeyframe = new ArrayList<Long>();
                boolean first = true;
                boolean hasHalfFile = false;

                // For models the checker does not support, the status item list is rebuilt here
                // with one entry per file of positive length, separate from the merged segments.
                if (!DeviceModelChecker.isSupportedModel(dev)) {
                    dev.status.items.clear();
                }

                // files that follow each other with the same scale are merged into one segment
                for (JSONObject jsonObject : list) {
                    name = jsonObject.optString("name");
                    long tmpStart = Long.parseLong(jsonObject.optString("starttime"));
                    tmpEnd = Long.valueOf(jsonObject.optString("endtime"));
                    float tmpScale = PlaybackFileInfo.parseFileScale(name);
                    int ratio = jsonObject.optInt("matchval");

                    DevFileInfo tmpFile = new DevFileInfo();
                    tmpFile.startTime = tmpStart;
                    tmpFile.endTime = tmpEnd;
                    tmpFile.name = name;
                    tmpFile.scale = tmpScale;
                    tmpFile.ratio = ratio;
                    tmpbeans.add(tmpFile);
                    // A file whose matchval equals DevFileInfo.maxCount sets hasHalfFile, which
                    // later leads to the small stream flag.
                    if (tmpFile.ratio == DevFileInfo.maxCount) {
                        hasHalfFile = true;
                    }

                    if (!DeviceModelChecker.isSupportedModel(dev)) {
                        long tmpFilePtime = tmpEnd - tmpStart;
                        if (tmpFilePtime > 0) {
                            PlaybackFileInfo tmpFileInfo = new PlaybackFileInfo(name, tmpStart, tmpEnd, tmpFilePtime, tmpScale, new ArrayList<Long>());
                            dev.status.items.add(tmpFileInfo);
                        }
                    }

                    // The first file only seeds the segment.
                    if (first) {
                        start = tmpStart;
                        end = tmpEnd;
                        scale = tmpScale;
                        first = false;
                        continue;
                    }

                    // A file that starts before the current segment end overlaps it and is skipped
                    // for merging, though it stays in the raw records. A file that starts exactly
                    // at the end with the same scale extends the segment, and its start is kept as
                    // a keyframe. A gap or a scale change closes the segment. Example: 100-200,
                    // 200-300 and 350-400, all scale 1, give 100-300 with keyframe 200, then
                    // 350-400.
                    if (tmpStart >= end) {
                        if (tmpStart != end || tmpScale != scale) {
                            long len = end - start;
                            if (len > 0) {
                                filebeans.add(new PlaybackFileInfo(name, start, end, len, scale, listKeyframe));
                            }
                            listKeyframe = new ArrayList<Long>();
                            end = tmpEnd;
                            start = tmpStart;
                            scale = tmpScale;
                        } else {
                            listKeyframe.add(tmpStart);
                            end = tmpEnd;
                        }
                    }
                }

                // The last segment ends at the end time of the last sorted file, so a single file
                // yields its own range. A segment of zero or negative length is dropped.
                long len = tmpEnd - start;
                if (len > 0) {
                    filebeans.add(new PlaybackFileInfo(name, start, tmpEnd, len, scale, listKeyframe));
                }
                // The service receives every parsed record, unmerged and in sorted order.
                AppServices.getInstance().liveVideoService.setDevVideoFiles(dev,tmpbeans);

                // The flag is set and the device saved only while the device does not already
                // report small stream support.
                if(hasHalfFile&&!dev.isSmallStreamSupported()){
                    dev.capacity.smallStreamFlag = true;
                    AppServices.getInstance().deviceManager.deviceDao.update(dev);
                }

                // Thumbnails are handled only when the capacity reports audio; the download runs
                // on a pool thread after a 100 ms sleep, while the download task starts on the caller's
                // thread.
                if (dev.capacity.hasAudio) {
                    final Device dev2 = dev;
                    final List<PlaybackFileInfo> beans2 = filebeans;
                    VThreadPool.start(new VRunnable("down_playback_thumb") {
                        @Override
                        public void vrun() {
                            TimeUtils.sleep(100);
                            AppServices.getInstance().liveVideoService.getThumbCache(dev2).paused = true;
                            AppServices.getInstance().liveVideoService.getThumbCache(dev2).rebuildThumbs(dev2, beans2);
                        }
                    });
                    AppServices.getInstance().liveVideoService.getThumbCache(dev).startDownloadThumbTask(dev);
                }

                return filebeans;
            }
        }

        return null;
    }

    public void onPlaybackFileSwitch(Device dev, JSONObject json) {
        // A null device is logged and ignored before any JSON is read.
        if (dev == null) {
            VLog.i("LiveMsgHandlerHelper", "mailHandlePlaybakFileSwitch dev=NULL");
            return;
        }

        String fileName = json.optString("name");
        long start = Long.parseLong(json.optString("starttime"));
        long end = Long.valueOf(json.optString("endtime"));
        // Empty or reversed ranges are rejected, so each file passed to listeners has a positive
        // duration.
        if (start >= end) {
            VLog.i("LiveMsgHandlerHelper", "mailHandlePlaybakFileSwitch date error :" + start + " " + end);
            return;
        }

        float scale = PlaybackFileInfo.parseFileScale(fileName);
        PlaybackFileInfo fileInfo = new PlaybackFileInfo(fileName, start, end, end - start, scale);
        fileInfo.name = fileName;
        // Switch events from child devices are parsed but not reported; only the top device
        // notifies listeners.
        if (dev.getTopDev().equals(dev)) {
            AppServices.getInstance().liveVideoService.notifyListeners(1, fileInfo);
        }
    }

    public void onPictureSaved(Device dev, JSONObject json) {
        String imgName = json.optString("imgname");
        // With no image name, nothing is dispatched.
        if (StringUtils.isEmpty(imgName))
            return;
        // The saved picture is addressed by an HTTP URL built from the device IP address and the
        // reported image name, passed on in dataStr.
        imgName = "http://" + dev.ipAddr + "/" + imgName;
        CommandResult res = new CommandResult();
        res.dataStr = imgName;
        res.device = dev;
        AppServices.getInstance().liveVideoService.dispatchMessage(264450, res);
    }

    public void onPlaybackListUpdate(Device dev, JSONObject json) {
        if (dev == null) {
            VLog.i("LiveMsgHandlerHelper", "mailHandlePlaybackListUpdate dev=NULL");
            return;
        }

        Device targetDev = dev;
        // An action other than add or delete leaves the playback list and thumbnails untouched.
        // The raw record is still updated, as a non-deletion.
        boolean delete = json.optString("action").equals("delete");
        boolean add = json.optString("action").equals("add");
        long start = Long.parseLong(json.optString("starttime"));
        long end = Long.valueOf(json.optString("endtime"));
        if (start >= end) {
            VLog.i("LiveMsgHandlerHelper", "mailHandlePlaybackListUpdate date error :" + start + " " + end);
            return;
        }

        String fileName = json.optString("name");
        float scale = PlaybackFileInfo.parseFileScale(fileName);
        int ratio = json.optInt("matchval");

        // 01、correct dev
        if (dev.isRelayDevice() && MediaItem.isRearFile(fileName)) {
            // 接力摄像头文件
            VLog.v("LiveMsgHandlerHelper", "this is rear cam file:" + fileName);
            VLog.v("LiveMsgHandlerHelper", "dev.associationdevList" + dev.children + "dev.associationdevList.isEmpty()" + dev.children.isEmpty());
            // When a relay device reports a rear camera file, the file goes to the first child
            // device if there are any children; otherwise it stays with the reporting device.
            List<Device> tmpList=dev.children;
            if (tmpList != null && !tmpList.isEmpty()) {
                VLog.v("LiveMsgHandlerHelper", "reset target dev");
                targetDev = dev.children.get(0);
            }
        }
        VLog.v("LiveMsgHandlerHelper", "targetDev isPostCam" + targetDev.isUnknownDevice());

        // 02、update dev info
        if(ratio==DevFileInfo.maxCount&&!targetDev.isSmallStreamSupported()){
            // Same small stream rule as in the full list parse, applied to the target device.
            targetDev.capacity.smallStreamFlag = true;
            AppServices.getInstance().deviceManager.deviceDao.update(targetDev);
        }

        // 03、update file
        long ptime = end - start;

        PlaybackFileInfo fileInfo = new PlaybackFileInfo(fileName, start, end, ptime, scale);
        // A deleted file is still passed to addPlaybackFile, flagged deleted, and its thumbnails
        // in that record are removed. An added file starts a thumbnail download instead.
        if (delete) {
            fileInfo.deleted = true;
            AppServices.getInstance().liveVideoService.addPlaybackFile(targetDev,fileInfo);
            AppServices.getInstance().liveVideoService.getThumbCache(targetDev).removeThumbsInRecord(fileInfo, false);
        } else if (add) {
            fileInfo.deleted = false;
            AppServices.getInstance().liveVideoService.addPlaybackFile(targetDev,fileInfo);
            AppServices.getInstance().liveVideoService.getThumbCache(targetDev).startDownloadThumbTask(targetDev);
        }

        DevFileInfo tmpFile = new DevFileInfo();
        tmpFile.startTime = start;
        tmpFile.endTime = end;
        tmpFile.name = json.optString("name");
        tmpFile.scale = scale;
        tmpFile.ratio = ratio;
        // The raw record goes to the target device, while the listener update below reads the
        // reporting device's playback list.
        AppServices.getInstance().liveVideoService.updateDevFile(targetDev,tmpFile, delete);

        if (dev.equals(dev.getTopDev())) {
            AppServices.getInstance().liveVideoService.notifyListeners(0, AppServices.getInstance().liveVideoService.getPlaybackList(dev));
        }
    }

    public void onPlaybackSwitch(Device dev, JSONObject json) {
        String value = json.optString("switch");
        String playTime = json.optString("playtime");
        // Only the top device changes the service mode; switch messages from other devices are
        // ignored.
        if (dev.getTopDev().equals(dev)) {
            AppServices.getInstance().liveVideoService.setMode(PlaybackMode.parseFor(value, playTime, dev));
        }
    }

    public void onPlaybackTimeUpdate(Device dev, JSONObject json) {
        if (dev.getTopDev().equals(dev)) {
            // Passes the reported playtime string to listeners, for the top device only.
            AppServices.getInstance().liveVideoService.notifyListeners(3,json.optString("playtime"));
        }
    }

}
