/*
 * Keeps the list of app and device firmware packages that need updating and drives their download,
 * validation and upload. The list is rebuilt either from a server check or from the local
 * database. A check builds one version entry per app and per device model, and requestUpdateInfos
 * fills the server's fields into those same entries. checkDevUpdate then merges them into the
 * database and repopulates needDownInfos, from which downloads pick the big file, the small file
 * or both per model through getDownType and set completion flags on the shared UpdateInfo objects.
 * uploadDeviceFw later sends a validated package's MD5 to the device and uploads the file, while
 * the flags checking, downloadingAll, uploading and fwDownloading keep each flow from starting
 * twice, and onRelease must run first because it creates the list, the database helper and the
 * server client.
 */
package app.update3;

import android.content.Context;

import app.command.CommandResult;
import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.download.FwDownloader;
import app.download.http.FileUploader;
import listeners.DownloadListener;
import app.download.listener.DownloadProgressListener;
import listeners.UploadCallback;
import app.locale.LanguageMgr;
import app.media.DownloadTask2;
import app.security.DeviceCallback;
import app.security.PlaybackListener;
import app.serverapi.ApiResult;
import app.service.BaseService;
import app.service.MsgListener;
import app.status.StorageManager;
import app.update.UpdateChecker;
import app.update.UpdateInfoProvider;
import app.update2.UpdateInfo;
import config.Constants;

import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MD5Utils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.bean.VTask;

import errors.CodeException;

import remote.CameraCommand;
import remote.RemoteCommandExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 升级模块 */
public class UpdateManager extends BaseService implements PlaybackListener, MsgListener, DeviceCallback {
    /**
     * Guard flags that pool threads read and write without locking: checking spans a whole version
     * check, downloadingAll spans a whole downloadAllNeeded pass, and uploading spans one
     * uploadDeviceFw run.
     */
    public boolean checking = false;
    public boolean downloadingAll = false;
    public boolean uploading = false;
    /**
     * Downloader of the file currently in flight; msgArrival reads it into a local before stopping
     * it, because startDownloadFw sets it back to null in its finally block.
     */
    private FwDownloader fwDownloader = null;
    private UpdateChecker updateApi;
    /**
     * Database helper; every lookup and save of a package's state goes through a model string with
     * queryByModel and updateByModel.
     */
    public UpdateInfoProvider updateDao;
    /**
     * Listener that startDownloadFw forwards start, progress, success and error to; it is copied
     * to a local before each use so a reassignment between the null check and the call cannot
     * break it.
     */
    public DownloadProgressListener progressListener;
    private FileUploader fwUploader;
    /**
     * When false, checkVersion does nothing; doCheckVersion itself does not look at this flag.
     */
    public boolean allowCheck = true;
    /**
     * Set by startDownloadFw only when the package's model is the app model, so it blocks a second
     * download while an app package is being fetched but not while a device package is.
     */
    public boolean fwDownloading = false;
    //暂停自动检测升级
    public boolean paused = false;

    /**
     * Packages that currently need an update, rebuilt by checkDevUpdate and
     * forceRefreshUpdateInfo; it is null until onRelease creates it as a synchronized list, and
     * readers copy it with addAll first, which takes the snapshot under the list's lock so their
     * loops are not disturbed by a concurrent clear.
     */
    public List<UpdateInfo> needDownInfos;

    public UpdateManager(Context context) {
        super(context);
    }

    /**根据当前系统语言返回描述信息，如果描述信息为空，则返回服务器默认描述信息*/
    private String getDescByLanguage(UpdateInfo updateInfo){
        // Each branch matches one exact language tag; an unlisted tag, or a listed tag whose
        // localized text is empty, falls back to the server's default des, e.g. de_DE with an
        // empty desDe returns des.
        String updateDesc = "";

        if("en_US".equals(LanguageMgr.getCurrentLanguageTag())){
            updateDesc = updateInfo.desEn;
        }else if("zh_CN".equals(LanguageMgr.getCurrentLanguageTag())){
            updateDesc = updateInfo.desCn;
        }else if("zh_TW".equals(LanguageMgr.getCurrentLanguageTag())){
            updateDesc = updateInfo.desCnt;
        }else if("ru_RU".equals(LanguageMgr.getCurrentLanguageTag())){
            updateDesc = updateInfo.desRu;
        }else if("pt_PT".equals(LanguageMgr.getCurrentLanguageTag())){
            updateDesc = updateInfo.desPt;
        }else if("es_ES".equals(LanguageMgr.getCurrentLanguageTag())){
            updateDesc = updateInfo.desEs;
        }else if("de_DE".equals(LanguageMgr.getCurrentLanguageTag())){
            updateDesc = updateInfo.desDe;
        }else if("it_IT".equals(LanguageMgr.getCurrentLanguageTag())){
            updateDesc = updateInfo.desIt;
        }else if("fr_FR".equals(LanguageMgr.getCurrentLanguageTag())){
            updateDesc = updateInfo.desFr;
        }
        if(StringUtils.isEmpty(updateDesc)){
            updateDesc = updateInfo.des;
        }
        return updateDesc;
    }

    /**
     * 将设备型号转换为显示名称
     * @param name
     * @return
     */
    private String normalizeDevName(String name) {
        // Null or empty input gives an empty string; one exact model string maps to a fixed
        // display name, any other name containing the fixed prefix has every occurrence of it
        // removed (so the result can start with a space), and all other names pass through
        // unchanged.
        String displayName = "";
        if (StringUtils.isEmpty(name))
            return displayName;
        if (name.equals("DDPai miniONE_JAC")) {
            displayName = "途记宝";
        }else if (name.contains("DDPai")) {
            displayName = name.replace("DDPai", "");
        } else
            displayName = name;
        return displayName;
    }

    /**
     * 设置更新类型信息
     * type取值为2标识只下载小包数据文件，其它情况下都下载大包数据
     * @param info
     * @param type
     */
    private void markDownloadType(UpdateInfo info, int type) {
        // Used after a failed or invalid download to reset only the half that failed: type 2
        // resets the small package, types 0 and 1 both reset the big one.
        if (type == 2) {
            info.resetDownload(2);
        } else {
            info.resetDownload(1);
        }
    }

