/*
 * Routes camera traffic through one DeviceMsgHandlerHelper. getRequestUrl gives a command's API
 * name, and getRequestUrlWithParams picks the helper builder that turns the request into that
 * command's parameter string. parseResponse sends pushed device messages to helper handlers by
 * message type. handleResult first drops results with a nonzero faultNo, then sends the rest to
 * helper handlers chosen by command ordinal.
 */
package app.device.handler;

import com.bririrex.app.sdk.utils.VLog;

import app.command.CommandResult;
import app.command.Request2;

import app.apn.WifiHandler;
import app.device.Device;
import app.mail.MailMsgType;
import remote.CameraCommand;
import remote.CommandHandler;

import org.json.JSONObject;

public class DeviceMsgHandler implements CommandHandler {

    /**
     * One helper per handler, created with it; every builder and handler call goes through it, so
     * any state it keeps is shared by all calls on this handler.
     */
    private DeviceMsgHandlerHelper builder = new DeviceMsgHandlerHelper();

    @Override
    public String getRequestUrl(CameraCommand command) {
        // The URL is the command's apiName as is; parameters come separately from
        // getRequestUrlWithParams.
        return command.apiName;
    }

    @Override
    public String getRequestUrlWithParams(CameraCommand command, Request2 request) {
        // Each case returns the parameter string for its command; commands not listed get an empty
        // string.
        switch (command) {
            case DEV_LOGIN_AUTH:
                return builder.buildUserParams(request);
            case DEV_LOGIN_MODIFY_AUTH_USER:
            case DEV_LOGIN_MODIFY_AUTH_PWD:
                // Both modify commands send the payload as an already built string; a payload of
                // any other type makes the cast throw ClassCastException.
                return (String) request.payload;
            case DEV_ROUTER_AUTH_SET:
                // The payload for this command must be a WifiHandler.WifiItem, or the cast throws.
                return builder.buildCredentialParams((WifiHandler.WifiItem) request.payload);
            case DEV_SET_DATE:
                // The date command ignores the request and uses only the helper's base parameters.
                return builder.buildBaseParams();
            case DEV_GENERAL_SAVE_PARAM:
                return builder.buildParamsMap(request);
            case DEV_GENERAL_QUERY_PARAM:
                return builder.buildPackedKeys(request);
            case DEV_SPERAKER_TURN:
                return builder.buildSpeakerParams(request);
            case DEV_SEND_MD5_CODE:
                return builder.buildFileParams(request);
            case DEV_SEND_MD5_CODE_FOR_DEPART:
                return builder.buildSecondaryFileParams(request);
            case DEV_SEND_PHONE_IMEI:
                return builder.buildDefaultUserParams(request);
            case DEV_SEND_LOGON_INFO:
                return builder.buildDeviceInfoParams(request);
            case DEV_QUERY_RUN_TIME:
                return builder.buildRunTimeParams(request);
            case DEV_GetLogonInfo:
                return builder.buildNumParams(request);
            case DEV_SUPER_DOWNLOAD:
                return builder.buildSwitchParams(request);
            case DEV_S3_BUCKET_AUTH_SET:
                return builder.buildCloudSyncParams(request);
            case DEV_SET_UUID:
                return builder.buildShareParams(request);
            case DEV_OPR_CALLREQUEST_ACTION:
                return builder.getStringPayload(request);
            case DEV_SET_SIM_STATE:
                return builder.buildSimStateParams(request);
            case DEV_PAUSE_SIMCARD_STATE:
                return builder.buildSimDeactivateParams(request);
            case DEV_GET_SIM_STATE:
                return builder.buildFromParams(request);
            case DEV_GET_BANMASYNC:
                return builder.getJsonPayload(request);
            default:
                return "";
        }
    }

