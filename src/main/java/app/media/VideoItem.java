/*
 * Represents one FLV or MP4 video. The parsing constructor derives path, album id, type code, code
 * rate, creation time and duration from the file name, and the File constructor also reads the
 * size and resolves cached artifacts. A thumbnail image either already sits in the cache or is
 * copied from the live video service's thumb cache of a connected device, probed second by second
 * from the creation time. A shortened thumb video with an _S.mp4 suffix lives in the cache
 * directory for the path; static helpers map between it and the full video, and delete removes
 * both.
 */
package app.media;

import app.core.AppServices;
import app.device.Device;
import app.status.StorageManager;
import com.bririrex.app.sdk.sync.UiStatus;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoItem extends MediaItem {

    public int codeRate = 0; // 码流：B-0，S-2，T-4
    public long startTime = 0;
    public long endTime = 0;
    public long duration = 0; // 视频持续时间（毫秒）

    public int extraCount;
    /** Album grid: the video has drive data, so its tag is shown. */
    public boolean videoTagVisible;
    /** Locked on the camera: loop recording does not overwrite it. */
    public boolean locked;
    public boolean isSportEnabled;
    /**
     * 格式化后的视频时长
     */
    private String showDuration = "";
    /**
     * Filled by initThumbVideo, either from setFile or lazily by getThumbVideo when still empty.
     */
    private String thumbVideo = null;

    // 今天零点的时间
    private long todayStart = TimeUtils.weeHours(new Date(), 0).getTime();

    public VideoItem() {

    }

    public VideoItem(File file) {
        // The parent directory must exist as a File; path is replaced by the absolute path, and
        // cached artifacts are resolved, only when the file exists.
        this(file.getName(), file.getParentFile().getAbsoluteFile() + "/");
        if (file.exists()) {
            this.setFile(file);
        }
    }

    public VideoItem(String name, Device device) {
        // Passes StorageManager's package directory for the device; it must end with a separator
        // because it is concatenated with name.
        this(name, StorageManager.getPackageDirFor(device, 1));
    }

    /**
     * @param name
     * @param parentDir
     */
    public VideoItem(String name, String parentDir) {
        this.name = name;
        path = parentDir + this.name;
        albumId = DeviceRecord.albumIdOf(path);
        // Group 1 is an optional prefix and group 9 the yyyyMMddHHmmss stamp, followed by a
        // required underscore. Group 16 is an optional B, S or T code; groups 20 and 23 are two
        // digit runs of up to ten digits split by an optional underscore; group 26 is the FLV or
        // MP4 extension.
        Pattern p = Pattern.compile(
                "((S|G|N|L|UE|ND|R|U|O|I|P)?)((_)?)(([0-9]{3})?)((_)?)((19|20)[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])(0[0-9]|1[0-9]|2[0-3])([0-5][0-9])([0-5][0-9]))_((B|S|T)?)((_)?)([0-9]{0,10})((_)?)([0-9]{0,10})((_S|_A|_H)?).(FLV|MP4)");
        Matcher matcher = p.matcher(name.toUpperCase(Locale.getDefault()));
        if (matcher.matches()) {
            // 根据文件名前缀确定类型
            if (matcher.group(1).equals("G") || matcher.group(1).equals("U")) {
                type = 0;
            } else if (matcher.group(1).equals("N") || matcher.group(1).equals("R")) {
                type = 1;
            } else if (matcher.group(1).equals("L")) {
                type = 3;
            } else if (matcher.group(1).equals("UE")) {
                type = 5;
            } else if (matcher.group(1).equals("ND")) {
                type = 6;
            } else if (matcher.group(1).equals("I")) {
                type = 1;
            } else if (matcher.group(1).equals("P")) {
                type = 0;
            } else {
                type = 4;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            try {
                createTime = sdf.parse(matcher.group(9)).getTime();
            } catch (ParseException e) {
                createTime = System.currentTimeMillis();
                VLog.e("VVideo", e);
            }
            String groupStr = matcher.group(16);
            // An empty group 16 matches none of these, so codeRate keeps its default of 0, the
            // same value as B.
            if (groupStr.equals("B"))
                codeRate = 0;
            else if (groupStr.equals("S"))
                codeRate = 2;
            else if (groupStr.equals("T"))
                codeRate = 4;
            groupStr = matcher.group(20);
            // 有第二个数字段时，第一个是附加秒数，第二个是时长
            if (!StringUtils.isEmpty(matcher.group(23))) {
                if (type != 3) {
                    try {
                        // The extra seconds apply only to types other than 3 and only when the
                        // stamp is at or after todayStart, which its field initializer sets before
                        // this constructor body runs. Ten digits can exceed an int, and that parse
                        // error is swallowed.
                        if (createTime >= todayStart) {
                            int extraTime = Integer.parseInt(groupStr) * 1000;
                            createTime += extraTime;
                        }
                    } catch (Exception e) {
                    }
                }
                groupStr = matcher.group(23);
            }
            // Both digit runs may be empty, leaving duration at 0; cacheThumb then runs no probes
            // and getDurationText returns an empty string.
            if (!StringUtils.isEmpty(groupStr)) {
                try {
                    duration = Long.parseLong(groupStr) * 1000;
                } catch (Exception e) {
                }
            }
            VLog.v("VVideo", "matcher.matches:" + this.name + "," + matcher.group(1) + ","
                    + matcher.group(9) + "," + matcher.group(16) + "," + matcher.group(20) + ","
                    + matcher.group(23));
        } else {
            VLog.v("VVideo", "NOT MACH:" + this.name);
            type = 4;
            // Without a name match, the modification time of an existing file is used, otherwise
            // the current time.
            File file = new File(path);
            if (file.exists()) {
                createTime = file.lastModified();
            } else {
                createTime = System.currentTimeMillis();
            }
        }
    }

    private void setFile(File file) {
        // path must hold the absolute path before cacheThumb and initThumbVideo run, because
        // both derive their paths from it.
        path = file.getAbsolutePath();
        fileSize = file.length();
        cacheThumb();
        initThumbVideo();
        setSizeInfo(file);
    }

    /**
     * 由缩略视频路径推出上两级目录下的原视频路径<br/>
     * new File(mediaPath).getParent() xxx/cluster/device1/0/<br/>
     * new File(new File(mediaPath).getParent()).getParent() xxx/cluster/device1/<br/>
     * 
     * @param mediaPath
     * @return 原视频存在且非空时返回其路径，否则返回null
     */
    public static String findBigVideo(String mediaPath) {
        // Example from the javadoc: a thumb video under xxx/cluster/device1/0/ climbs two parents
        // to xxx/cluster/device1. The name from FileUtils.getUrlFileName is cut at its last
        // underscore, and the extension is taken from mediaPath's last dot. A name without an
        // underscore makes substring throw.
        String tmppath = new File(mediaPath).getParent();
        tmppath = new File(tmppath).getParent();
        String name = FileUtils.getUrlFileName(mediaPath);
        name = name.substring(0, name.lastIndexOf("_"));
        String nameSuff = mediaPath.substring(mediaPath.lastIndexOf("."));
        VLog.d("VVideo", "suff:" + nameSuff);
        tmppath = tmppath + "/" + name + nameSuff;
        VLog.d("VVideo", "bigName:" + tmppath);
        File ff = new File(tmppath);
        VLog.d("VVideo", "ff.exists():" + ff.exists());
        if (ff.exists() && ff.length() > 0) {
            return tmppath;
        }
        return null;
    }

    public static String findThumbVideo(String mediaPath) {
        String tmppath = StorageManager.getCacheDirOf(mediaPath);
        tmppath = tmppath + FileUtils.getUrlFileName(mediaPath) + "_S.mp4";
        if (mediaPath.startsWith("file://")) {
            tmppath = tmppath.substring(tmppath.indexOf("/") + 2);
        }
        VLog.d("VVideo", "thumbVideo:" + tmppath);
        File ff = new File(tmppath);
        VLog.d("VVideo", "thumbVideo:" + tmppath);
        if (ff.exists() && ff.length() > 0) {
            return tmppath;
        }
        return null;
    }

    /**
     * Matches only the exact, case-sensitive _S.mp4 suffix that getThumbVideoName and
     * initThumbVideo append.
     */
    public static boolean isThumbVideo(String name) {
        if (name.endsWith("_S.mp4"))
            return true;
        return false;
    }

    /**
     * 转化为带协议头的Uri
     * 
     * @param path
     * @return
     */
    public static String toFileUri(String path) {
        if (path != null) {
            return "file://" + path;
        }
        return null;
    }

    @Override
    public boolean delete() {
        // When the main file can't be deleted, the thumb video is kept and false is returned; once
        // the main file is gone, the thumb video's delete result is ignored.
        if (!FileUtils.deleteFile(path))
            return false;
        FileUtils.deleteFile(getThumbVideo());
        return true;
    }

    /**
     * A null file leaves metaInfo unchanged; otherwise metaInfo becomes a leading space plus the
     * SystemUtils.storageSize2Kb text.
     */
    public void setSizeInfo(File f) {
        if (f != null) {
            metaInfo = " " + SystemUtils.storageSize2Kb(f.length());
        }
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    @Override
    public void cacheThumb() {
        // Checks getCacheImgPath(true), then getCacheImgPath(false). If neither exists and
        // UiStatus reports running, nothing is generated. cacheImgUrl stays on the false path,
        // which is also where a copied thumbnail lands.
        if (StringUtils.isEmpty(name)) {
            name = FileUtils.getFileName(path);
        }
        // 先后检查缓存路径下是否已有缩略图
        cacheImgUrl = getCacheImgPath(true);
        if ((new File(cacheImgUrl)).exists())
            return;
        cacheImgUrl = getCacheImgPath(false);
        if (UiStatus.isRunning() || (new File(cacheImgUrl)).exists())
            return;

        DeviceRecord dr = null;
        // An item whose albumId is the default record has no device to ask. The same holds when
        // the record's bssid matches no known device or the device is not connected.
        if (albumId == DeviceRecord.defaultId()) {
            dr = null;
        } else {
            dr = AppServices.getInstance().mediaScanManager.recordDao.getById(albumId);
        }
        if (dr == null)
            return;
        Device device = AppServices.getInstance().deviceManager.findByBssid(dr.bssid);
        // 需要检查设备是否连接
        if (device == null || !device.isConnected)
            return;

        long createT = createTime;
        long videoDuration = duration;
        // Example: a 2500 ms duration gives 2 tries, at createTime and at createTime + 1000, each
        // shifted by the default zone's raw offset; a zero duration tries nothing. The loop also
        // stops early if the device disconnects.
        videoDuration = videoDuration / 1000;
        // 按秒逐个尝试取缩略图，最多尝试视频时长的秒数
        for (int nu = 0; nu < videoDuration; nu++) {
            if (!device.isConnected)
                return;
            String filePath = AppServices.getInstance().liveVideoService.getThumbCache(device)
                    .findThumbPathByTime(createT + TimeZone.getDefault().getRawOffset());
            createT += 1000;
            VLog.v("VVideo", "getThumbImgByTime time = " + createT + ", srcPath = " + filePath);
            if (!StringUtils.isEmpty(filePath)) {
                // The first non-empty thumb path found is copied to cacheImgUrl, and probing
                // stops.
                FileUtils.copyFile(filePath, cacheImgUrl);
                break;
            }
        }
    }

    /**
     * 获取格式化的视频时长
     * 
     * @return
     */
    public String getDurationText() {
        // The formatted text is cached in showDuration; a duration of 0 or less returns an empty
        // string and caches nothing.
        if (!StringUtils.isEmpty(showDuration)) {
            return showDuration;
        }
        if (duration > 0) {
            showDuration = TimeUtils.generateTimeMinSec(duration);
            return showDuration;
        }
        return "";
    }

    public String getThumbVideoName() {
        return FileUtils.getUrlFileName(path) + "_S.mp4";
    }

    public String getThumbVideo() {
        // Builds the path on first use, so it is available for items made with the empty
        // constructor as long as path has been set.
        if (StringUtils.isEmpty(thumbVideo)) {
            initThumbVideo();
        }
        return thumbVideo;
    }

    public String getCachedImgPath() {
        // cacheImgUrl must already be set, for example by cacheThumb, since a null path makes the
        // File constructor throw.
        if ((new File(cacheImgUrl)).exists())
            return cacheImgUrl;
        else
            return null;
    }

    /**
     * The thumb video lives in StorageManager's cache directory for path, under the name from
     * FileUtils.getUrlFileName plus _S.mp4; a missing name is also filled from path here.
     */
    public void initThumbVideo() {
        if (StringUtils.isEmpty(name)) {
            name = FileUtils.getFileName(path);
        }
        thumbVideo = StorageManager.getCacheDirOf(path);
        thumbVideo = thumbVideo + FileUtils.getUrlFileName(path) + "_S.mp4";
    }

    @Override
    public String toString() {
        return "VVideo [codeRate=" + codeRate + ", id=" + id + ", path=" + path
                + ", remoteUrl=" + remoteAddr + ", name=" + name + ", fileAttr=" + fileAttr
                + ", isNeedDelete=" + isNeedDelete + ", fileSize=" + fileSize + ", type=" + type
                + ", albumId=" + albumId + ", isNew=" + isNew + ", isFave=" + isFave
                + ", isDeleted=" + isDeleted + ", location=" + location + ", longitude="
                + longitude + ", latitude=" + latitude + ", createTime=" + createTime
                + ", metaInfo=" + metaInfo + ", cacheImgUrl=" + cacheImgUrl + ", isCheck="
                + isCheck + ", startTime=" + startTime + ", endTime=" + endTime + ", duration="
                + duration + ", showDuration='" + showDuration + '\'' + ", thumbVideo='"
                + thumbVideo + '\'' + "]";
    }

}