    /**
     * 先处理APP版本检测，后处理设备版本检测，包括大包数据及小包数据的检测
     * @param result
     */
    private void checkDevUpdate(List<UpdateInfo> result) {
        // Called only from the background part of doCheckVersion with the list requestUpdateInfos
        // just filled; the shared list is cleared first, so even a null result leaves no stale
        // entries behind.
        VLog.d("UpdateMgr","checkDevUpdate allNeedDownInfos.clear():");
        needDownInfos.clear();
        if (result == null)
            return;

        //只取一个APP最新的升级信息版本
        if (AppConfig.hasSecondApp) {
            List<UpdateInfo> appUpdateInfos = new ArrayList<UpdateInfo>();
            UpdateInfo latestApp = null;
            for (UpdateInfo info : result) {
                if (isDownloadUrlEmpty(info)) {
                    continue;
                }
                if (info.updateType == 0) {
                    appUpdateInfos.add(info);
                    if (latestApp == null || isLowerVersion(latestApp.version, info.version)) {
                        latestApp = info;
                    }
                }
            }
            if (latestApp != null) {
                latestApp.model = AppConfig.productType.getAppModel();
                result.removeAll(appUpdateInfos);
                result.add(latestApp);
            }
        }

        //判断是否存在可更新设备
        List<Device> devices = AppServices.getInstance().deviceManager.getDevices();
        List<Device> tmpDevs = new ArrayList<>();
        tmpDevs.addAll(devices);
        for (UpdateInfo info : result) {
            if (isDownloadUrlEmpty(info)) {
                continue;
            }
            // The database row is inserted when missing or overwritten, keeping its primary key,
            // when version or MD5 changed; from here on dbInfo is the object that gets flagged and
            // added.
            if (info.updateType == 0) {
                if (!info.model.equals(AppConfig.productType.getAppModel())) {
                    continue;
                }
                //App更新检测
                UpdateInfo dbInfo = updateDao.queryByModel(AppConfig.productType.getAppModel());
                if(dbInfo == null){
                    updateDao.insert(info);
                    dbInfo = info;
                }else if (isNeedUpdateDbInfo(dbInfo, info)) {
                    info.id = dbInfo.id;//重新设置数据库主键ID
                    updateDao.updateByModel(info);
                    dbInfo = info;
                }
                VLog.d("UpdateMgr", "----checkDevUpdate---info.version:"+info.version +" AppLib.getInstance().appVer:"+AppServices.getInstance().tag +
                        "  AppLib.getInstance().appVer.equalsIgnoreCase(info.version):"+AppServices.getInstance().tag.equalsIgnoreCase(info.version));
                // The comparison is stored into isNeedUpdate and used as the condition at once;
                // when the app package is needed but its local file is gone, the download state is
                // reset and a fresh relative file name is saved, built as model + "/big/" + the
                // last URL segment including its leading slash.
                if (dbInfo.isNeedUpdate = isLowerVersion(AppServices.getInstance().tag, dbInfo.version)) {
                    needDownInfos.add(dbInfo);
                    File file = new File(dbInfo.localFilePath);
                    if(!file.exists()){
                        dbInfo.resetDownload(0);
                        dbInfo.isDownload = false;
                        dbInfo.fileName = info.model + "/big/" + info.downloadUrl.substring(info.downloadUrl.lastIndexOf("/"));
                        updateDao.updateByModel(dbInfo);
                    }
                }
                VLog.v("UpdateMgr", "current." + "app.version:" + AppServices.getInstance().tag + " server.info:" + info);
            } else if (info.updateType == 1 || info.updateType == 2) {
                // Big and small changes are checked separately: a new version or big MD5 resets
                // the big download state, a new version or small MD5 resets the small one, and
                // when the version changed both run on the same object, so the saved row carries
                // both resets.
                VLog.v("UpdateMgr", info.toString());
                //更新数据库
                UpdateInfo dbInfo = updateDao.queryByModel(info.model);
                if(dbInfo == null){
                    //还没有此Model的升级信息，插入到数据库中
                    updateDao.insert(info);
                    dbInfo = info;
                }else{
                    if (isNeedUpdateDbInfo(dbInfo, info)) {
                        VLog.v("UpdateMgr","isNeedUpdateDbInfo(dbInfo, info)");
                        info.id = dbInfo.id;//重新设置数据库主键ID
                        info.resetDownload(1);
                        updateDao.updateByModel(info);
                        dbInfo = info;
                    }
                    if (isNeedUpdateDbPartInfo(dbInfo, info)) {
                        VLog.v("UpdateMgr","isNeedUpdateDbPartInfo(dbInfo, info)");
                        info.id = dbInfo.id;//重新设置数据库主键ID
                        info.resetDownload(2);
                        updateDao.updateByModel(info);
                        dbInfo = info;
                    }
                }
                //设备更新检测
                Iterator<Device> ite = tmpDevs.iterator();
                while (ite.hasNext()) {
                    Device dev = ite.next();
                    if (dev.isBoundToOtherPhone() || dev.isRelayLeaf())
                        continue;
                    if (dbInfo.model.equalsIgnoreCase(dev.model)) {
                        if(isLowerVersion(dev.version, dbInfo.version)){
                            dbInfo.isNeedUpdate = true;
                            needDownInfos.add(dbInfo);
                            // A missing local file resets only that half and rebuilds its relative
                            // name; e.g. model M1 with a URL ending in /fw.bin gives
                            // M1/big/fw.bin. A present file sets the downloaded flag instead, in
                            // memory only, since that branch does not save.
                            File file = new File(dbInfo.localFilePath);
                            if(!file.exists()){
                                //如果本地不存在升级数据，则重新下载到本地
                                dbInfo.resetDownload(0);
                                dbInfo.isDownload = false;
                                dbInfo.fileName = dbInfo.model+"/big"+dbInfo.downloadUrl.substring(dbInfo.downloadUrl.lastIndexOf("/"));
                                updateDao.updateByModel(dbInfo);
                            }
                            else{
                                dbInfo.isDownload = true;
                            }
                            file = new File(dbInfo.localPartFilePath);
                            if(!file.exists()){
                                //重新下载小包数据到本地
                                dbInfo.resetDownload(2);
                                dbInfo.isPartDownload = false;
                                // The small file name is rebuilt only when a small-package URL
                                // exists; without one, the entry keeps whatever filePartName it
                                // had.
                                if(!StringUtils.isEmpty(dbInfo.downPartLoadUrl)) {
                                    dbInfo.isPartDownload = false;
                                    dbInfo.filePartName =  dbInfo.model+"/small"+dbInfo.downPartLoadUrl.substring(dbInfo.downPartLoadUrl.lastIndexOf("/"));
                                }
                                updateDao.updateByModel(dbInfo);
                            }else{
                                dbInfo.isPartDownload = true;
                            }
                        }
                        VLog.v("UpdateMgr", "current." + "acme.dev.version:" + dev.version + " server.info:" + info);
                    }else if(dbInfo.model.equalsIgnoreCase(dev.legalInfo)){
                        //检测增强认证
                        File file =null;
                        // A newer certification version queues the package and resets its big
                        // download when the file is missing; failing that, a device reporting
                        // extraFlag 1 still queues it without touching the file state.
                        if (isLowerVersion(dev.eDogExtra, dbInfo.version)) {
                            dbInfo.isNeedUpdate = true;
                            needDownInfos.add(dbInfo);
                            file = new File(dbInfo.localFilePath);
                            VLog.d("UpdateMgr", "file.exists():" + file.exists());
                            if(!file.exists()){
                                dbInfo.resetDownload(1);
                                if (dbInfo.downloadUrl != null) {
                                    dbInfo.isDownload = false;
                                    dbInfo.fileName = dbInfo.model+"/big"+dbInfo.downloadUrl.substring(dbInfo.downloadUrl.lastIndexOf("/"));
                                }
                                updateDao.updateByModel(dbInfo);
                            } else{
                                VLog.d("UpdateMgr", "info.isDownload:" + info.isDownload);
                                dbInfo.isDownload = true;
                            }
                            VLog.d("UpdateMgr", "info.isDownload:" + info.isDownload);
                        } else if(dev.extraFlag == 1){
                            //设备标记需要更新
                            dbInfo.isNeedUpdate = true;
                            needDownInfos.add(dbInfo);
                        }
                        VLog.v("UpdateMgr", "current."+"acme.edog.version:" + dev.eDogExtra + " server.info:" + info);
                    }
                }
            }
        }
        VLog.d("UpdateMgr","after checkDevUpdate debugInfos:"+updateDao.queryAll().toString());
    }

