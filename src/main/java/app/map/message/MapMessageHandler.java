/*
 * Routes map and GPS traffic for a device to one MapMessageHelper. getRequestUrl returns the
 * command's apiName unchanged, and getRequestUrlWithParams builds a JSON body for two
 * set-commands. parseResponse handles messages the device pushes, keyed by MailMsgType, and
 * handleResult handles replies to query commands. Every case hands its input straight to the
 * helper.
 */
package app.map.message;

import app.device.Device;
import app.mail.MailMsgType;
import remote.CameraCommand;
import remote.CommandHandler;

import app.command.CommandResult;
import app.command.Request2;

import org.json.JSONObject;

public class MapMessageHandler implements CommandHandler {
    /**
     * Created with the handler. The helper's constructor reads the track service from AppServices,
     * so AppServices must be set up before this handler is built.
     */
    private MapMessageHelper helper = new MapMessageHelper();
    @Override
    public String getRequestUrl(CameraCommand cmd) {
        return cmd.apiName;
    }

    @Override
    public String getRequestUrlWithParams(CameraCommand cmd, Request2 request) {
        // Commands other than the two below get an empty string, not null.
        String url = "";
        switch(cmd) {
            case GPS_SET_PACKBACK_FILE:
                url = helper.buildTrackRangeJson(request);
                break;
            case GPS_SET_TrackDivideTime:
                url = helper.buildDivideTimeJson(request);
                break;
        }

        return url;
    }

    @Override
    public void parseResponse(Device device, Object cmd, JSONObject json) {
        // cmd must be a MailMsgType, or the cast throws ClassCastException. Types not listed fall
        // to default and are ignored.
        MailMsgType type = (MailMsgType)cmd;
        switch (type) {
            case MSG_GpsState:
                helper.handleGpsState(json);
                break;
            case MSG_GpsData:
                helper.handleGpsData(json);
                break;
            case MSG_GsensorData:
                helper.handleGsensorData(json);
                break;
            case MSG_SportPointData:
                helper.handleSportPointData(device, json);
                break;
            case MSG_GpsDataReady:
                helper.handleGpsDataReady(json);
                break;
            case MSG_AddGpxFile:
                helper.addGpxFile(device, json);
                break;
            case MSG_AddGitFile:
                helper.addGitFile(device, json);
                break;
            case MSG_AddGsxFile:
                helper.addGsxFile(device, json);
                break;
            case MSG_AddGstFile:
                helper.addGstFile(device, json);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleResult(CameraCommand cmd, CommandResult result) {
        // Only these four query commands are handled; results for any other command are dropped.
        switch(cmd) {
            case GPS_STATE_QUERY:
                helper.onGpsStateQuery(result);
                break;
            case GPS_FILE_TAR_QUERY:
                helper.queryGitGpxFiles(result);
                break;
            case TRACK_FILES_QUERY:
                helper.queryTrackFiles(result);
                break;
            case GSENSOR_FILE_TAR_QUERY:
                helper.queryGstGsxFiles(result);
                break;
            default:
                break;
        }
    }
}
