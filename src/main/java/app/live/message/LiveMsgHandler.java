/*
 * Routes live-video and playback traffic for a camera through one LiveMsgHelper.
 * getRequestUrlWithParams turns an outgoing request's payload into a parameter string.
 * parseResponse hands pushed mail messages to helper callbacks. handleResult processes command
 * replies, storing playback lists, stream capacity and lock lists. The helper has no fields, so
 * these three paths share no state and can run in any order.
 */
package app.live.message;

import app.command.CommandResult;
import app.command.Request2;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.mail.MailMsgType;
import app.playback.PlaybackFileInfo;

import com.bririrex.app.sdk.utils.VLog;

import java.util.List;

import org.json.JSONObject;

import remote.CameraCommand;
import remote.CommandHandler;

public class LiveMsgHandler implements CommandHandler{
    LiveMsgHelper helper = new LiveMsgHelper();

    @Override
    public String getRequestUrl(CameraCommand camcmd) {
        return camcmd.apiName;
    }

    @Override
    public String getRequestUrlWithParams(CameraCommand camcmd, Request2 req) {
        // Commands not listed in the switch send an empty parameter string.
        String paramStr = "";
        switch (camcmd) {
            case PLAYBACK_LIVE_SWITCH:
                paramStr = helper.toJsonString(req);
                break;
            case SET_VIDEO_LOCK:
                paramStr = helper.buildLockJson(req);
                break;
            case VIDEO_RECORD_SETCLIPREGION:
                paramStr = helper.toStringValue(req);
                break;
            case VIDEO_RECORD_OPT:
                paramStr = helper.buildRecordStatusJson(req);
                break;
            case LIVE_VIDEO_CAP_SET:
                paramStr = helper.buildStreamInfoJson(req);
                break;
            default:
                break;
        }

        return paramStr;
    }

    @Override
    public void parseResponse(Device dev, Object msg, JSONObject data) {
        // The message object must be a MailMsgType, or the cast throws ClassCastException; types
        // not listed are ignored.
        MailMsgType type = (MailMsgType) msg;
        switch (type) {
            case MSG_PlaybackLiveSwitch:
                helper.onPlaybackSwitch(dev,data);
                break;
            case MSG_PlaybackFileSwitched:
                helper.onPlaybackFileSwitch(dev,data);
                break;
            case MSG_PlaybackListUpdate:
                helper.onPlaybackListUpdate(dev,data);
                break;
            case MSG_CameraCaptureDone:
                helper.onPictureSaved(dev,data);
                break;
            case MSG_PbResolutionChanged:
                helper.onPlaybackTimeUpdate(dev,data);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleResult(CameraCommand camcmd, CommandResult res) {
        // A nonzero fault number only logs a warning, and none of the reply handling below runs.
        if (res.faultNo != 0) {
            VLog.w("LiveMsgHandler","faultNo:"+res.faultNo);
            return;
        }
        Device deviceInfo = (Device) res.device;
        switch (camcmd) {
            case PLAYBACK_FILE_LIST_QUERY:
            case PLAYBACK_FILE_LIST_QUERY_POST_CAM:
                List<PlaybackFileInfo> beans = helper.parsePlaybackFileList(res);
                // A null list means the reply was not JSON or had no files, so the stored list
                // stays as it was. The list is stored for any device, but listeners hear about it
                // only when the device is its own top device.
                if(beans != null) {
                    AppServices.getInstance().liveVideoService.putPlaybackList(deviceInfo,beans);
                    if (deviceInfo.getTopDev().equals(deviceInfo)) {
                        AppServices.getInstance().liveVideoService.notifyListeners(0,beans);
                    }
                }
                break;
            case LIVE_MODE_QUERY:
                helper.updateStreamInfo(res);
                break;
            case QUERY_VIDEO_LOCK_LIST:
                // The parsed lock list is passed back to the command's caller through cusObj
                // rather than stored on the device.
                res.cusObj = helper.parseLockList(res);
                break;
            case LIVE_VIDEO_CAP_REQ:
                // The helper fills in the device's existing capacity object and returns that same
                // object, so this assignment keeps one instance.
                deviceInfo.capacity = helper.getLiveStreamInfo(res);
                break;
            case VIDEO_RECORD_GETCLIPREGION:
                AppServices.getInstance().liveVideoService.dispatchMessage(MsgIds.DEVICE_VIDEO_REGION_GET_STATUS, res);
                break;
            default:
                break;
        }
    }
}