    /**
     * Builds one size and progress record for the small file (type 2) or the big file (type 1);
     * any other type adds nothing. In foreground mode a file that exists and is flagged downloaded
     * is left out, so totals cover only remaining work, while background mode lists every file.
     */
    private void addDownloadTask(List<DownloadTask2> tasks, UpdateInfo info, int type, boolean inBackground) {
        DownloadTask2 task = new DownloadTask2();
        if (2 == type) {
            task.totalSize = info.partFileSize;
            task.downloadedSize = info.curPartDownloadSize;
            task.path = info.localPartFilePath;
            if (null != info.localPartFilePath && new File(info.localPartFilePath).exists() && info.isPartDownload) {
                if (!inBackground)
                    return;
            }
        } else if (1 == type) {
            task.totalSize = info.fileSize;
            task.downloadedSize = info.curDownloadSize;
            task.path = info.localFilePath;
            if (null != info.localFilePath && new File(info.localFilePath).exists() && info.isDownload) {
                if (!inBackground)
                    return;
            }
        } else {
            return;
        }
        tasks.add(task);
    }

    /**
     * True when stored and new versions differ ignoring case, or when they are equal and both big
     * MD5s are present but differ; equal versions with either MD5 missing count as unchanged. E.g.
     * 1.2 against 1.2 with MD5s a1 and b2 gives true, and 1.2 against 1.2 with a null stored MD5
     * gives false.
     */
    private boolean isNeedUpdateDbInfo(UpdateInfo dbinfo, UpdateInfo newinfo) {
        boolean result = true;
        if(dbinfo.version.equalsIgnoreCase(newinfo.version)){
            //版本一致
            if(dbinfo.md5Code != null
                    && newinfo.md5Code != null
                    && !dbinfo.md5Code.equals(newinfo.md5Code)){
                //MD5码不一致
                result = true;
            }else{
                result = false;
            }
        }else{
            //版本不一致的情况
            result = true;
        }
        return result;
    }


    private boolean isDownloadUrlEmpty(UpdateInfo info){
        // Null and the empty string are treated alike, and both refresh paths ignore such entries.
        return info.downloadUrl == null || "".equals(info.downloadUrl);
    }
    /**
     * 判断版本号大小,false为curVer大于或等于inVer，true为curVer小于inVer
     * @param curVer
     * @param inVer
     * @return
     */
    public static boolean isLowerVersion(String curVer, String inVer) {
        // A missing current version always counts as lower and a missing target never does; the
        // current version is tested first, so both empty gives true. Otherwise only the sign of
        // versionCompare matters: negative means lower, zero or positive means up to date.
        if(StringUtils.isEmpty(curVer)){
            return true;
        }
        if(StringUtils.isEmpty(inVer)){
            return false;
        }
        int result = CommonUtil.versionCompare(curVer, inVer);
        VLog.v("UpdateMgr","isLower curVer = "+curVer+",inVer = "+inVer+",  CommonUtil.versionCompare rst = "+result);
        if(result >= 0){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Same rule as isNeedUpdateDbInfo but on the small-package MD5s; a version change makes both
     * checks return true.
     */
    private boolean isNeedUpdateDbPartInfo(UpdateInfo dbinfo, UpdateInfo newinfo) {
        boolean result = true;
        if(dbinfo.version.equalsIgnoreCase(newinfo.version)){
            //版本一致
            if(dbinfo.md5PartCode != null
                    && newinfo.md5PartCode != null
                    && !dbinfo.md5PartCode.equals(newinfo.md5PartCode)){
                //MD5码不一致
                result = true;
            }else{
                result = false;
            }
        }else{
            //版本不一致
            result = true;
        }
        return result;
    }
    /**
     * Appends the name directly to tmpDir, then compares canonical paths so any name that resolves
     * outside the temporary directory gives null; e.g. with tmpDir /data/tmp/, the name ../a.bin
     * resolves to /data/a.bin, which lacks the /data/tmp/ prefix. The separator is appended to the
     * prefix so a sibling such as /data/tmpx is not accepted, and path errors also give null.
     */
    private static File resolveTmpFile(String name) {
        File file = new File(StorageManager.tmpDir + name);
        try {
            String basePath = new File(StorageManager.tmpDir).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix)) {
                return null;
            }
        } catch (IOException e) {
            VLog.e("UpdateMgr", e);
            return null;
        }
        return file;
    }

    /**
     * Checks the file named by filePartName (type 2) or fileName (any other type) inside the
     * temporary directory, not localFilePath. An existing file with no server MD5 is accepted as
     * is; otherwise its MD5 must equal the server value ignoring case, and a type other than 0, 1
     * or 2 with an existing file always ends false.
     */
    public static boolean isFileValid(UpdateInfo info, int type) {
        File fwFile = null;
        if(type == 2){
            String partName = info.filePartName;
            fwFile = resolveTmpFile(partName);
        }else{
            String name = info.fileName;
            fwFile = resolveTmpFile(name);
        }
        if (fwFile == null) {
            return false;
        }
        VLog.v("UpdateMgr", "fwFile.getAbsolutePath():" + fwFile.getAbsolutePath() + " type:" + type);
        if (!fwFile.exists()) {
            return false;
        }
        if(((type == 1) || (type == 0)) && StringUtils.isEmpty(info.md5Code)){
            return true;
        }
        if(type == 2 && StringUtils.isEmpty(info.md5PartCode)){
            return true;
        }
        String md5code = MD5Utils.getFileMd5(fwFile);
        VLog.v("UpdateMgr", StorageManager.tmpDir + info.fileName + "--" + "md5:" + "::file:" + md5code + ", server:" + info.md5Code + " ver.md5PartCode"+info.md5PartCode);
        if(((type == 1) || (type == 0)) && info.md5Code.equalsIgnoreCase(md5code))
            return true;
        if(type == 2 && info.md5PartCode.equalsIgnoreCase(md5code))
            return true;
        return false;
    }

    /**
     * Runs on a pool thread from downloadAllAsync; while downloadingAll is set, checkVersion also
     * backs off.
     */
    private void downloadAllNeeded() {
        //有App升级、固件升级、以及敏感区设备升级包都不为空，并且都不需要重新下载，则不需要再下载
        //判断两种固件是否已经下载完毕
        if (downloadingAll || needDownInfos.isEmpty())
            return;
        downloadingAll = true;
        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        // Works on a sorted copy, so files are requested in UpdateInfo's natural order and later
        // changes to the shared list do not affect this pass.
        Collections.sort(toFetchInfos);
        for (UpdateInfo info : toFetchInfos) {
            // Skips finished packages: with no split version only the big file is needed, with one
            // both flags must be set. && binds tighter than ||, so the condition reads as those
            // two alternatives.
            if (info.isDownload && info.partVersion.equals("")
                    || !"".equals(info.partVersion) && info.isDownload && info.isPartDownload) {
                continue;
            }
            // With no split version the big file is fetched as type 0, which startDownloadFw and
            // isFileValid treat the same as type 1.
            if ("".equals(info.partVersion)) {
                //下载大包数据
                startDownloadFw(info, 0);
            } else {
                // Otherwise getDownType decides from the connected devices of that model; e.g. a
                // result of 3 fetches whichever of the two files is not yet flagged.
                int downType = getDownType(info);
                VLog.d("UpdateMgr","downType:" + downType);
                if (downType == UPDATE_TYPE_ALL) {
                    //下载大包数据
                    if (!info.isDownload) {
                        startDownloadFw(info, 1);
                    }
                    if(!info.isPartDownload){
                        //下载小包数据
                        startDownloadFw(info, 2);
                    }
                } else if (downType == UPDATE_TYPE_PART) {
                    if (!info.isPartDownload) {
                        //下载小包数据
                        startDownloadFw(info, 2);
                    }
                } else if (downType == UPDATE_TYPE_BIG) {
                    if (!info.isDownload) {
                        startDownloadFw(info, 1);
                    }
                }
            }
        }
        // Both messages are sent after the loop whether or not any download succeeded, and the
        // flag is cleared only after them.
        AppServices.getInstance().deviceManager.dispatchMessage(262147, null);
        dispatchMessage(459012, null);
        downloadingAll = false;
    }

