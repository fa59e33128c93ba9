package app.media;

import java.io.File;

import app.status.StorageManager;
import com.bririrex.app.sdk.utils.FileUtils;

/**
 * A local photo or video as the album and its tables (vimage, vvideo) keep it.
 */
public abstract class MediaItem implements Comparable<MediaItem> {
    public int id;
    public String name;
    /** Local file path. */
    public String path;
    public long fileSize;
    public int type;
    /** Id of the album (DeviceRecord) the file belongs to; DeviceRecord.defaultId() for none. */
    public int albumId;
    /** Milliseconds. */
    public long createTime;
    public boolean isNew;
    public boolean isFave;
    public boolean isDeleted;
    /** The whole file is on the phone. */
    public boolean downloaded;
    public boolean dirty;
    public boolean thumbMode;
    /** Waiting in a device's download queue, and the failed tries so far. */
    public boolean pending;
    public int retryCount;
    /** The camera's copy is not fetched. */
    public boolean skipDownload;
    /** A recording the user downloads from the playback screen: its state (3 asked, 4 done). */
    public boolean fromPlayback;
    public boolean singleDownload;
    public int downState;
    public boolean supported;
    public String location;
    public String longitude;
    public String latitude;
    public String des;
    public int storyId;
    public boolean isAssociateFile;

    public String cacheImgUrl;
    public String metaInfo;
    public String remoteAddr;
    public String fileAttr;
    public boolean isNeedDelete;
    public boolean isCheck;

    /** Album grid: the day heading of the item and the header id of its day. */
    public String dayTitle;
    public int dayIndex;
    /** A download of the file from the camera is queued or running. */
    public boolean downloading;

    public abstract boolean isVideo();

    /** A rear-camera file: its name ends in "_A" before the extension. */
    public static boolean isRearFile(String name) {
        return name != null && FileUtils.getUrlFileName(name).endsWith("_A");
    }

    public abstract boolean delete();

    public abstract void cacheThumb();

    /** Newest first, as the tables list them. */
    @Override
    public int compareTo(MediaItem other) {
        return Long.compare(other.createTime, createTime);
    }

    /**
     * Thumbnail made on the phone (true), in the file's cache folder, or taken from the camera, in
     * the camera's thumb folder where the downloads put its NAME_T.jpg.
     */
    public String getCacheImgPath(boolean phone) {
        return phone ? StorageManager.getCacheDirOf(path) + FileUtils.getUrlFileName(path) + "_thumb_phone.JPG"
                : StorageManager.getThumbDirForFile(path) + FileUtils.getUrlFileName(path) + "_thumb.JPG";
    }

    /** Takes size, and the time when none was read from the name, from the file on disk. */
    public void loadFileInfo() {
        File file = new File(path);
        if (file.exists()) {
            fileSize = file.length();
            if (createTime == 0) {
                createTime = file.lastModified();
            }
        }
    }

    /** Deletes the cached thumbnails. */
    public void deleteCache() {
        new File(getCacheImgPath(true)).delete();
        new File(getCacheImgPath(false)).delete();
    }

    /** A camera file name: a name with an extension. */
    public static boolean isValidName(String name) {
        return name != null && name.lastIndexOf('.') > 0;
    }

    /** One file, one item: items are the same when their paths are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof MediaItem && path != null && path.equals(((MediaItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
