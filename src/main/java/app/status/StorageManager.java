/*
 * Builds and maintains the app's on-disk layout as a set of public static path strings. They start
 * out derived from the data directory, and updateStoragePaths later recomputes them from the
 * storage root and the app's external files directory. init creates those directories, adds
 * .nomedia marker files, resets the player's video cache and may clear the cache after a space
 * check, so updateStoragePaths must run before init for the recomputed paths to be the ones
 * created. Per-device package folders come from templates whose trailing other is replaced by a
 * suffix (the trimmed device bssid, or other when there is no device), and the list methods scan
 * those folders back into files, names and suffixes. loadLocalConfig passes a properties file
 * under the cache root to the update URL and server API settings.
 */
package app.status;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import app.player.PlayerConfig;
import app.core.AppServices;
import app.core.AppConfig;
import app.config2.UpdateUrl;
import app.serverapi.ServerApiConfig;
import app.device.Device;
import app.device3.PhoneManager;
import app.device4.SdCardInfo2;
import settings.CacheCleaner;

public class StorageManager extends BaseStorage {
    /**
     * Empty at class load, so dcimAppDir starts as dataRoot followed by /DCIM/ with nothing after
     * it; updateStoragePaths builds its own suffix instead of using this field.
     */
    public static String appSuffix = "";
    public static String imageSubdir = "image/";
    public static String videoSubdir = "video/";
    public static String dataRoot = Environment.getDataDirectory().getAbsolutePath();
    /**
     * Static initializers run once in textual order, so every derived path below is frozen from
     * the values at class load; assigning dataRoot or appRoot later does not update them, which is
     * why updateStoragePaths reassigns each one explicitly.
     */
    public static String dcimAppDir = dataRoot + "/" + Environment.DIRECTORY_DCIM + "/" + appSuffix;
    public static String dataAppDir = dataRoot + "/" + appSuffix;
    public static String dcimImageDir = dcimAppDir + imageSubdir;
    public static String dataImageDir = dataAppDir + imageSubdir;
    public static String dcimVideoDir = dcimAppDir + videoSubdir;
    public static String dataAltImageDir = dataAppDir + imageSubdir;
    public static String appRoot = dataRoot + "/Android/data/com.bririrex.vcameraclient/";
    public static String coverDir = appRoot + "cover/";
    public static String ownerDir = appRoot + "owner/";
    public static String logDir = appRoot + "log/";
    public static String musicDir = appRoot + "music/";
    public static String waterDefaultDir = appRoot + "waterdefault/";
    public static String videoDefaultDir = appRoot + "videodefault/";
    public static String rootDir = appRoot + "";
    public static String trackDir = appRoot + "track/";
    /**
     * Private, so other code reaches thumbnails only through getThumbDir, getThumbDirForFile and
     * listMotionTrackFiles, which all build on the current value.
     */
    private static String thumbDir = appRoot + "thumb/";
    public static String ipsDataDir = appRoot + "ipsdata/";
    public static String cacheRootDir = appRoot + "cacheRoot/";
    public static String trackCacheDir = cacheRootDir + "track/";
    public static String dataTrackDir = dataAppDir + "track/";
    public static String sportCacheDir = trackCacheDir + "sport/";
    public static String sportSrDir = trackCacheDir + "sr/";
    public static String tmpDir = appRoot + "tmp/";
    public static String camerasLogDir = tmpDir + "cameras_log/";
    public static String equipLogDir = tmpDir + "equip_log/";
    public static String cacheDir = tmpDir + "cache/";
    public static String compressDir = tmpDir + "compress/";
    public static String trackTmpDir = tmpDir + "track/";
    public static String carBrandDir = tmpDir + "carbrand/";
    public static String resourceDir = tmpDir + "resource/";
    public static String productDir = tmpDir + "product/";
    public static String templateDir = tmpDir + "template/";
    public static String sportTmpDir = tmpDir + "sport/";
    public static String hicarDir = tmpDir + "hicar/";
    public static String videoCacheDir = cacheDir + videoSubdir;
    /**
     * Package folder templates: the trailing other is swapped for a device suffix by getPackageDir
     * and createPathsForName, and updateStoragePaths may rewrite the middle dot-separated segment.
     */
    public static String imageOtherPkg = "image.ddpai.other/";
    public static String videoOtherPkg = "video.ddpai.other/";
    public static String trackOtherPkg = "track.ddpai.other/";
    /**
     * Stays null until init assigns it, so isSpaceEnough, isSpaceLow and reportSpaceState must
     * only be called after init.
     */
    private SdCardInfo2       cacheChecker;
    /**
     * Supplies configStore.appStorageSize for the space checks and receives the space-state
     * notification.
     */
    private PhoneManager eventSender;
    private Context context;