    @Override
    public void parseResponse(Device device, Object msgType, JSONObject object) {
        // msgType must be a MailMsgType: another type makes the cast throw ClassCastException, and
        // a null value makes the switch throw. Message types with no case are ignored.
        switch ((MailMsgType) msgType) {
            case MSG_VallafenStatus:
                builder.handleShareStatus(device, object);
                break;
            case MSG_CallVallaFenMedia:
                builder.handleVodEvent(device, object);
                break;
            case MSG_MMCWarning:
                builder.handleErrorState(device, object);
                break;
            case MSG_RecordSizeWarning:
                builder.handleErrorCode(object);
                break;
            case MSG_PowerDown:
                builder.handleCameraPowerOff(device, object);
                break;
            case MSG_ButtonMatch:
                builder.handleAccountResult(device, object);
                break;
            case MSG_ButtonBattery:
                builder.handleButtonBattery(device, object);
                break;
            case MSG_CameraNeedUpdate:
                builder.handleUpdateFlag(device, object);
                break;
            // Both message types share one handler, so a change to handleRetWithDefault affects
            // both.
            case MSG_SetRouterAuth:
            case MSG_UpdateFailed:
                builder.handleRetWithDefault(device, object);
                break;
            case MSG_RecordStatusChanged:
                builder.handleRecordStatus(device, object);
                break;
            case MSG_TrackInfoChanged:
                builder.applySpeedStats(device, object);
                break;
            case MSG_EDogStatusChanged:
                builder.handleEdogStatus(device, object);
                break;
            case MSG_OtherWifiStateChanged:
                builder.sendAssociationInfo(device, object);
                break;
            case MSG_BindWifiResult:
                builder.handleRetResult(device, object);
                break;
            case MSG_BindWifiBegin:
                builder.handleRelationship(device, object);
                break;
            case MSG_ModuleState:
                builder.applyDeviceSettings(device, object);
                break;
            case MSG_RearCamStateChanged:
                builder.sendRearCamState(device, object);
                break;
            case MSG_WiFi_To_Sta:
                builder.handleSsidEvent(device, object);
                break;
            case MSG_4GStatusChange:
                builder.sendDeviceCommand(device, object);
                break;
            case MSG_4GPlugStatus:
                builder.sendPlugStatus(device, object);
                break;
        }
    }

    @Override
    public void handleResult(CameraCommand command, CommandResult result) {
        // A failed result is logged and no helper handler runs, so nothing such as cusObj is
        // filled in for it.
        if (result.faultNo != 0) {
            VLog.w("DeviceMsgHandler", "faultNo:" + result.faultNo);
            return;
        }
        // cases are CameraCommand ordinals
        switch (command.ordinal()) {
            // Because the cases are ordinals, adding, removing or reordering CameraCommand
            // constants changes which handler runs here without any compile error.
            case 31:
                builder.updateDeviceMfrInfo(result);
                break;
            case 34:
                // The only case that stores the helper's return value, placing the parsed list in
                // result.cusObj for whoever reads the result.
                result.cusObj = builder.parseDeviceList(result);
                break;
            case 63:
                builder.handleAcSession(result);
                break;
            case 60:
                builder.updateDeviceInfo(result);
                break;
            case 1:
                builder.handleSpeedStats(result);
                break;
            case 5:
                builder.updateDeviceBasicInfo(result);
                break;
            case 10:
                builder.handleDeviceConfig(result);
                break;
            case 11:
                builder.handleRunTime(result);
                break;
            case 12:
                builder.handleAuthValid(result);
                break;
            case 32:
                builder.handleCloudConfig(result);
                break;
            case 7:
                builder.handleStorageState(result);
                break;
            case 51:
                builder.handleAssociationDevices(result);
                break;
            case 46:
                builder.handleWifiMode(result);
                break;
            case 58:
                builder.handleSimDeactivate(result);
                break;
            case 57:
                builder.handleSimCardInfo(result);
                break;
            case 66:
                builder.handleCamStatus(result);
                break;
            case 74:
                builder.handleSimTraffic(result);
                break;
            case 65:
                builder.forwardShareInfo(result);
                break;
            case 69:
                builder.handleGpsGsensorRefresh(result);
                break;
            case 61:
                builder.handleDeviceTime(result);
                break;
            case 64:
                builder.handleNetworkTraffic(result);
                break;
            case 72:
                builder.handleRecordNum(result);
                break;
            case 75:
                builder.handleRearCamState(result);
                break;
            case 73:
                builder.handleEvents(result);
                break;
            case 18:
                builder.handleMediaSizes(result);
                break;
            case 70:
                builder.handleWifiCredentials(result);
                break;
            case 106:
                builder.handleAccStatus(result);
                break;
            // Ordinals not listed above are accepted with no further handling.
            default:
                break;
        }
    }
}