    /**
     * Builds the request list: one app entry at the running app version, a second one for the
     * secondary app model if configured, then one entry per device model and one per certification
     * model, each at the lowest version among connected devices. E.g. two devices of model A at
     * 1.2 and 1.1 give a single A entry at 1.1. Relay leaves are skipped, and certification
     * entries are made only for devices with a non-empty legalInfo.
     */
    private List<UpdateInfo> buildCheckInfos() {
        //读取最新的设备及手机端版本信息，之后才进入版本检测流程
        //APP 版本号:AppVersion
        List<UpdateInfo> infos = new ArrayList<>();
        {
            UpdateInfo app_info = new UpdateInfo();
            app_info.updateType = 0;
            app_info.model = AppConfig.productType.getAppModel();
            app_info.version = AppServices.getInstance().tag;
            infos.add(app_info);
        }
        if (AppConfig.hasSecondApp) {
            UpdateInfo app_info2 = new UpdateInfo();
            app_info2.updateType = 0;
            app_info2.model = AppConfig.productType.getSecondAppModel();
            app_info2.version = AppServices.getInstance().tag;
            infos.add(app_info2);
        }
        //遍历设备，同一型号取最低的版本，增强认证也按型号同样处理
        List<Device> devices = AppServices.getInstance().deviceManager.getDevices();
        List<UpdateInfo> devInfos = new ArrayList<UpdateInfo>();
        List<UpdateInfo> devPartInfos = new ArrayList<UpdateInfo>();
        for (Device dev : devices) {
            if (dev.isRelayLeaf()) continue;
            boolean shouldAdd = true;
            boolean shouldAddPart = true;
            for (UpdateInfo info : devInfos) {
                if (dev.model != null && dev.model.equalsIgnoreCase(info.model)) {
                    if (isLowerVersion(dev.version, info.version))
                        info.version = dev.version;
                    shouldAdd = false;
                }
            }
            for (UpdateInfo info : devPartInfos) {
                if (dev.legalInfo != null && dev.legalInfo.equalsIgnoreCase(info.model)) {
                    if (isLowerVersion(dev.eDogExtra, info.version))
                        info.version = dev.eDogExtra;
                    shouldAddPart = false;
                }
            }
            if (shouldAdd) {
                UpdateInfo info = new UpdateInfo();
                info.updateType = 1;
                info.model = dev.model;
                info.version = dev.version;
                devInfos.add(info);
            }
            if (shouldAddPart && !StringUtils.isEmpty(dev.legalInfo)) {
                UpdateInfo info = new UpdateInfo();
                info.updateType = 2;
                info.model = dev.legalInfo;
                info.version = dev.eDogExtra;
                devPartInfos.add(info);
            }
        }
        infos.addAll(devInfos);
        infos.addAll(devPartInfos);
        return infos;
    }

    /**
     * Builds the update text from needDownInfos in three sections, joined as app, then devices,
     * then certification packages. A null onlineDev lists every device and certification entry;
     * otherwise an entry stays only when its model matches the device's model or legalInfo and the
     * device's version is lower than the package's. Empty localized text falls back to title, and
     * literal backslash-n sequences in server text become real line breaks.
     */
    public String buildUpdateDesc(String title, Device onlineDev) {
        StringBuilder partInfos = new StringBuilder();
        StringBuilder devInfos = new StringBuilder();

        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        String app_info = "";
        for (UpdateInfo info : toFetchInfos) {
            if (info.updateType == 0) {
                if (AppConfig.productType.getAppModel().equals(info.model)) {
                    String updateDesc = getDescByLanguage(info);
                    if (StringUtils.isEmpty(updateDesc))
                        app_info = "App\n-----------------\n" + title + "\n";
                    else
                        app_info = "App\n- - - - - - - - - - - - - - -\n" + updateDesc.replace("\\n", "\n") + "\n";
                }
            }else if(info.updateType == UPDATE_TYPE_PART) {
                //增强认证升级提示内容
                if ((onlineDev != null && !info.model.equals(onlineDev.legalInfo)) ||
                        (onlineDev != null && !isLowerVersion(onlineDev.version, info.version)))
                    continue;
                partInfos.append("\n" + info.model + "\n- - - - - - - - - - - - - - -\n");
                String updateDesc = getDescByLanguage(info);
                if (StringUtils.isEmpty(updateDesc)) {
                    partInfos.append(title);
                } else {
                    partInfos.append(updateDesc.replace("\\n", "\n"));
                }
                partInfos.append("\n");
            }else {
                if ((onlineDev != null && !info.model.equals(onlineDev.model)) ||
                        (onlineDev != null && !isLowerVersion(onlineDev.version, info.version)))
                    continue;
                devInfos.append("\n" + normalizeDevName(info.model) + "\n- - - - - - - - - - - - - - -\n");
                String updateDesc = getDescByLanguage(info);
                if (StringUtils.isEmpty(updateDesc)) {
                    devInfos.append(title);
                } else {
                    devInfos.append(updateDesc.replace("\\n", "\n"));
                }
                devInfos.append("\n");
            }
        }
        // For a root node, entries matching its first child are appended too, with the same model
        // and version checks made against the child; a missing child adds nothing.
        if (onlineDev != null && onlineDev.isRootNode()) {
            Device child = onlineDev.getFirstChild();
            List<UpdateInfo> allNeedDownInfos = new ArrayList<UpdateInfo>();
            allNeedDownInfos.addAll(needDownInfos);
            for (UpdateInfo info : allNeedDownInfos) {
                //增强认证升级提示内容
                if (info.updateType == UPDATE_TYPE_PART) {
                    if (child == null || !info.model.equals(child.legalInfo) || !isLowerVersion(child.version, info.version))
                        continue;
                    partInfos.append("\n" + info.model + "\n- - - - - - - - - - - - - - -\n");
                    String updateDesc = getDescByLanguage(info);
                    if (StringUtils.isEmpty(updateDesc)) {
                        partInfos.append(title);
                    } else {
                        partInfos.append(updateDesc.replace("\\n", "\n"));
                    }
                    partInfos.append("\n");
                }else{
                    if (child == null || !info.model.equals(child.model) || !isLowerVersion(child.version, info.version))
                        continue;
                    devInfos.append("\n" + normalizeDevName(info.model) + "\n- - - - - - - - - - - - - - -\n");
                    String updateDesc = getDescByLanguage(info);
                    if (StringUtils.isEmpty(updateDesc)) {
                        devInfos.append(title);
                    } else {
                        devInfos.append(updateDesc.replace("\\n", "\n"));
                    }
                    devInfos.append("\n");
                }

            }
        }
        return app_info + devInfos.toString() + partInfos.toString();
    }

    @Override
    public void createSample() {
        // Rebuilds the pending list from the database, then removes any earlier playback-listener
        // registration before adding this one again.
        forceRefreshUpdateInfo();
        AppServices.getInstance().deviceManager.removeListener((PlaybackListener) this);
        AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
    }

    @Override
    public void onDeviceDisconnected(Device device) {

    }

