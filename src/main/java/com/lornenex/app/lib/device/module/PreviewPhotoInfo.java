/*
 * Holds a list of device files together with an int position; both fields are final and set once
 * in the constructor.
 */
package com.lornenex.app.lib.device.module;

import java.util.List;

public class PreviewPhotoInfo {
    public final List<DeviceFileInfo> fileInfoList;
    public final int position;


    public PreviewPhotoInfo(List<DeviceFileInfo> fileInfoList, int position) {
        this.fileInfoList = fileInfoList;
        this.position = position;
    }
}
