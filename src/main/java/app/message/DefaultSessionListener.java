/*
 * Handles camera commands for a session. The request URL is the command's apiName with no extra
 * parameters. Results of the login-session command set the device's session id, and results of the
 * event query queue the listed files for download, both through MessageHelper. Every other command
 * result is ignored, and parseResponse does nothing.
 */
package app.message;

import app.command.CommandResult;
import app.command.Request2;
import app.device.Device;
import org.json.JSONObject;
import remote.CameraCommand;
import remote.CommandHandler;

public class DefaultSessionListener implements CommandHandler {

    private MessageHelper messageHelper = new MessageHelper();

    @Override
    public String getRequestUrlWithParams(CameraCommand cmd, Request2 reqparam) {
        String urlParam = "";
        // no command adds parameters to the url
        switch (cmd) {
        }
        return urlParam;
    }

    @Override
    public String getRequestUrl(CameraCommand cmd) {
        // The URL is exactly the command's apiName, with nothing added.
        return cmd.apiName;
    }

    @Override
    public void handleResult(CameraCommand command, CommandResult result) {
        switch (command) {
            case DEV_LOGIN_SESSION_REQ: {
                messageHelper.prepareDevice(result);
                break;
            }
            case RES_EVENT_QUERY: {
                messageHelper.handleRemoteResList(result);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void parseResponse(Device device, Object cmd, JSONObject root) {
    }
}
