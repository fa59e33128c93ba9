package task;

import app.device.Device;
import app.media.VideoItem;

/**
 * A clip to cut out of a camera's recordings: the file the camera makes under newName, downloaded
 * into the camera's video folder.
 */
public class CropTask extends VideoItem {
    public boolean cropped;

    public CropTask(String newName, Device device) {
        super(newName, device);
    }
}