    /**
     * Only stores the collaborators; no directory is touched until init or updateStoragePaths is
     * called.
     */
    public StorageManager(PhoneManager event, Context ctx) {
        eventSender = event;
        context = ctx;
    }

    /**
     * Decodes the bundled PNG asset and writes it as a JPEG at quality 50 into dcimImageDir, then
     * returns that path whether or not the write happened; the device argument does not affect the
     * result.
     */
    public static String saveDefaultShareIcon(Device device) {
        String ddcimBmp = dcimImageDir + "default_share_camear_icon.jpg";
        VLog.v("StoreMrg", "before localFile:" + ddcimBmp);
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        try {
            Context ctx = AppServices.getInstance().context;
            BufferedInputStream bis = new BufferedInputStream(ctx.getAssets().open("default_share_camear_icon.png"));
            fos = new FileOutputStream(ddcimBmp);
            bitmap = BitmapFactory.decodeStream(bis);
        } catch (FileNotFoundException e) {
            VLog.e("StoreMrg",e);
        } catch (IOException e) {
            VLog.e("StoreMrg",e);
        }
        // fos is opened only after the asset stream opened, so compression runs only when both
        // opens succeeded; any open failure is logged and skipped.
        if (fos != null) {
            boolean flag = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            VLog.d("", "localFile:" + ddcimBmp + " flag:" + flag);
        }
        return ddcimBmp;
    }

    /**
     * Only type 0 yields a path; any other type returns null. With a device whose trimmed bssid is
     * AABBCC the result is thumbDir + AABBCC/, and without a device it is thumbDir + other/, the
     * same folders createPathsForName creates.
     */
    public static String getThumbDir(Device device, int type) {
        String path = null;
        if(type == 0){
            if(device!=null){
                path = thumbDir + FileUtils.forceTrimFileName(device.bssid)+"/";
            }else{
                path = thumbDir + "other/";
            }
        }
        return path;
    }

    /**
     * 获取指定设备的存储目录
     */
    public static String getPackageDir(String suffix, int type) {
        // The returned path is only computed here; use createPathsFor or createPathsForName to
        // make sure the folder exists.
        String path = null;
        // A null suffix falls back to other, matching the folder initDirectories creates through
        // createPathsForName("other").
        if(suffix == null){
            suffix = "other";
        }
        // Types 1 and 3 give the same video folder, type 2 a folder under the track cache, and any
        // value outside 0 to 3 leaves path null.
        if(type == 0){
            path = dcimImageDir + imageOtherPkg.replace("other", suffix);
        }else if(type == 1){
            path = dcimVideoDir + videoOtherPkg.replace("other", suffix);
        }else if(type == 2){
            path = trackCacheDir + trackOtherPkg.replace("other", suffix);
        }else if(type == 3){
            path = dcimVideoDir + videoOtherPkg.replace("other", suffix);
        }
        return path;
    }

    /**
     * Walks thumbDir one level deep. Loose files directly under it whose names end with _thumb.JPG
     * are deleted as a side effect, and files are collected only from the subfolders.
     */
    public static List<File> listMotionTrackFiles(boolean motionTrack) {
        List<File> files = new ArrayList<File>();
        // listFiles returns null when thumbDir is missing or unreadable, and that case yields an
        // empty list just like an empty folder.
        File[] packages = new File(thumbDir).listFiles();
        if(packages == null || packages.length == 0){
            return files;
        }
        for (File file : packages) {
            if(file.isFile()&&file.getName().endsWith("_thumb.JPG")){
                file.delete();
                continue;
            }
            File[] fs = file.listFiles();
            if(fs == null || fs.length == 0){
                continue;
            }
            for(File f : fs){
                // Skips subfolders and marker files so only regular files are partitioned.
                if(!f.isFile()||f.getName().contains(".nomedia")){
                    continue;
                }
                // Equality of the two booleans selects one side: true keeps only names starting
                // with MotionTrack_, false keeps every other file, so MotionTrack_1.jpg appears
                // only in the true list.
                if(motionTrack == f.getName().startsWith("MotionTrack_")){
                    files.add(f);
                }
            }
        }
        return files;
    }

