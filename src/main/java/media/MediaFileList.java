package media;

import app.device.Device;
import app.media.DeviceRecord;

/**
 * A camera's files in the album: the key its album list is opened with, and its title.
 */
public class MediaFileList {
    public int fileList;
    public String title;

    /** The album of the camera's downloaded files. */
    public static MediaFileList load(Device device) {
        MediaFileList list = new MediaFileList();
        list.fileList = DeviceRecord.getAlbumsId(device);
        list.title = device.getShowName();
        return list;
    }
}
