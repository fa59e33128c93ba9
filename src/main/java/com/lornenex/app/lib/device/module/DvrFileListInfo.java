package com.lornenex.app.lib.device.module;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A file list from the camera: &lt;LIST&gt;&lt;ALLFile&gt;&lt;File&gt;...&lt;/File&gt;&lt;/ALLFile&gt;...&lt;/LIST&gt;.
 */
@Root(name = "LIST", strict = false)
public class DvrFileListInfo {
    @ElementList(entry = "ALLFile", inline = true, required = false)
    private List<DvrFileInfo> allFile;

    public DvrFileListInfo() {
    }

    public List<DvrFileInfo> getAllFile() {
        return allFile;
    }
}