    /**
     * M:生成设备相关的缓存目录，包括图片、缩略图、视频、运动轨迹
     */
    public static void createPathsForName(String otherName) {
        // Without a name nothing is created; callers that have no device pass other instead.
        if(otherName == null){
            return;
        }
        try {
            FileUtils.createIfNoExists(dcimImageDir + imageOtherPkg.replace("other", otherName));
            FileUtils.createIfNoExists(dcimVideoDir + videoOtherPkg.replace("other", otherName));
            FileUtils.createIfNoExists(trackCacheDir + trackOtherPkg.replace("other", otherName));
            //创建视频缓存目录
            String videoCacheDir = dcimVideoDir + videoOtherPkg.replace("other", otherName)+ "cache/";
            // The cache folder sits inside the device's video package, and listCacheNames later
            // reads it back by the same package/cache/ layout.
            FileUtils.createIfNoExists(videoCacheDir);
            // A .nomedia file is the Android convention that stops the media scanner from indexing
            // a folder. The name is checked both as missing and as a directory so that the marker
            // always ends up as a plain file.
            File f = new File(videoCacheDir + ".nomedia");
            if (!f.exists()) {
                File file = new File(videoCacheDir, ".nomedia");
                file.createNewFile();
            } else if (f.isDirectory()) {
                f.delete();
                File file = new File(videoCacheDir, ".nomedia");
                file.createNewFile();
            }
            
            // Creates the thumbnail folder that getThumbDir and getThumbDirForFile resolve to for
            // the same name.
            FileUtils.createIfNoExists(thumbDir + otherName + "/");
            File nm = new File(thumbDir + otherName + "/" + ".nomedia");
            if (!nm.exists()) {
                File file = new File(thumbDir + otherName + "/", ".nomedia");
                file.createNewFile();
            } else if (nm.isDirectory()) {
                nm.delete();
                File file = new File(thumbDir + otherName + "/", ".nomedia");
                file.createNewFile();
            } else {
                return;
            }
        } catch (Exception e) {
            // One try covers every step, so the first failure skips all later folders and markers;
            // the caller only sees a log line.
            VLog.v("StoreMrg", "createTrunkPathByName error:" + e);
        }
    }

    /**
     * 获取指定设备的存储目录
     */
    public static String getPackageDirFor(Device device, int type) {
        // Same suffix rule as createPathsFor, so for types 0 to 2 the returned path is a folder
        // that call creates.
        String suffix = null;
        if(device == null){
            suffix = "other";
        }else{
            suffix = FileUtils.forceTrimFileName(device.bssid);
        }
        return getPackageDir(suffix, type);
    }

    public static String getVideoDirForPackage(String picturePkg) {
        // Keeps the template up to and including its last dot, so only names sharing the image
        // template's fixed prefix match.
        String imgOther = imageOtherPkg.substring(0, imageOtherPkg.lastIndexOf(".") + 1);
        // The name must be longer than the whole template, not just the prefix; a name of equal or
        // shorter length returns null.
        if (picturePkg.startsWith(imgOther) && picturePkg.length() > imageOtherPkg.length()) {
            // The text after the prefix's last dot replaces other in the video template, so an
            // image package whose tail is AABBCCDD maps to the video package whose tail is
            // AABBCCDD/.
            return videoOtherPkg.replace("other", picturePkg.substring(imageOtherPkg.lastIndexOf(".") + 1));
        }
        return null;
    }

    /**
     * 创建指定设备的各项目录
     */
    public static void createPathsFor(Device device) {
        String suffix = null;
        if(device == null){
            suffix = "other";
        }else{
            suffix = FileUtils.forceTrimFileName(device.bssid);
        }
        // A null device creates the other set of folders, the same fallback getPackageDirFor uses.
        createPathsForName(suffix);
    }

    /**
     * Maps a media file path to the thumbnail folder of its package: for
     * /x/image.y.AABBCC/IMG1.jpg, split gives four parts, the parent folder is image.y.AABBCC, its
     * text after the last dot is AABBCC, and the result is thumbDir + AABBCC/.
     */
    public static String getThumbDirForFile(String fileName){
        String dir = thumbDir + "other/";
        if(fileName == null){
            return dir;
        }
        String[] split = fileName.split("/");
        // Fewer than three parts, or a parent folder name without a dot, leaves the default other/
        // folder.
        if(split.length > 2){
            String folder = split[split.length-2];
            if(folder.contains(".")){
                String key = folder.substring(folder.lastIndexOf(".")+1);
                dir = thumbDir + key + "/";
            }
        }
        return dir;
    }
    
