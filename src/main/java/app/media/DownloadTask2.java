package app.media;

import app.device.Device;

/**
 * The progress of one file download: the local path it is saved to, its name, the bytes so far
 * out of the total, and whether it is running.
 */
public class DownloadTask2 {
    public String path = "";
    public String name;
    public long totalSize;
    public long downloadedSize;
    public boolean active;
    /** A download the user did not ask for: screens show no progress or toast for it. */
    public boolean silent;
    public Device device;
    public int channel = -1;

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
        return (int) (downloadedSize * 100 / totalSize);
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
