package app.media;

import app.device.Device;

/**
 * The state of one file transfer (download from the camera, or upload of an update) that the
 * download managers hand to their listeners.
 */
public class DownloadTask2 {
    /** The camera the file comes from, and its channel; listeners filter on both. */
    public Device device;
    public int channel = -1;
    /** Local path of the file being written. */
    public String path = "";
    public String name;
    public long totalSize;
    public long downloadedSize;
    /** The transfer is running. */
    public boolean active;
    /** A download the user did not ask for: screens show no progress or toast for it. */
    public boolean silent;

    public DownloadTask2() {
    }

    public DownloadTask2(String path, String name) {
        this.path = path;
        this.name = name;
    }

    /** Percent done, 0 to 100. */
    public int getProgress() {
        if (totalSize <= 0) {
            return 0;
        }
        return (int) Math.min(100, downloadedSize * 100 / totalSize);
    }

    public boolean isFinished() {
        return totalSize > 0 && downloadedSize >= totalSize;
    }

    /** A clip cut out of the recordings (named L_...), which the crop screen follows. */
    public boolean isCropTask() {
        return name != null && name.startsWith("L_");
    }

    public boolean isSilent() {
        return silent;
    }
}
