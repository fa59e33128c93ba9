package app.command;

import app.net.DeviceInfo2;

/**
 * A command sent and answered in one call. command is the CameraCommand; method is
 * Constants.METHOD_GET or Constants.METHOD_POST.
 */
public class SynCmdRequest extends Request2 {
    public Object command;
    public int method;

    public SynCmdRequest(DeviceInfo2 device) {
        this.device = device;
        this.session = device.session;
    }
}