    public void uploadDeviceFw(final Device device, final UploadCallback callback) {
        VLog.d("UpdateMgr", "uploadDeviceFw device:" + device.toString());
        // One upload at a time: a call while uploading is set returns without touching the
        // callback, and the pool task clears the flag in onEnd. Inside the task every failure path
        // reports callback.onError(null), and success is left to the uploader's use of the
        // callback.
        if (uploading) {
            VLog.w("UpdateMgr", "uploadDeviceFw" + "-------------------");
            return;
        }
        uploading = true;
        VThreadPool.start(new VRunnable("upload_updatefile") {
            @Override
            protected void onEnd() {
                super.onEnd();
                uploading = false;
            }

            @Override
            public void vrun() {
                try {
                    VLog.d("UpdateMgr", "uploadDeviceFw device:" + device.toString());
                    // When the device's main firmware is not behind the stored version, only the
                    // certification package is uploaded, looked up by legalInfo; otherwise the key
                    // is extraTag for the Custom_DOD product type and model for all others.
                    boolean edogOnly = !hasNewDevVersion(device);
                    UpdateInfo info = updateDao.queryByModel(edogOnly ? device.legalInfo : AppConfig.productType == AppConfig.ProductType.Custom_DOD ? device.extraTag : device.model);
                    if (info == null) {
                        if (callback != null) {
                            callback.onError(null);
                        }
                        return;
                    }
                    File file = null;
                    //处理部分更新操作
                    boolean isUpPart = false;
                    if (!edogOnly) {
                        // isUpPart picks the small file when the device is at or above the split
                        // version; both paths require the local file to exist and pass isFileValid
                        // for its type before anything is sent.
                        isUpPart = isPartUpdateNeeded(device, info);
                        VLog.d("UpdateMgr", "isPartUp:" + isUpPart);
                    }
                    if (edogOnly || !isUpPart) {
                        file = new File(info.localFilePath);
                        if (!file.exists()) {
                            if (callback != null) {
                                callback.onError(null);
                            }
                            return;
                        }
                        if (!isFileValid(info, 1)) {
                            if (callback != null) {
                                callback.onError(null);
                            }
                            return;
                        }
                    } else if (isUpPart) {
                        file = new File(info.localPartFilePath);
                        if (!file.exists()) {
                            if (callback != null) {
                                callback.onError(null);
                            }
                            return;
                        }
                        if (!isFileValid(info, 2)) {
                            if (callback != null) {
                                callback.onError(null);
                            }
                            return;
                        }
                    }

                    // The MD5 goes to the device before the file. On that one specific fault
                    // number, the small-package path falls back to sending the big-package MD5 and
                    // the big path sends it again, and any nonzero fault left after that aborts.
                    CommandResult retData = null;
                    if(isUpPart){
                        retData = AppServices.getInstance().deviceManager.sendPartMd5Code(device, info);
                        if (retData.faultNo == 1996488773) {
                            retData = AppServices.getInstance().deviceManager.sendMd5Code(device, info);
                        }
                    }else{
                        retData = AppServices.getInstance().deviceManager.sendMd5Code(device, info);
                        if (retData.faultNo == 1996488773) {
                            retData = AppServices.getInstance().deviceManager.sendMd5Code(device, info);
                        }
                    }

                    if (retData.faultNo != 0) {
                        if (callback != null) {
                            callback.onError(null);
                        }
                        return;
                    }
                    // By default the target is the device's UploadFile endpoint on the default
                    // port; Custom_DOD instead asks the device for an upload URL, then uploads to
                    // its directory with overwrite=1 under the file name taken from that URL.
                    String uploadUrl = String.format("http://%s:%d/UploadFile", device.ipAddr, Constants.DEFAULT_PORT);
                    if (AppConfig.productType == AppConfig.ProductType.Custom_DOD) {
                        retData = RemoteCommandExecutor.executeCommand(device, CameraCommand.DEV_QUERY_UPDATE_UPLOAD_URL, null);
                        if (retData.faultNo != 0) {
                            if (callback != null) {
                                callback.onError(null);
                            }
                            return;
                        }
                        uploadUrl = retData.dataStr;
                    }
                    fwUploader = new FileUploader();
                    if (AppConfig.productType == AppConfig.ProductType.Custom_DOD) {
                        fwUploader.upload(FileUtils.getFileUrlNoName(uploadUrl) + "?overwrite=1", FileUtils.getFileName(uploadUrl), file, callback);
                    } else {
                        VLog.d("UpdateMgr", "fwUploader.startUpload uploadUrl:" + uploadUrl.toString());
                        fwUploader.upload(uploadUrl, file, callback);
                    }
                } catch (Exception e) {
                    VLog.e("UpdateMgr", e);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }
            }
        });
    }

    public void checkVersion(final boolean notify) {
        // Skipped while a check or a full download pass is running, for one excluded product type,
        // when updates are disabled, or when allowCheck is false; otherwise the check runs on a
        // pool thread.
        if(checking || downloadingAll || AppConfig.productType == AppConfig.ProductType.Custom_philips || !AppConfig.isUpdateEnabled()) {
            VLog.v("UpdateMgr", "the check version has started.");
            return;
        }
        if (!allowCheck) {
            VLog.v("UpdateMgr", "not allow check version info.");
            return;
        }
        VThreadPool.start(new VRunnable("checkver_updatefile") {
            @Override
            public void vrun() {
                doCheckVersion(notify);
            }
        });
    }

    /** 设备版本不低于小包分界版本时只需升级小包 */
    public boolean isPartUpdateNeeded(Device device, UpdateInfo info) {
        // Without a split version the big package is needed. Otherwise a device at or above it
        // needs only the small package: split 2.0 with device 2.1 gives true, device 1.9 gives
        // false, and an empty device version counts as lower, so false.
        if (StringUtils.isEmpty(info.partVersion))
            return false;
        return !isLowerVersion(device.version, info.partVersion);
    }

    @Override
    public void onStart3() {

    }

    @Override
    public void onStop2(Device device) {
        // Unless paused, rebuilds the pending list from the database without a network call and
        // sets the device's loginType update flag.
        VLog.v("UpdateMgr", "connected start");
        if (!paused) {
            forceRefreshUpdateInfo();
            refreshUpdateFlag(device);
        }
        VLog.v("UpdateMgr", "connected end");
    }

    //检测结束后是否需要再发送检测完成通知
    public static boolean pendingCheckNotify;

    public void doCheckVersion(final boolean notify) {
        // Returns at once while another check holds checking; being public, it can also be called
        // directly without checkVersion's other guards. The request list is built on the calling
        // thread, doBackground sends it, and only a 0 result merges into the database and
        // needDownInfos; 1002 is passed through, and any other result or an exception becomes -1.
        if (checking)
            return;
        checking = true;
        final List<UpdateInfo> infos = buildCheckInfos();
        VLog.d("UpdateMgr","before check version from server:infos:" + infos.toString());
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object param) {
                try {
                    int ret = requestUpdateInfos(infos);
                    if (ret == 0) {
                        checkDevUpdate(infos);
                        return 0;
                    } else if (ret == 1002)// 服务暂停使用的状态
                        return 1002;
                } catch (Exception e) {
                    VLog.e("UpdateMgr", e);
                }
                return -1;
            }