    /**
     * M: 为各目录创建.nomedia文件
     */
    private void createNoMediaFiles() {
        // Repeats one pattern for each app folder: create a .nomedia file if the name is absent,
        // or replace a directory of that name with a file. A single try covers all of them, so the
        // first IOException, such as one from a missing parent folder, skips every later folder.
        try {
            //thumb
            File thumb = new File(thumbDir + ".nomedia");
            if (!new File(thumbDir + ".nomedia").exists()) {
                File file = new File(thumbDir, ".nomedia");
                file.createNewFile();
            } else if (thumb.isDirectory()) {
                thumb.delete();
                File file = new File(thumbDir, ".nomedia");
                file.createNewFile();
            }
            //root
            File per = new File(rootDir + ".nomedia");
            if (!per.exists()) {
                File file = new File(rootDir, ".nomedia");
                file.createNewFile();
            } else if (per.isDirectory()) {
                per.delete();
                File file = new File(rootDir, ".nomedia");
                file.createNewFile();
            }
            //cover
            File cover = new File(coverDir + ".nomedia");
            if (!cover.exists()) {
                File file = new File(coverDir, ".nomedia");
                file.createNewFile();
            } else if (cover.isDirectory()) {
                cover.delete();
                File file = new File(coverDir, ".nomedia");
                file.createNewFile();
            }
            //owner
            File own = new File(ownerDir + ".nomedia");
            if (!own.exists()) {
                File file = new File(ownerDir, ".nomedia");
                file.createNewFile();
            } else if (own.isDirectory()) {
                own.delete();
                File file = new File(ownerDir, ".nomedia");
                file.createNewFile();
            }
            //track
            File track = new File(trackDir + ".nomedia");
            if (!track.exists()) {
                File file = new File(trackDir, ".nomedia");
                file.createNewFile();
            } else if (track.isDirectory()) {
                track.delete();
                File file = new File(trackDir, ".nomedia");
                file.createNewFile();
            }
            //music
            File music = new File(musicDir + ".nomedia");
            if (!music.exists()) {
                File file = new File(musicDir, ".nomedia");
                file.createNewFile();
            } else if (music.isDirectory()) {
                music.delete();
                File file = new File(musicDir, ".nomedia");
                file.createNewFile();
            }
            //waterdefault
            File water = new File(waterDefaultDir + ".nomedia");
            if (!water.exists()) {
                File file = new File(waterDefaultDir, ".nomedia");
                file.createNewFile();
            } else if (water.isDirectory()) {
                water.delete();
                File file = new File(waterDefaultDir, ".nomedia");
                file.createNewFile();
            }
            //videodefault
            File video = new File(videoDefaultDir + ".nomedia");
            if (!video.exists()) {
                File file = new File(videoDefaultDir, ".nomedia");
                file.createNewFile();
            } else if (video.isDirectory()) {
                video.delete();
                File file = new File(videoDefaultDir, ".nomedia");
                file.createNewFile();
            }
            //template
            File template1 = new File(templateDir + ".nomedia");
            if (!template1.exists()) {
                File file = new File(templateDir, ".nomedia");
                file.createNewFile();
            } else if (template1.isDirectory()) {
                template1.delete();
                File file = new File(templateDir, ".nomedia");
                file.createNewFile();
            }
            //sport
            File sportCache = new File(sportCacheDir + ".nomedia");
            if (!sportCache.exists()) {
                File file = new File(sportCacheDir, ".nomedia");
                file.createNewFile();
            } else if (sportCache.isDirectory()) {
                sportCache.delete();
                File file = new File(sportCacheDir, ".nomedia");
                file.createNewFile();
            }
            File sportTmp = new File(sportTmpDir + ".nomedia");
            if (!sportTmp.exists()) {
                File file = new File(sportTmpDir, ".nomedia");
                file.createNewFile();
            } else if (sportTmp.isDirectory()) {
                sportTmp.delete();
                File file = new File(sportTmpDir, ".nomedia");
                file.createNewFile();
            }
            //compress
            File compress = new File(compressDir + ".nomedia");
            if (!compress.exists()) {
                File file = new File(compressDir, ".nomedia");
                file.createNewFile();
            } else if (compress.isDirectory()) {
                compress.delete();
                File file = new File(compressDir, ".nomedia");
                file.createNewFile();
            }
            //carBrand
            File brand = new File(carBrandDir + ".nomedia");
            if (!brand.exists()) {
                File file = new File(carBrandDir, ".nomedia");
                file.createNewFile();
            } else if (brand.isDirectory()) {
                brand.delete();
                File file = new File(carBrandDir, ".nomedia");
                file.createNewFile();
            }
            //resource
            File rsource = new File(resourceDir + ".nomedia");
            if (!rsource.exists()) {
                File file = new File(resourceDir, ".nomedia");
                file.createNewFile();
            } else if (rsource.isDirectory()) {
                rsource.delete();
                File file = new File(resourceDir, ".nomedia");
                file.createNewFile();
            }
            //product
            File product = new File(productDir + ".nomedia");
            if (!product.exists()) {
                File file = new File(productDir, ".nomedia");
                file.createNewFile();
            } else if (product.isDirectory()) {
                product.delete();
                File file = new File(productDir, ".nomedia");
                file.createNewFile();
            }
            //hicar
            File hicar = new File(hicarDir + ".nomedia");
            if (!hicar.exists()) {
                File file = new File(hicarDir, ".nomedia");
                file.createNewFile();
            } else if (hicar.isDirectory()) {
                hicar.delete();
                File file = new File(hicarDir, ".nomedia");
                file.createNewFile();
            }

        } catch (Exception e) {
            VLog.e("StoreMrg",e);
        }
    }

