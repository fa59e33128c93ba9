package app.media;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.device.Device;
import com.bririrex.app.sdk.utils.FileUtils;

/**
 * 相册记录 (valbum): the album of one camera, keyed by its Wi-Fi bssid; its files live in the
 * package folders named after the trimmed bssid. Records read or inserted are kept here so a file
 * path or a device finds its album id.
 */
public class DeviceRecord {
    private static final Map<Integer, DeviceRecord> records = new ConcurrentHashMap<>();

    public int id;
    /** Album name: the camera model taken from its Wi-Fi name. */
    public String name;
    public String bssid;
    public long createDate;
    public long updateTime;

    public static void cacheRecord(DeviceRecord record) {
        records.put(record.id, record);
    }

    /** Album id of files that belong to no camera. */
    public static int defaultId() {
        return 0;
    }

    /** The album of the package folder the file is in. */
    public static int albumIdOf(String path) {
        if (path == null) {
            return defaultId();
        }
        File parent = new File(path).getParentFile();
        if (parent == null) {
            return defaultId();
        }
        String folder = parent.getName();
        String suffix = folder.substring(folder.lastIndexOf('.') + 1);
        for (DeviceRecord record : records.values()) {
            if (record.bssid != null && FileUtils.forceTrimFileName(record.bssid).equals(suffix)) {
                return record.id;
            }
        }
        return defaultId();
    }

    /** The id is a camera's album; with excludeDefault the default album does not count. */
    public static boolean isValidAlbumId(int id, boolean excludeDefault) {
        if (excludeDefault && id == defaultId()) {
            return false;
        }
        return records.containsKey(id);
    }

    public static DeviceRecord findById(int id) {
        return records.get(id);
    }

    /** The album of the camera with this bssid, defaultId() when it has none. */
    public static int fromBssid(String bssid) {
        for (DeviceRecord record : records.values()) {
            if (bssid != null && bssid.equalsIgnoreCase(record.bssid)) {
                return record.id;
            }
        }
        return defaultId();
    }

    /** The bssid is a camera's that has an album. */
    public static boolean isDeviceBssid(String bssid) {
        return fromBssid(bssid) != defaultId();
    }

    public static DeviceRecord findByDevice(Device device) {
        return device == null ? null : records.get(fromBssid(device.bssid));
    }

    public static int getAlbumsId(Device device) {
        DeviceRecord record = findByDevice(device);
        return record == null ? defaultId() : record.id;
    }
}