            @Override
            protected void doPost(Integer res) {
                VLog.v("UpdateMgr", "doUdpateVersionCheck:" + res);
                // On success, notify starts the automatic download of everything pending. On
                // failure the pending list is rebuilt from the database and 1002 is forwarded to
                // the account service. The completion messages go out in both cases, and checking
                // is cleared last.
                if (res == 0) {
                    VLog.d("UpdateMgr", "after judge update allNeedDownInfos:" + needDownInfos.toString());
                    if(notify) {
                        VLog.d("UpdateMgr","AppLib.getInstance().phoneMgr.netMgr.isInternetWifiConnected()");
                        downloadAllAsync();
                    }
                    dispatchMessage(459009, null);
                } else {
                    forceRefreshUpdateInfo();
                    if (res == 1002)
                        AppServices.getInstance().accountService.dispatchMessage(201732, res);
                }
                dispatchMessage(459011, true);
                if (pendingCheckNotify) {
                    pendingCheckNotify = false;
                    dispatchMessage(459266, true);
                }
                checking = false;
            }
        };
    }

    /**
     * Results of getDownType; UPDATE_TYPE_PART shares the value 2 with the certification
     * updateType, and buildUpdateDesc compares updateType against it.
     */
    private static final int UPDATE_TYPE_ALL = 3;
    private static final int UPDATE_TYPE_PART = 2;
    private static final int UPDATE_TYPE_BIG = 1;

    public int getDownType(UpdateInfo info) {
        // Only connected devices whose model matches the package count. A device below the split
        // version, or any device when there is no split version, needs the big file; a device at
        // or above it that is not yet at the target needs the small one. E.g. split 2.0, target
        // 2.5, devices at 1.5 and 2.1 give 3 (both), while a lone device already at 2.5 sets
        // neither and falls back to 1, as do a null list and no matching device.
        List<Device> devices = AppServices.getInstance().deviceManager.getDevices();
        if (devices == null)
            return UPDATE_TYPE_BIG;
        List<Device> dds = new ArrayList<Device>();
        for (Device dev : devices) {//获取设备列表进行循环,查询型号一致的设备
            if (info.model.equalsIgnoreCase(dev.model))
                dds.add(dev);
        }
        boolean updateTypeBig = false, updateTypePart = false;
        for (Device dev : dds) {//小包升级包:非空判断
            if (StringUtils.isEmpty(info.partVersion) || isLowerVersion(dev.version, info.partVersion)) {
                updateTypeBig = true;
            } else {
                if (!dev.version.equalsIgnoreCase(info.version)) {
                    updateTypePart = true;
                }
            }
        }
        if (updateTypeBig && updateTypePart) {//既升级包和小包都要更新
            return UPDATE_TYPE_ALL;
        } else if (updateTypeBig && !updateTypePart) {//1：不升级小包，只升级大包；
            return UPDATE_TYPE_BIG;
        } else if (!updateTypeBig && updateTypePart) {//2：升级小包；
            return UPDATE_TYPE_PART;
        } else {
            return UPDATE_TYPE_BIG;
        }
    }

    public List<DownloadTask2> getDownloadTasks(boolean inBackground) {
        // Lists transfer records per pending package, small before big when both are needed;
        // certification packages match no device model, so they fall to the big file, and with
        // inBackground false files already on disk and flagged are left out.
        ArrayList<DownloadTask2> tasks = new ArrayList<DownloadTask2>();
        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        for (UpdateInfo info : toFetchInfos) { //updateType 包括 1:设备大包；2：增强认证小包，0：app
            int downType = getDownType(info);
            if (downType == UPDATE_TYPE_ALL) {
                //下载小包数据
                addDownloadTask(tasks, info, 2, inBackground);
                //下载大包数据
                addDownloadTask(tasks, info, 1, inBackground);
            } else if (downType == UPDATE_TYPE_PART) {
                //下载小包数据
                addDownloadTask(tasks, info, 2, inBackground);
            } else if (downType == UPDATE_TYPE_BIG) {
                //下载大包数据
                addDownloadTask(tasks, info, 1, inBackground);
            }
        }
        return tasks;
    }

    public void startDownloadFw(final UpdateInfo info, final int type) {
        // Fetches one file into the temporary directory: type 2 the small file from
        // downPartLoadUrl, any other type the big file from downloadUrl, each resuming from its
        // stored block id and size. It returns at once while an app download is flagged, for one
        // excluded product type, or when updates are disabled, and a name resolving outside the
        // temporary directory is reported as CodeException 4097 without downloading.
        VLog.d("UpdateMgr", "startDownloadFw info:" + info.toString() + "  type:" + type);
        if (fwDownloading || AppConfig.productType == AppConfig.ProductType.Custom_philips || !AppConfig.isUpdateEnabled())
            return;
        fwDownloading = info.model.equals(AppConfig.productType.getAppModel());
        final File fwFile;
        if(type == 2){
            String partName = info.filePartName;
            fwFile = resolveTmpFile(partName);
        }else{
            String name = info.fileName;
            fwFile = resolveTmpFile(name);
        }
        if (fwFile == null) {
            fwDownloading = false;
            DownloadProgressListener listener0 = progressListener;
            if (listener0 != null) {
                listener0.onError(new CodeException(4097));
            }
            return;
        }
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onStart(long readSize) {
                // The size reported at start replaces the stored size in memory and in the
                // database, so progress totals follow the actual transfer.
                if( type == 2){
                    info.partFileSize = readSize;//动态修改文件大小
                    updateDao.updatePartFileSize(info.model, readSize);
                }else{
                    info.fileSize = readSize;//动态修改文件大小
                    updateDao.updateFileSize(info.model, readSize);
                }
                DownloadProgressListener listener = progressListener;
                if (listener != null) {
                    listener.updateInfo = info;
                    listener.onStart(readSize);
                }
            }

            @Override
            public void onError(CodeException error) {
                // Records the error code and status 3 on the matching half, then resets that
                // half's download state so the next pass fetches it again.
                if(type == 2){
                    info.partDownErrcode = error.code;
                    info.partDownLoadStatus = 3;
                }else{
                    info.downErrcode = error.code;
                    info.downLoadStatus = 3;
                }
                markDownloadType(info, type);
                VLog.e("UpdateMgr", info.fileName + " onDownError " + error.code, error);
                DownloadProgressListener listener = progressListener;
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onSuccess(String localFile) {
                //断点续传信息
                String[] res = fwDownloader.getBlockInfo();
                if(type == 2){
                    info.blockPartId = res[0];
                    info.blockPartDownSize = res[1];
                }else{
                    info.blockId = res[0];
                    info.blockDownSize = res[1];
                }
                if (info.downLoadStatus != 2) {
                    if(type == 2)
                        info.localPartFilePath = fwFile.getAbsolutePath();
                    else
                        info.localFilePath = fwFile.getAbsolutePath();
                    if (isFileValid(info, type)) {
                        if(type == 2)
                            info.isPartDownload = true;
                        else
                            info.isDownload = true;
                        isAllUpdateFileReady();
                        DownloadProgressListener listener = progressListener;
                        if (listener != null) {
                            listener.onSuccess(localFile);
                        }
                    } else {
                        VLog.d("UpdateMgr", "isUpdateFwCorrect(info,type) is false");
                        markDownloadType(info, type);
                        DownloadProgressListener listener = progressListener;
                        if (listener != null) {
                            listener.onError(new CodeException(4097));
                        }
                    }
                }
                VLog.d("UpdateMgr", "after startDownloadFw info:" + info.toString() + "  type:" + type);
            }

            @Override
            public boolean isCancelled() {
                // Never asks the downloader to cancel; stopping goes through fwDownloader.stop in
                // msgArrival.
                return false;
            }

            @Override
            public void onProgress(long readSize) {
                // Progress is kept per half; a listener with no updateInfo yet is bound to this
                // package on the first tick.
                if(type == 2)
                    info.curPartDownloadSize = readSize;
                else
                    info.curDownloadSize = readSize;
                DownloadProgressListener listener = progressListener;
                if (listener != null) {
                    if (listener.updateInfo == null)
                        listener.updateInfo = info;
                    listener.onProgress(readSize);
                }
            }

            @Override
            public void onCancel(String localFile) {
                // A cancelled transfer goes through onError as 4097, so it also resets that half's
                // state.
                onError(new CodeException(4097));
            }
        };

        try {
            if(type == 2){
                fwDownloader = new FwDownloader(info.downPartLoadUrl, info.blockPartId, info.blockPartDownSize, fwFile, 1);
            }else{
                fwDownloader = new FwDownloader(info.downloadUrl, info.blockId, info.blockDownSize, fwFile, 1);
            }
            // The downloader's total size overwrites fileSize before starting, whatever the type.
            info.fileSize = fwDownloader.getTotalSize();
            fwDownloader.start(listener);
        } catch (Exception e) {
            VLog.e("UpdateMgr", e);
            DownloadProgressListener listener1 = progressListener;
            if (listener1 != null) {
                listener1.onError(new CodeException(4097));
            }
        } finally {
            // Runs on success and on exception alike: the downloader reference is dropped, the
            // package's state is saved by model, and fwDownloading is cleared.
            fwDownloader = null;
            updateDao.updateByModel(info);
            fwDownloading = false;
        }
    }

    public boolean tryApplyUpdate(Device device) {
        // True only for a connected device of devType 1 with usable storage whose stored package
        // is newer than its version and whose needed file exists and passes the MD5 check; the
        // small file is needed at or above the split version, the big one otherwise. On true it
        // also dispatches a device-manager message carrying the device.
        if(!(device != null && device.isConnected
                && device.devType == 1 && device.isStorageOk())) {
            return false;
        }
        UpdateInfo info = updateDao.queryByModel(AppConfig.productType == AppConfig.ProductType.Custom_DOD ? device.extraTag : device.model);
        if (info == null || !isLowerVersion(device.version,info.version)) {
            return false;
        }
        if (!StringUtils.isEmpty(info.partVersion)
                && !isLowerVersion(device.version,info.partVersion)) {
            if (!isLowerVersion(device.version,info.partVersion)) {
                if (!new File(info.localPartFilePath).exists()) {
                    return false;
                } else if (!isFileValid(info, 2)) {
                    return false;
                }
            }
        } else {
            if (!new File(info.localFilePath).exists()) {
                return false;
            } else if (!isFileValid(info, 1)) {
                return false;
            }
        }
        AppServices.getInstance().deviceManager.dispatchMessage(262147, device);
        return true;
    }

    @Override
    public void onRelease() {
        // Creates the shared state every other method uses, so it must run before them, and
        // registers for three messages: 262150 with a second argument of 1000, 131842, and
        // internet-connected, all handled in msgArrival.
        needDownInfos = Collections.synchronizedList(new ArrayList<UpdateInfo>());
        updateDao = new UpdateInfoProvider(context);
        updateApi = new UpdateChecker();
        AppServices.getInstance().deviceManager.registerMsgListener(262150, 1000, this);
        AppServices.getInstance().phoneManager.registerMsgListener(131842, this);
        AppServices.getInstance().phoneManager.registerMsgListener(MsgIds.PHONE_INTERNET_CONNECTED, this);
    }

    public void refreshUpdateFlag(Device device) {
        // loginType becomes 1 when tryApplyUpdate succeeds, which also sends its message, and -1
        // otherwise.
        device.loginType = tryApplyUpdate(device) ? 1 : -1;

    }

    /**
     * Returns the first pending entry whose model equals the device's model ignoring case, or
     * null; certification entries match only through legalInfo, so they are not found here.
     */
    public UpdateInfo findDevUpdateInfo(Device device) {
        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        for (UpdateInfo info : toFetchInfos) {
            if (device.model.equalsIgnoreCase(info.model)) {
                return info;
            }
        }
        return null;
    }

    private int requestUpdateInfos(List<UpdateInfo> infos) {
        // A nonzero client code is returned unchanged. On 0 the JSON reply is parsed, error_code
        // 1002 short-circuits, and each data item is copied onto every request entry with the same
        // model ignoring case. A missing required key throws JSONException and gives -1, possibly
        // after earlier entries were already filled.
        ApiResult response = updateApi.checkUpdate(infos);
        if (response.code == 0) {
            JSONObject obj;
            try {
                obj = new JSONObject((String) response.value);
                int errcode = obj.optInt("error_code");
                if (errcode == 1002)
                    return 1002;
                JSONArray data = obj.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject value = data.getJSONObject(i);
                    String model = value.getString("model");
                    for (UpdateInfo info : infos) {
                        if (info.model != null && info.model.equalsIgnoreCase(model)) {
                            // 固件版本
                            info.version = value.getString("version");
                            info.downloadUrl = value.getString("bigPath");
                            info.fileSize = value.getLong("bigSize");
                            info.md5Code = value.getString("bigMd5");
                            info.bigUpdateTime = value.getLong("bigTime");

                            // 增强认证的部分
                            info.partVersion = value.getString("bigSmallSplit");
                            info.downPartLoadUrl = value.getString("smallPath");
                            info.partFileSize = value.getLong("smallSize");
                            info.md5PartCode = value.getString("smallMd5");
                            info.smallUpdateTime = value.getLong("smallTime");
                            // optInt gives 0 when suggest is absent; the getString and getLong
                            // fields around it are required.
                            info.updateSuggest = value.optInt("suggest");
                            //国际化语言描述
                            info.des = value.getString("desc");
                            info.desEn = value.getString("descEn");
                            info.desFr = value.getString("descFr");
                            info.desCn = value.getString("descCn");
                            info.desCnt = value.getString("descTw");
                            info.desIt = value.getString("descIt");
                            info.desPt = value.getString("descPt");
                            info.desEs = value.getString("descEs");
                            info.desRu = value.getString("descRu");
                            info.desDe = value.getString("descDe");
                        }
                    }
                }
            } catch (JSONException e) {
                VLog.e("UpdateMgr", e);
                return -1;
            }
        }
        return response.code;
    }


    public void forceRefreshUpdateInfo() {
        // Rebuilds needDownInfos from database rows and the current devices without a network
        // call. App rows count only for the primary app model; device rows are matched against
        // devices of devType 1 that are neither bound to another phone nor relay leaves, by
        // extraTag for Custom_DOD and otherwise by model or legalInfo. A message announces the
        // result at the end.
        VLog.d("UpdateMgr", "before forceRefreshUpdateInfo()");
        List<Device> devices = AppServices.getInstance().deviceManager.getDevices();
        List<UpdateInfo> infos = updateDao.queryAll();
        List<UpdateInfo> realNeedDownFw = new ArrayList<UpdateInfo>();
        for (UpdateInfo info : infos) {
            if (isDownloadUrlEmpty(info)) {
                continue;
            }
            if (info.updateType == 0) {
                //只处理设置的当前产品app的版本升级
                if(info.model.equals(AppConfig.productType.getAppModel())) {
                    // isNeedUpdate is assigned and tested in one step.
                    if (info.isNeedUpdate = isLowerVersion(AppServices.getInstance().tag, info.version)) {
                        realNeedDownFw.add(info);
                    }
                    VLog.v("UpdateMgr", "current." + "app.version:" + AppServices.getInstance().tag + " database.info:" + info);
                }
            } else if (info.updateType == 1 || info.updateType == 2) {
                //处理设备更新包
                for (Device dev : devices) {
                    if (dev.isBoundToOtherPhone() || dev.isRelayLeaf()) //去除手机或者级联子节点设备
                        continue;
                    if (dev.devType != 1)
                        continue;
                    // Stops a row already matched by one device from being added again for
                    // another, so each row appears at most once.
                    if (realNeedDownFw.contains(info))
                        continue;

                    if (AppConfig.productType == AppConfig.ProductType.Custom_DOD) {
                        if (info.model.equalsIgnoreCase(dev.extraTag) && isLowerVersion(dev.version, info.version)) {//大包
                            info.isNeedUpdate = true;//有更新就设为true;
                            realNeedDownFw.add(info);
                        }
                        VLog.v("UpdateMgr", "current." + "nimbus.dev.version:" + dev.version + " database.info:" + info);
                    } else if (info.model.equalsIgnoreCase(dev.model)) {

                        if (isLowerVersion(dev.version, info.version)) {//大包
                            info.isNeedUpdate = true;//有更新就设为true;
                            realNeedDownFw.add(info);
                        }
                        VLog.v("UpdateMgr", "current." + "acme.dev.version:" + dev.version + " database.info:" + info);
                    } else if (info.model.equalsIgnoreCase(dev.legalInfo)) {
                        //认证包版本低于服务器版本，或设备extraFlag为1时需要更新
                        if (isLowerVersion(dev.eDogExtra, info.version) || dev.extraFlag == 1) {
                            info.isNeedUpdate = true;
                            realNeedDownFw.add(info);
                        }
                        VLog.v("UpdateMgr", "current." + "acme.edog.version:" + dev.eDogExtra + " database.info:" + info);
                    }
                }
            }
        }
        VLog.d("UpdateMgr","forceRefreshUpdateInfo() allNeedDownInfos.clear():");
        // The shared list is refilled only after the whole scan, from the local result list.
        needDownInfos.clear();
        needDownInfos.addAll(realNeedDownFw);
        VLog.d("UpdateMgr","after forceRefreshUpdateInfo allNeedDownInfos:" + needDownInfos.toString());
        dispatchMessage(459009, null);
    }

    public boolean hasNewDevVersion(Device dev) {
        // Compares against the stored row for the device's model whether or not it has a download
        // URL.
        UpdateInfo updateInfo = updateDao.queryByModel(dev.model);
        if (updateInfo == null)
            return false;
        return isLowerVersion(dev.version, updateInfo.version);
    }

    public long getTotalDownloadSize() {
        // Sums only files not yet on disk, since it asks for the foreground task list; sizes are
        // the stored values, which onStart of a download replaces.
        long size = 0;
        for (DownloadTask2 task : getDownloadTasks(false)) {
            size += task.totalSize;
        }
        return size;
    }

    public boolean hasNewEdogVersion(Device dev) {
        // Unlike hasNewDevVersion, a stored row without a download URL counts as no update.
        UpdateInfo updateInfo = updateDao.queryByModel(dev.legalInfo);
        if (updateInfo == null || isDownloadUrlEmpty(updateInfo)) {
            return false;
        }
        return isLowerVersion(dev.eDogExtra, updateInfo.version);
    }

    public UpdateInfo getAppUpdateInfo() {
        // When no app row exists, one is inserted at the running version and read back so it
        // carries its database id. A missing local path is filled from a pending app entry, the
        // last one with a path winning, and isNeedUpdate is recomputed against the running version
        // on every call.
        UpdateInfo appInfo = updateDao.queryByModel(AppConfig.productType.getAppModel());
        if (appInfo == null) {
            appInfo = new UpdateInfo();
            appInfo.version = AppServices.getInstance().tag;
            appInfo.updateType = 0;
            appInfo.model = AppConfig.productType.getAppModel();
            updateDao.insert(appInfo);
            //更新id
            UpdateInfo dbInfo = updateDao.queryByModel(AppConfig.productType.getAppModel());
            if(dbInfo != null)
                appInfo = dbInfo;
        }
        if (StringUtils.isEmpty(appInfo.localFilePath)) {
            List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
            toFetchInfos.addAll(needDownInfos);
            for (UpdateInfo info2 : toFetchInfos) {
                if (info2.updateType == 0 && !StringUtils.isEmpty(info2.localFilePath))
                    appInfo.localFilePath = info2.localFilePath;
            }
        }
        appInfo.isNeedUpdate = isLowerVersion(AppServices.getInstance().tag, appInfo.version);
        return appInfo;
    }

    public boolean hasAppUpdate() {
        // True when any pending entry has updateType 0; both refresh paths add only the primary
        // app model.
        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        for (UpdateInfo info : toFetchInfos) {
            if (info.updateType == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDevInfo(Device dev) {
        // Matches the device's model only, not its legalInfo, unlike isDevNeedUpdate.
        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        for (UpdateInfo info : toFetchInfos) {
            if (dev.model.equalsIgnoreCase(info.model)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAllUpdateFileReady() {
        // False as soon as one pending package lacks the files its getDownType result calls for;
        // an empty list gives true. startDownloadFw calls it after each valid file but ignores the
        // result.
        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        for (UpdateInfo info : toFetchInfos) {
            int updateType = getDownType(info);
            VLog.d("UpdateMgr", "isAllUpdateFileReady updateType:" + updateType + "  info:" + info.toString());
            if (!info.isDownloaded(updateType)) {
                return false;
            }
        }
        return true;
    }

    public boolean isEdogUpdatable(Device device) {
        // Needs a pending entry for the device's legalInfo that has a download URL, a device with
        // hasConfig and usable storage, and an eDogExtra older than the entry's version.
        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        for (UpdateInfo info : toFetchInfos) {
            if (info.model.equals(device.legalInfo)) {
                if (device.hasConfig && isLowerVersion(device.eDogExtra, info.version)  //支持enhance
                        && !isDownloadUrlEmpty(info)    //增强认证有固件更新
                        && device.isStorageOk())   //设备存储状态良好
                    return true;
            }
        }
        return false;
    }

    public boolean isDevUpdatable(Device device) {
        // Needs a pending entry whose model equals the device's exactly, case included, plus a
        // connected, configured device with usable storage whose version is older than the
        // entry's.
        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        for (UpdateInfo info : toFetchInfos) {
            if (info.model.equals(device.model)/*   同一型号的设备  */
                    && device.isConnected   /*  已连接上    */
                    && device.hasConfig && isLowerVersion(device.version, info.version)    /*  有固件更新     */
                    && device.isStorageOk())
                return true;
        }
        return false;
    }

    public boolean isDevNeedUpdate(Device device){
        // Matches either model or legalInfo ignoring case and does not recheck versions, so it
        // answers from how the list was last built.
        VLog.d("UpdateMgr", "isDevNedUpdate:"+ needDownInfos.toString());
        List<UpdateInfo> toFetchInfos = new ArrayList<UpdateInfo>();
        toFetchInfos.addAll(needDownInfos);
        for (UpdateInfo info : toFetchInfos) {
            if((device.model != null && device.model.equalsIgnoreCase(info.model)) ||
                    (device.legalInfo != null && device.legalInfo.equalsIgnoreCase(info.model))){//判断是否需要升级
                return true;
            }
        }
        return false;
    }


    public void downloadAllAsync() {
        // The early check only avoids queuing a task; downloadAllNeeded checks and sets
        // downloadingAll itself on the pool thread.
        if (downloadingAll)
            return;
        VThreadPool.start(new VRunnable("downall_updatefile") {
            @Override
            public void vrun() {
                downloadAllNeeded();
            }
        });
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        // Internet connectivity starts a check without automatic download but sets
        // pendingCheckNotify so its end sends the extra message, and nothing happens while paused.
        // 131842 stops the current download through a local copy of fwDownloader, and 262150
        // rebuilds the list from the database. Always returns false.
        switch (what) {
            case MsgIds.PHONE_INTERNET_CONNECTED:
                if (!paused) {
                    pendingCheckNotify = true;
                    checkVersion(false);
                }
                break;
            case 131842: {// 停止当前固件下载
                FwDownloader downloader = fwDownloader;
                if (downloader != null) {
                    downloader.stop();
                }
                break;
            }
            case 262150: {
                forceRefreshUpdateInfo();
                break;
            }
        }
        return false;
    }
}