    /**
     * M:获取文件所在目录的缓存目录
     */
    public static String getCacheDirOf(String filePath){
        // Replaces the file name with cache/: /a/b/c.mp4 gives /a/b/cache/. A path with no slash
        // makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        int lastIndex = filePath.lastIndexOf("/");
        return filePath.substring(0, lastIndex)+"/cache/";
    }

    /**
     * Collects device suffixes from the folder names in both the video and image roots. The set
     * merges a device present in both, and the fallback folder contributes other itself.
     */
    public static HashSet<String> listPackageSuffixes() {
        HashSet<String> suffixs = new HashSet<String>();
        File[] videos = new File(dcimVideoDir).listFiles();
        if (videos != null) {
            String videoPrefix = videoOtherPkg.substring(0, videoOtherPkg.lastIndexOf(".") + 1);
            for (File video : videos) {
                String dir = video.getName();
                // The name must be longer than the prefix, and the suffix is the text after the
                // name's last dot, so a folder ending in .AABBCC adds AABBCC.
                if (dir.length() > videoPrefix.length() && dir.startsWith(videoPrefix)) {
                    suffixs.add(dir.substring(dir.lastIndexOf(".") + 1));
                }
            }
        }
        File[] picturePkgs = new File(dcimImageDir).listFiles();
        if (picturePkgs != null) {
            String imgPrefix = imageOtherPkg.substring(0, imageOtherPkg.lastIndexOf(".") + 1);
            for (File picture : picturePkgs) {
                String dir = picture.getName();
                if (dir.length() > imgPrefix.length() && dir.startsWith(imgPrefix)) {
                    suffixs.add(dir.substring(dir.lastIndexOf(".") + 1));
                }
            }
        }
        return suffixs;
    }

    /**
     * 列出所有other包下的图片
     */
    public static List<File> listImageFiles() {
        List<File> imgPkgs = new ArrayList<File>();
        File[] picturePkgs = new File(dcimImageDir).listFiles();
        if (picturePkgs == null) {
            return imgPkgs;
        }
        String otherPrefix = imageOtherPkg.substring(0, imageOtherPkg.lastIndexOf(".") + 1);
        for (File picture : picturePkgs) {
            String dir = picture.getName();
            // The same prefix and length test as listPackageSuffixes, so exactly the packages it
            // reports are scanned here.
            if (dir.length() <= otherPrefix.length() || !dir.startsWith(otherPrefix)) {
                continue;
            }
            File[] pictures = picture.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String dir) {
                    // The second callback argument is the entry name, so this filter drops only
                    // the marker file.
                    if (dir.equals(".nomedia")) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
            if (pictures != null) {
                for (File p : pictures) {
                    if (p.isFile()) {
                        imgPkgs.add(p);
                    }
                }
            }
        }
        return imgPkgs;
    }

    /**
     * M:列出other包下的视频
     */
    public static List<File> listVideoFiles() {
        List<File> videos = new ArrayList<File>();
        File[] videoPkgs = new File(dcimVideoDir).listFiles();
        if (videoPkgs == null) {
            return videos;
        }
        String otherPrefix = videoOtherPkg.substring(0, videoOtherPkg.lastIndexOf(".") + 1);
        for (File video : videoPkgs) {
            String dir = video.getName();
            if (dir.length() <= otherPrefix.length() || !dir.startsWith(otherPrefix)) {
                continue;
            }
            File[] pictures = video.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String dir) {
                    if (dir.equals(".nomedia")) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
            if (pictures != null) {
                for (File p : pictures) {
                    if (p.isFile()) {
                        videos.add(p);
                    }
                }
            }
        }
        return videos;
    }

