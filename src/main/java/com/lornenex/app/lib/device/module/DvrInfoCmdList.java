package com.lornenex.app.lib.device.module;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The camera's answer to CMD_QRY: the command codes it supports, one &lt;Cmd&gt; each.
 */
@Root(name = "Function", strict = false)
public class DvrInfoCmdList {
    @ElementList(entry = "Cmd", inline = true, required = false)
    private List<String> cmd;

    public List<String> getCmd() {
        return cmd;
    }
}
