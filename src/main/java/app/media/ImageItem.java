/*
 * Represents one JPG image on local storage. The parsing constructor derives path, album id, a
 * type code and a creation time from the file name. When the item is built from an existing File,
 * setFile, initMeta and cacheThumb run in that order: path becomes absolute before any thumbnail
 * path is derived, then a cached thumbnail is ensured and metaInfo is filled. The File and Device
 * constructors both delegate to the parsing constructor with a parent directory that is joined
 * straight onto the name.
 */
package app.media;

import android.graphics.Bitmap;
import app.device.Device;
import app.device3.PhoneManager;
import app.status.StorageManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageItem extends MediaItem {

    public String remoteUrl;

    public String thumbUrl;

    public VideoItem attachVideo = null;

    public String attachVideoUrl = null;

    public String attachImgName;

    public ImageItem() {

    }

    public ImageItem(File file) {
        // The file must have a parent directory. path is first built from the parent and name;
        // setFile replaces it with the absolute path, and size and metadata are read only when the
        // file exists.
        this(file.getName(), file.getParentFile().getAbsoluteFile() + "/");
        if (file.exists()) {
            this.setFile(file);
        }
    }

    /**
     * Passes StorageManager's package directory for the device; it must end with a separator
     * because it is concatenated directly with name.
     */
    public ImageItem(String name, Device device) {
        this(name, StorageManager.getPackageDirFor(device, 0));
    }

    public ImageItem(String name, String parentDir) {
        this.name = name;
        path = parentDir + this.name;
        albumId = DeviceRecord.albumIdOf(path);
        // Group 1 is the required prefix, group 6 the 14-digit yyyyMMddHHmmss stamp and group 15
        // up to five trailing digits; the character before JPG is matched by an unescaped dot, so
        // any character passes there.
        Pattern p = Pattern.compile(
                "(G|N|A|ST|ND|R|U|I|P)_(([0-9]{3})?)((_)?)((19|20)[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])(0[0-9]|1[0-9]|2[0-3])([0-5][0-9])([0-5][0-9]))((_)?)([0-9]{0,5})((_)?)((L|X|D)?).JPG");
        // Matching runs on the upper-cased name, so lower-case names such as one ending in .jpg
        // also match.
        Matcher matcher = p.matcher(name.toUpperCase(Locale.getDefault()));
        if (matcher.matches()) {
            // 根据文件名前缀确定类型
            if (matcher.group(1).equals("G") || matcher.group(1).equals("U")) {
                type = 0;
            } else if (matcher.group(1).equals("N") || matcher.group(1).equals("R")) {
                type = 1;
            } else if (matcher.group(1).equals("A")) {
                type = 2;
            } else if (matcher.group(1).equals("I")) {
                type = 1;
            } else if (matcher.group(1).equals("P")) {
                type = 0;
            } else {
                type = 4;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            try {
                // An unparsable stamp falls back to the current time instead of failing
                // construction.
                createTime = sdf.parse(matcher.group(6)).getTime();
            } catch (ParseException e) {
                createTime = System.currentTimeMillis();
                VLog.e("VImage", e);
            }
            // 文件名中附加的秒数加到创建时间上
            if (!StringUtils.isEmpty(matcher.group(15))) {
                try {
                    // Example: a trailing 5 adds 5000 ms; even 99999 seconds still fits in an int
                    // after scaling, and any parse failure is ignored, leaving the stamp time.
                    int extraTime = Integer.parseInt(matcher.group(15)) * 1000;
                    createTime += extraTime;
                } catch (Exception e) {
                }
            }
            VLog.v("VImage", "matcher.matches:" + this.name + "," + matcher.group(1) + ","
                    + matcher.group(6) + "," + matcher.group(15));
        } else {
            VLog.v("VImage", "NOT MACH:" + this.name);
            type = 4;
            // Without a name match, the file's modification time is used when the file exists,
            // otherwise the current time.
            File file = new File(path);
            if (file.exists()) {
                createTime = file.lastModified();
            } else {
                createTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 转化为带协议头的Uri
     * 
     * @param path
     * @return
     */
    public static String toFileUri(String path) {
        // A null path gives an empty string here, whereas VideoItem.toFileUri gives null.
        if (path != null) {
            return "file://" + path;
        }
        return "";
    }

    private void setFile(File file) {
        path = file.getAbsolutePath();
        fileSize = file.length();
        initMeta();
    }

    /**
     * Deletes only the file at path; the cached thumbnail is not touched.
     */
    @Override
    public boolean delete() {
        return FileUtils.deleteFile(path);
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public void cacheThumb() {
        // 先后检查缓存路径下是否已有缩略图
        cacheImgUrl = getCacheImgPath(true);
        if ((new File(cacheImgUrl)).exists())
            return;
        cacheImgUrl = getCacheImgPath(false);
        if ((new File(cacheImgUrl)).exists())
            return;
        cacheImgUrl = getCacheImgPath(true);
        if ((new File(cacheImgUrl)).exists())
            return;

        // 没找到缩略图，生成一张
        String thumbSource;
        Bitmap bitmap;
        int w, h;
        // Thumbnail size follows PhoneManager.hardDecodeSupport: 320x180 when it equals 1,
        // otherwise 160x90. Either way the source is the image at path, and the target is
        // cacheImgUrl as last set above, the getCacheImgPath(true) location.
        if (PhoneManager.hardDecodeSupport == 1) {
            thumbSource = path;
            w = 320;
            h = 180;
        } else {
            thumbSource = path;
            w = 160;
            h = 90;
        }

        bitmap = ImgUtils.getImageThumbnail(thumbSource, w, h, false);
        ImgUtils.saveBitmapToFile(bitmap, cacheImgUrl);
    }

    /**
     * Does nothing for an empty path; otherwise fills a missing name from the path, ensures a
     * thumbnail exists, and sets metaInfo to a leading space plus the size text from
     * SystemUtils.storageSize2Kb.
     */
    public void initMeta() {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        if (StringUtils.isEmpty(name)) {
            name = FileUtils.getFileName(path);
        }
        cacheThumb();
        // 图片大小
        metaInfo = " " + SystemUtils.storageSize2Kb(new File(path).length());
    }


    @Override
    public String toString() {
        return "VImage [attachVideo=" + attachVideo + ", attachVideoUrl=" + attachVideoUrl
                + ", id=" + id + ", path=" + path + ", remoteUrl=" + remoteAddr + ", name="
                + name + ", fileAttr=" + fileAttr + ", isNeedDelete=" + isNeedDelete + ", fileSize="
                + fileSize + ", type=" + type + ", albumId=" + albumId + ", isNew=" + isNew
                + ", isFave=" + isFave + ", isDeleted=" + isDeleted + ", location=" + location
                + ", longitude=" + longitude + ", latitude=" + latitude + ", createTime="
                + createTime + ", metaInfo=" + metaInfo + ", cacheImgUrl=" + cacheImgUrl
                + ", isCheck=" + isCheck + "]";
    }

}