    /**
     * Falls back to the internal data directory when CommonUtil reports no SD card, otherwise uses
     * external storage; updateStoragePaths bases dataRoot on this value.
     */
    public static String getStorageRoot() {
        String root;
        if (!CommonUtil.sdCardIsAvailable()) {
            root = Environment.getDataDirectory().getAbsolutePath();
        }else{
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return root;
    }

    /**
     * M:获取所有缓存目录的名字
     */
    public static List<String> listCacheNames() {
        List<String> cacheNames = new ArrayList<String>();
        File[] videos = new File(dcimVideoDir).listFiles();
        if (videos != null) {
            String videoPrefix = videoOtherPkg.substring(0, videoOtherPkg.lastIndexOf(".") + 1);
            for (File video : videos) {
                if (video.getName().length() > videoPrefix.length() && video.getName().startsWith(videoPrefix)) {
                    // A package without a cache folder makes list return null, which the check
                    // below turns into no entries.
                    String[] names = new File(video.getAbsolutePath()+"/cache/").list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename.equals(".nomedia")) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    });
                    if (names != null) {
                        for (String name : names) {
                            cacheNames.add(name);
                        }
                    }
                }
            }
        }
        return cacheNames;
    }

    /**
     * Creates every folder the current static paths name. Markers are added only after the folders
     * exist, because createNewFile needs its parent, and the video cache is reset last.
     */
    private void initDirectories() {
        FileUtils.createIfNoExists(dcimAppDir);
        FileUtils.createIfNoExists(dcimImageDir);
        FileUtils.createIfNoExists(dcimVideoDir);
        FileUtils.createIfNoExists(trackCacheDir);
        FileUtils.createIfNoExists(sportCacheDir);
        VLog.udateStoragePath(logDir);

        FileUtils.createIfNoExists(appRoot);
        FileUtils.createIfNoExists(coverDir);
        FileUtils.createIfNoExists(ownerDir);
        FileUtils.createIfNoExists(logDir);
        FileUtils.createIfNoExists(musicDir);
        FileUtils.createIfNoExists(waterDefaultDir);
        FileUtils.createIfNoExists(videoDefaultDir);
        FileUtils.createIfNoExists(templateDir);
        FileUtils.createIfNoExists(rootDir);

        FileUtils.createIfNoExists(tmpDir);
        FileUtils.createIfNoExists(thumbDir);
        FileUtils.createIfNoExists(trackDir);
        FileUtils.createIfNoExists(sportTmpDir);

        FileUtils.createIfNoExists(hicarDir);

        FileUtils.createIfNoExists(ipsDataDir);
        FileUtils.createIfNoExists(cacheDir);
        FileUtils.createIfNoExists(compressDir);
        FileUtils.createIfNoExists(trackTmpDir);
        FileUtils.createIfNoExists(carBrandDir);
        FileUtils.createIfNoExists(resourceDir);
        FileUtils.createIfNoExists(productDir);
        // Creates the other package set that null-device lookups fall back to.
        createPathsForName("other");
        
        createNoMediaFiles();
        resetCacheDir();
        Log.v("StoreMrg","initDirectoryUrl "+appRoot+" "+waterDefaultDir+" "+sportCacheDir);
    }

    //从配置文件读取
    private static void loadLocalConfig(){
        boolean s_api_test = AppConfig.apiTest;
        String serverUpdatePre = null;//升级url前缀
        String serverApiPreHttp = null;//接口url前缀
        String serverApiPreHttps = null;//接口url前缀
        String serverMicApiPrehttp = null;
        String serverMicApiPreHttps = null;
        String serverApiShareHttp = null;
        String serverApiShoppingHttp = null;
        boolean serverApiPreAbroad = false;
        boolean serverApiInnertest = false;
        FileInputStream fis = null;
        try {
            String localConfigPath = cacheRootDir + "config.info";
            File configFile = new File(localConfigPath);
            if(configFile.exists() && configFile.isFile()){
                fis = new FileInputStream(configFile);
            }else{
                // The finally block still runs after this return, so a missing file pushes a null
                // update prefix, null API prefixes and false flags into the configuration.
                return;
            }
            Properties properties = new Properties();
            properties.load(fis);
            String s_update_pre = properties.getProperty("server_update_pre");
            if(s_update_pre!=null) {
                serverUpdatePre = s_update_pre;
            }
            serverApiPreHttp = properties.getProperty("server_api_pre_http");
            serverApiPreHttps = properties.getProperty("server_api_pre_https");
            serverMicApiPrehttp = properties.getProperty("server_mic_api_pre_http");
            serverMicApiPreHttps = properties.getProperty("server_mic_api_pre_https");
            String s_api_pre_port_http = properties.getProperty("server_api_pre_port_http");
            String s_api_pre_port_https = properties.getProperty("server_api_pre_port_https");
            //分享接口
            String s_api_share_http = properties.getProperty("server_api_share_http");
            if(s_api_share_http!=null) {
                serverApiShareHttp = s_api_share_http;
            }
            //商品接口
            String s_api_shopping_http = properties.getProperty("server_api_shopping_http");
            if(s_api_shopping_http!=null) {
                serverApiShoppingHttp = s_api_shopping_http;
            }
            // getProperty returns null for a missing key, and null + "" is the string null, so the
            // flag becomes true only when the key is present with an empty value, as in a line
            // reading server_api_pre_abroad= with nothing after it.
            String s_api_pre_abroad = properties.getProperty("server_api_pre_abroad") + "";
            serverApiPreAbroad = "".equals(s_api_pre_abroad);
            String s_api_test_ = properties.getProperty("server_api_test") + "";
            s_api_test = "true".equals(s_api_test_);
            String s_api_4g_test_ = properties.getProperty("server_api_4g_innertest") + "";
            // The same present-but-empty rule decides the inner-test flag.
            serverApiInnertest = "".equals(s_api_4g_test_);
            String server_api_orderId = properties.getProperty("server_api_orderId");
            String server_api_payMoney = properties.getProperty("server_api_payMoney");
        } catch(Exception e){
            VLog.e("GlobalConfig.initLocalConfigFile", e);
        } finally{
            // Runs on success, early return and exception alike, so values read before a failure
            // are still applied and the rest stay at their defaults.
            IoUtils.closeSilently(fis);
            //升级url前缀
            UpdateUrl.setUpdateUrl(serverUpdatePre);
            ServerApiConfig.configure(serverApiPreHttp, serverApiPreHttps,
            		serverMicApiPrehttp, serverMicApiPreHttps, 
                    serverApiShareHttp, serverApiShoppingHttp, serverApiPreAbroad, serverApiInnertest);
        }
    }

    /**
     * Discards everything cached for video playback: the folder is rebuilt from the current
     * cacheDir, deleted, recreated, and then given to PlayerConfig as both its temporary and cache
     * directory.
     */
    public void resetCacheDir() {
        videoCacheDir = cacheDir + "video/";
        FileUtils.DeleteFolder(videoCacheDir, null);
        FileUtils.createIfNoExists(videoCacheDir);
        PlayerConfig.setTmpDir(videoCacheDir);
        PlayerConfig.setCacheDir(videoCacheDir);
    }

    /**
     * M:空间是否够用
     */
    public boolean isSpaceEnough(final long needSpace) {
        // Delegates entirely to cacheChecker, so the result means whatever
        // SdCardInfo2.hasEnoughSpace reports for the given amount.
        return cacheChecker.hasEnoughSpace(needSpace);
    }

    /**
     * M:清除缓存
     */
    public void clearCache() {
        // Deletes the whole cache tree before recreating its root. resetCacheDir must come
        // afterwards so that the video subfolder exists again and the player points at it.
        FileUtils.DeleteFolder(cacheDir, null);
        new File(cacheDir).mkdirs();
        CacheCleaner.clean();
        resetCacheDir();
    }

    /**
     * M:获取缓存大小
     */
    public long getCacheSize() {
        // Measures the whole tmp cache tree, including the video cache that resetCacheDir manages.
        return FileUtils.getFileSize(new File(cacheDir));
    }

    /**
     * M:初始化
     */
    public void init() {
        // Directories are created from the static paths as they stand at this call.
        initDirectories();
        cacheChecker = new SdCardInfo2();
        // clearCache runs when hasEnoughSpace returns true for the configured appStorageSize, the
        // same call isSpaceLow returns.
        if(cacheChecker.hasEnoughSpace(eventSender.configStore.appStorageSize)){
            clearCache();
        }
    }

    /**
     * Recomputes every static path from the storage root and the external files directory, then
     * loads the local config from the new cache root and runs CacheCleaner.
     */
    public void updateStoragePaths() {
        String suffix = "";
        dataRoot = getStorageRoot();
        // getExternalFilesDir can return null when shared storage is unavailable, in which case
        // getAbsolutePath throws.
        String data = context.getExternalFilesDir(null).getAbsolutePath();
        String appName = data;
        // Derives the suffix from the package-name part of the files path: for
        // /storage/emulated/0/Android/data/com.example.viewer/files, dropping /files and keeping
        // the text from the last dot gives .viewer, so suffix becomes /viewer.
        int index = appName.replace("/files", "").lastIndexOf(".");
        appName = appName.replace("/files", "").substring(index);
        suffix += "/" + appName.substring(1);
        // This one package segment maps to an empty suffix, so the DCIM and data folders get no
        // extra level for it.
        if(suffix.equals("/vcameraclient")){
            suffix = "";
        }
        // The templates are rewritten in place; once the original middle segment is gone, later
        // calls find nothing to replace and leave them as they are.
        if (!suffix.isEmpty()) {
            imageOtherPkg = imageOtherPkg.replace("ddpai", suffix.substring(1));
            videoOtherPkg = videoOtherPkg.replace("ddpai", suffix.substring(1));
            trackOtherPkg = trackOtherPkg.replace("ddpai", suffix.substring(1));
        }
        // With suffix /viewer this gives storage root + /DCIM/viewer/, while appRoot becomes the
        // external files directory itself.
        dcimAppDir = dataRoot + '/' + Environment.DIRECTORY_DCIM + suffix + "/";
        dataAppDir = dataRoot + suffix + "/";
        appRoot = data + "/";
        dcimImageDir = dcimAppDir + imageSubdir;
        dataImageDir = dataAppDir + imageSubdir;
        dcimVideoDir = dcimAppDir + videoSubdir;
        dataAltImageDir = dataAppDir + videoSubdir;
        
        coverDir = appRoot + "cover/";
        ownerDir = appRoot + "owner/";
        logDir = appRoot + "log/";
        musicDir = appRoot + "music/";
        waterDefaultDir = appRoot + "waterdefault/";
        videoDefaultDir = appRoot + "videodefault/";//默认视频存储目录
        rootDir = appRoot + "";//程序根目录
        
        trackDir = appRoot + "track/";//轨迹目录
        thumbDir = appRoot + "thumb/";//缩略图目录
        ipsDataDir = appRoot + "ipsdata/";
        
        cacheRootDir = appRoot + "cacheRoot/";
        trackCacheDir = cacheRootDir + "track/";
        dataTrackDir = dataAppDir + "track/";
        sportCacheDir = trackCacheDir + "sport/";//运动时候的数据存储目录
        sportSrDir = trackCacheDir + "sr/";//设备SR分析数据目录
        tmpDir = appRoot + "tmp/";//临时文件
        
        camerasLogDir = tmpDir + "cameras_log/";//设备日志目录
        equipLogDir = tmpDir + "equip_log/";//设备日志目录
        cacheDir = tmpDir + "cache/";//缓存目录
        compressDir = tmpDir + "compress/";//压缩目录
        trackTmpDir = tmpDir + "track/";//轨迹临时目录
        carBrandDir = tmpDir + "carbrand/";//车辆品牌文件存储目录
        resourceDir = tmpDir + "resource/";//resource目录
        productDir = tmpDir + "product/";//product目录
        templateDir = tmpDir + "template/";//template目录
        sportTmpDir = tmpDir + "sport/";//运动时候临时目录
        hicarDir = tmpDir + "hicar/";//互联汽车临时目录
        // Recomputed here, and resetCacheDir recomputes it the same way from cacheDir.
        videoCacheDir = cacheDir + videoSubdir;

        // Must follow the cacheRootDir assignment above, because it reads config.info from the new
        // location.
        loadLocalConfig();//从配置文件读取
        CacheCleaner.clean();
    }

    public boolean isSpaceLow() {
        // hasEnoughSpace is true when the free MiB are at or below the size, as init and the alarm read it
        return cacheChecker.hasEnoughSpace(eventSender.configStore.appStorageSize);
    }

    public boolean reportSpaceState() {
        // isLow is the negation of isSpaceEnough for the configured appStorageSize, and the same
        // value is sent with the notification and returned.
        boolean isLow = !isSpaceEnough(eventSender.configStore.appStorageSize);
        // 通知
        eventSender.notifyMessage(131331, isLow, false);
        return isLow;
    }

}
