package com.lornenex.app.lib.device.module;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The camera's answer to CMD_SSID_AND_PWD: its Wi-Fi name and password.
 */
@Root(name = "LIST", strict = false)
public class CmdWiFiInfo {
    @Element(name = "SSID", required = false)
    private String ssid;
    @Element(name = "PASSPHRASE", required = false)
    private String passphrase;

    public String getSsid() {
        return ssid;
    }

    public String getPassphrase() {
        return passphrase;
    }
}
