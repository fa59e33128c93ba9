package app.command;

import app.net.DeviceInfo2;

/**
 * The outcome of one camera command. faultNo 0 is success; the transports and parsers set the
 * other codes (4114 HTTP status not 200, 4115 unreadable JSON, 4116 unreadable XML, 4117 no
 * answer). device is the Device the command went to, cusObj what a handler parsed for its caller.
 */
public class CommandResult {
    public int faultNo;
    public String dataStr;
    public Object cusObj;
    public DeviceInfo2 device;
}
