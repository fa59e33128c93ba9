package com.lornenex.app.lib.device.module;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The camera's answer to CMD_STATUS: each setting's code and its current value, as parallel
 * &lt;Cmd&gt; and &lt;Status&gt; lists.
 */
@Root(name = "Function", strict = false)
public class WiFiMenuValueInfo {
    @ElementList(entry = "Cmd", inline = true, required = false)
    private List<String> cmd;
    @ElementList(entry = "Status", inline = true, required = false)
    private List<String> status;

    public List<String> getCmd() {
        return cmd;
    }

    public List<String> getStatus() {
        return status;
    }
}
