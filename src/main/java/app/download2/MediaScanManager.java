/*
 * Keeps the local media library in step with the files on disk and with device connections; the
 * library is video and image rows in two DAOs plus per-device album records. onRelease creates
 * every DAO, map, loader and the album cache, and registers for message 196611 and device message
 * 265220, so it must run before the other methods touch these fields. onStart3 copies a default
 * video and then runs rescanMedia. rescanMedia reconciles the tables with the files, resyncs the
 * music and watermark assets, clears temp folders and feeds thumbnail jobs. Later calls such as
 * saveMediaFile, setEntitiesHidden and deleteEntitiesWithCallback change rows and files, then
 * dispatch numeric messages so listeners refresh. videoMap, photoMap and pendingSet are shared
 * across these calls, and the thumbnailer exists only once rescanMedia or redoThumbnails has run.
 */
package app.download2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.bririrex.app.sdk.utils.FileOptUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.thumb.ThumbnailerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import app.callback.ResultCallback;
import app.config2.DeviceSupport;
import app.core.AppServices;
import app.data.AlbumDao;
import app.data.VImageDao;
import app.data.VVideoDao;
import app.device.Device;
import app.event.handler.EventListLoader;
import app.event.handler.NoopEventHandler;
import app.event.handler.NoopTaskHandler;
import app.event.handler.TaskHandler;
import app.media.DeviceRecord;
import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;
import app.security.PlaybackListener;
import app.service.BaseService;
import app.service.MsgListener;
import app.sport.SportFileUtils;
import app.status.StorageManager;

/**
 * Acts as a service and as a playback and message listener; device events arrive through onStop2,
 * onDeviceDisconnected and msgArrival.
 */
public class MediaScanManager extends BaseService implements PlaybackListener, MsgListener {
    /**
     * getDeviceByAlbumId reads this loader's typeNames, indexed by album id, to get the bssid it
     * looks up.
     */
    public EventListLoader imageTask;
    public NoopTaskHandler videoLoader;
    public NoopEventHandler audioLoader;
    /**
     * Holds per-device download managers; they are created on connect and removed on disconnect.
     */
    public DownloadMgr downloadManager;
    public AlbumDao recordDao;
    public VVideoDao videoDao;
    public VImageDao imageDao;
    public ThumbnailerUtils thumbnailer;

    /**
     * Keyed by absolute file path and rebuilt by syncDatabase on each rescan; rows whose files are
     * gone are taken out again.
     */
    private HashMap<String, MediaItem> videoMap;
    private HashMap<String, MediaItem> photoMap;
    /**
     * Holds items waiting for a refresh. queueForRefresh and removeListener add to it;
     * removePending and cancelPending take items out.
     */
    private HashSet<MediaItem> pendingSet;

    /**
     * Holds the three loaders in creation order; msgArrival refreshes all of them on 196611 and
     * createSample starts them.
     */
    public List<TaskHandler> typeNames;

    public MediaScanManager(Context context){
        super(context);
    }

    @Override
    public void onRelease() {
        this.downloadManager = new DownloadMgr();
        this.recordDao = new AlbumDao(this.context);
        this.videoDao = new VVideoDao(this.context);
        this.imageDao = new VImageDao(this.context);
        this.videoMap = new HashMap<>();
        this.photoMap = new HashMap<>();
        this.pendingSet = new HashSet<>();
        this.typeNames = new ArrayList<>();
        this.imageTask = new EventListLoader(this);
        this.typeNames.add(this.imageTask);
        this.videoLoader = new NoopTaskHandler(this);
        this.typeNames.add(this.videoLoader);

        NoopEventHandler loader = new NoopEventHandler(this);
        this.audioLoader = loader;
        this.typeNames.add(loader);


        // Every stored album row goes into the DeviceRecord cache before the background task below
        // compares the same list with the storage folders.
        final List record = this.recordDao.queryAll();
        Iterator recordIterator = record.iterator();

        while(recordIterator.hasNext()) {
            DeviceRecord cached = (DeviceRecord)recordIterator.next();
            DeviceRecord.cacheRecord(cached);
        }


        // Creates an album row and its folders for each storage suffix that no record matches. A
        // suffix that StringUtils accepts as a Wi-Fi bssid is converted for the bssid field; any
        // other suffix is stored as is. The suffix always becomes the name.
        new VTask<Object, Integer>(){
            @Override
            protected Integer doBackground(Object data) {
                Set<String> packageSuffixes = StorageManager.listPackageSuffixes();
                Iterator<String> suffixIterator = packageSuffixes.iterator();

                while (suffixIterator.hasNext()) {
                    String suffix = suffixIterator.next();
                    DeviceRecord found = null;

                    // The first record whose trimmed bssid equals the suffix counts as a match;
                    // later duplicates are not checked.
                    for (DeviceRecord candidate : (List<DeviceRecord>) record) {
                        if (FileUtils.forceTrimFileName(candidate.bssid).equals(suffix)) {
                            found = candidate;
                            break;
                        }
                    }

                    if (found == null) {
                        DeviceRecord newRecord = new DeviceRecord();
                        newRecord.name = suffix;
                        if (StringUtils.isAbleToWifiBssid(suffix)) {
                            newRecord.bssid = StringUtils.toWifiBssid(suffix);
                        } else {
                            newRecord.bssid = suffix;
                        }

                        newRecord.createDate = System.currentTimeMillis();
                        MediaScanManager.this.recordDao.insert(newRecord);
                        StorageManager.createPathsForName(suffix);
                    }
                }
                return null;
            }

            @Override
            protected void doPost(Integer result) {

            }

        };

        // Message 196611 is handled in msgArrival, where it refreshes the loaders.
        addListener(196611, 1000, this);

        AppServices.getInstance().deviceManager.addMsgListener(265220, this);
    }

    @Override
    public boolean msgArrival(int what, Object data) {
        switch (what) {
            case 196611:
                for (TaskHandler loader : this.typeNames) {
                    loader.refresh();
                }
                break;
            // When the first child is connected, onStop2 registers it and starts its device
            // manager. When it is not connected, onDeviceDisconnected registers the download listener. A null
            // device or child is ignored.
            case 265220:
                Device device = (Device)data;
                if (device != null){
                    Device child = device.getFirstChild();
                    if (child != null) {
                        if (child.isConnected) {
                            this.onStop2(child);
                        } else {
                            this.onDeviceDisconnected(child);
                        }
                    }
                }
                break;

        }
        return false;
    }

    @Override
    public void onStart3() {
        this.copyDefaultVideo();
        this.rescanMedia();
    }

    @Override
    public void onDeviceDisconnected(final Device androidDevice) {
        this.downloadManager.removeDeviceMgr(androidDevice);
    }

    @Override
    public void onStop2(final Device dev) {
        if (DeviceRecord.findByDevice(dev) == null) {
            DeviceRecord record = new DeviceRecord();
            record.name = DeviceSupport.stripModelPrefix(dev.ssid, dev);
            record.bssid = dev.bssid;
            record.createDate = System.currentTimeMillis();
            this.recordDao.insert(record);
        }

        StorageManager.createPathsFor(dev);
        this.downloadManager.createDeviceMgr(dev, true);
    }

    public Device getDeviceByAlbumId(int id) {
        // Returns whatever findByBssid gives for the stored bssid; deleteEntitiesWithCallback
        // handles a null result.
        String dir = this.imageTask.typeNames.get(id);
        return AppServices.getInstance().deviceManager.findByBssid(dir);
    }

    public String getMediaPath(int id) {
        // Returns the album name of the first row with this id, or null when there is none.
        List<DeviceRecord> records = this.recordDao.queryById(id);
        if (records.isEmpty()) {
            return null;
        }
        return records.get(0).name;
    }


    /**
     * Writes the bundled h265.mp4 asset into videoDefaultDir only when no file exists there. On an
     * IOException the partly written file is deleted and the error is rethrown to the outer catch,
     * which only prints it, so the next start tries again.
     */
    private void copyDefaultVideo(){
        String defVideoPath = StorageManager.videoDefaultDir + "h265.mp4";
        try {
            File deVideoFile = new File(defVideoPath);
            if(!deVideoFile.exists()){
                VLog.v(this.tag, "scanDefVideoFile :" + defVideoPath);

                AssetManager am = this.context.getResources().getAssets();
                try (InputStream is = am.open("h265.mp4");
                     FileOutputStream fos = new FileOutputStream(defVideoPath)) {
                    byte[] buffer =new byte[7*1024];
                    int count = 0;
                    // Copying stops as soon as read returns 0 or -1.
                    while ((count=is.read(buffer))>0) {
                        fos.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    deVideoFile.delete();
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Reconciles the two DAO tables with the files on disk. Rows are keyed by path, so a duplicate
     * path keeps the last row read. Rows whose file is gone get deleted = true. Files without a
     * row are inserted, unless they are under 1000 bytes, in which case they are deleted. A row
     * whose file is now smaller than its recorded size, or whose downloaded is false, loses its
     * file and is reset.
     */
    private void syncDatabase() {
        // Each DAO row is indexed by its path, so every later check against the disk is a map
        // lookup.
        HashMap<String, MediaItem> videoRows = new HashMap<String, MediaItem>();
        HashMap<String, MediaItem> photoRows = new HashMap<String, MediaItem>();
        List<VideoItem> videoDB = this.videoDao.queryAllChecked(false);
        for (VideoItem item : videoDB) {
            videoRows.put(item.path, item);
        }
        List<ImageItem> photoDB = this.imageDao.queryAllChecked(false);
        for (ImageItem item : photoDB) {
            photoRows.put(item.path, item);
        }

        // The maps start with every row, including rows whose files are gone; the loops at the end
        // remove those.
        this.videoMap.putAll(videoRows);
        this.photoMap.putAll(photoRows);

        // Collects the paths that remain on disk after this pass. Files deleted as too small or
        // incomplete are taken out again, so their rows count as missing below.
        HashSet<String> videoSet = new HashSet<>();
        HashSet<String> photoSet = new HashSet<>();

        List<File> videoFiles = StorageManager.listVideoFiles();
        List<String> thumbs = StorageManager.listCacheNames();
        // Gets the thumbnail file name of every video kept. Cache entries not named here are
        // deleted afterwards.
        List<String> realThumbs = new ArrayList<String>();
        if (videoFiles != null) {
            for (File videoFile : videoFiles) {
                if (videoFile.isFile()) {
                    VideoItem video = null;
                    String path = videoFile.getAbsolutePath();
                    videoSet.add(path);
                    if (!videoRows.containsKey(path)) {
                        // A file with no row is deleted when it is under 1000 bytes, for example
                        // 999 bytes; a 1000-byte file is kept and gets a new row.
                        if (videoFile.length() < 1000) {
                            FileUtils.deleteFile(path);
                            videoSet.remove(path);
                            continue;
                        }

                        // A new row takes its file info, its album id from its path, and
                        // downloaded = true, and is mapped and inserted in one step.
                        VideoItem item = new VideoItem(videoFile);
                        item.loadFileInfo();
                        item.albumId = DeviceRecord.albumIdOf(item.path);
                        item.downloaded = true;
                        this.videoMap.put(item.path, item);
                        this.videoDao.insert(item);
                        realThumbs.add(FileUtils.getFileName(item.getThumbVideo()));

                        continue;
                    }

                    video = (VideoItem) videoRows.get(path);
                    // A file shorter than the stored size counts as incomplete. For example, a row
                    // with size 5,000,000 and a 3,000,000-byte file loses its file, and the row is
                    // kept with downloaded = false.
                    if ((videoFile.length() >= video.fileSize) && video.downloaded) {
                        realThumbs.add(FileUtils.getFileName(video.getThumbVideo()));
                    } else {
                        FileUtils.deleteFile(path);
                        videoSet.remove(path);
                        video.downloaded = false;
                        video.isDeleted = false;
                        video.isFave = false;
                        this.videoDao.update(video);
                    }
                }
            }
        }
        // 删除不在数据库中的文件
        for(int i=0;i<thumbs.size();i++){
            if (!realThumbs.contains(thumbs.get(i))) {
                FileUtils.deleteFile(thumbs.get(i));
            }
        }

        List<File> photoFiles = StorageManager.listImageFiles();
        if (photoFiles != null) {
            for (File photoFile : photoFiles) {
                if (photoFile.isFile()) {
                    ImageItem photo = null;
                    String path = photoFile.getAbsolutePath();
                    photoSet.add(path);

                    // Images follow the same rules as videos: files without a row are checked
                    // against the 1000-byte limit, and rows are checked for completeness against
                    // the stored size.
                    if (!photoRows.containsKey(path)) {
                        // 过小的文件直接删除
                        if (photoFile.length() < 1000) {
                            FileUtils.deleteFile(path);
                            photoSet.remove(path);
                            continue;
                        }

                        ImageItem itemx = new ImageItem(photoFile);
                        itemx.loadFileInfo();
                        itemx.albumId = DeviceRecord.albumIdOf(itemx.path);
                        long mTimestamp = itemx.createTime;

                        // Looks up the video folder for the package named by the image's parent
                        // folder, so only videos from the same package can be linked.
                        String thumbFolder = StorageManager.getVideoDirForPackage(photoFile.getParentFile().getName());
                        // Links the image to a video path found by videoDao within ±5000 of its
                        // timestamp, in the video folder of the same package. For example,
                        // timestamp 1,000,000 searches 995,000 to 1,005,000.
                        itemx.attachVideoUrl = this.videoDao.findPathByDateRange((mTimestamp - 5000), (mTimestamp + 5000), thumbFolder);
                        itemx.downloaded = true;
                        this.photoMap.put(itemx.path, itemx);
                        this.imageDao.insert(itemx);

                        continue;
                    }

                    photo = (ImageItem) photoRows.get(path);
                    // An image counts as complete when the file is at least as large as the stored
                    // size and the row says downloaded.
                    if ((photoFile.length() >= photo.fileSize) && photo.downloaded) {
                        continue;
                    } else {
                        FileUtils.deleteFile(path);
                        photoSet.remove(path);
                        photo.downloaded = false;
                        photo.isDeleted = false;
                        photo.isFave = false;
                        this.imageDao.update(photo);
                    }
                }
            }
        }

        Set<String> videoNames = videoRows.keySet();
        Set<String> photoNames = photoRows.keySet();
        // Rows reset above as incomplete were removed from videoSet, so they land here too; their
        // downloaded is already false, so they are dropped without another write.
        for (String name : videoNames) {
            // A known path missing from disk is only flagged deleted, and only if the row is
            // downloaded. Rows with downloaded false are dropped from the map without a write.
            if (!videoSet.contains(name)) {
                MediaItem x = this.videoMap.remove(name);
                if (x.downloaded) {
                    x.isDeleted = true;
                    x.isFave = false;
                    this.videoDao.update((VideoItem) x);
                }
            }
        }
        // Unlike videos, a missing photo keeps its isFave value; only isDeleted is set, and only
        // for downloaded rows.
        for (String name : photoNames) {
            if (photoSet.contains(name)) {
                continue;
            }
            MediaItem x = this.photoMap.remove(name);
            if (!x.downloaded) {
                continue;
            }
            x.isDeleted = true;
            this.imageDao.update((ImageItem) x);
        }

        // 196609 goes out first. Then each map is queued for refresh, and each queueForRefresh
        // call sends its own 198913, so two are sent.
        this.dispatchMessage(196609, null);
        this.queueForRefresh(photoMap.values());
        this.queueForRefresh(videoMap.values());
    }

    /**
     * Makes musicDir match the music assets. An asset with no local file of the same name, or
     * whose local length differs from the asset length, is deleted and copied again. Local audio
     * files with no asset of the same name are deleted.
     */
    private void syncMusic() {
        VLog.v(this.tag, "scanMusicFile: ");


        try {
            File file = new File(StorageManager.musicDir);
            String[] files = file.list(new FilenameFilter() {

                @Override
                public boolean accept(File file, String name) {
                    if (FileUtils.isAudio(name)) {
                        return true;
                    }
                    return false;
                }
            });

            AssetManager am = this.context.getAssets();
            String[] names = am.list("music");

            for (int i = 0; i < names.length; i++) {
                VLog.v(this.tag, ": " + names[i]);
                boolean flag = false;
                for (int j = 0; j < files.length; j++) {
                    if (names[i].equals(files[j])) {
                        flag = true;
                        break;
                    }
                }

                //  如果有部分文件的内容与默认的内容一致 则不再拷贝内容
                flag = !flag;
                // After the flip, flag is true only for missing files. A present file is recopied
                // when its length differs, for example a local 10,000 bytes against an asset of
                // 12,000.
                if (!flag) {
                    // AssetManager.openFd throws for compressed assets; that IOException ends the
                    // whole sync in the catch below.
                    AssetFileDescriptor fd = am.openFd("music/"+ names[i]);
                    flag = (new File(StorageManager.musicDir + names[i]).length() != fd.getLength())?true:false;
                    fd.close();
                }

                if (flag) {
                    VLog.v(this.tag, "copy: " + names[i]);

                    // The old file is deleted first, so the copy always starts from an empty file.
                    FileUtils.deleteFile(StorageManager.musicDir + names[i]);
                    copyAsset(am, "music/" + names[i], StorageManager.musicDir + names[i]);
                }
            }

            // Deletes each listed local file whose name is not among the asset names.
            for (int i = 0; i < files.length; i++) {
                boolean flag = false;
                for (int j = 0; j < names.length; j++) {
                    if (files[i].equals(names[j])) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    continue;
                }

                VLog.v(this.tag, "deleteFile: " + files[i]);
                FileUtils.deleteFile(StorageManager.musicDir + files[i]);
            }

        } catch (IOException e) {
            VLog.e(this.tag, e);
        }
    }

    /**
     * Applies the music sync rules to waterDefaultDir and the waterdefault assets. Here the
     * listing keeps only regular, non-hidden files, while the music listing filters only by audio
     * name.
     */
    private void syncWatermarks() {
        VLog.v(this.tag, "scanDefWaterFile: ");


        try {
            File file = new File(StorageManager.waterDefaultDir);
            String[] files = file.list(new FilenameFilter() {

                @Override
                public boolean accept(File file, String name) {
                    // Only regular, non-hidden files are listed, so hidden files in
                    // waterDefaultDir are never compared or deleted.
                    if (new File(file, name).isFile() && !name.startsWith(".")) {
                        return true;
                    }
                    return false;
                }
            });

            AssetManager am = this.context.getAssets();
            String[] names = am.list("waterdefault");

            for (int i = 0; i < names.length; i++) {
                VLog.v(this.tag, ": " + names[i]);
                boolean flag = false;
                for (int j = 0; j < files.length; j++) {
                    if (names[i].equals(files[j])) {
                        flag = true;
                        break;
                    }
                }

                //  如果有部分文件的内容与默认的内容一致 则不再拷贝内容
                flag = !flag;
                if (!flag) {
                    AssetFileDescriptor fd = am.openFd("waterdefault/"+ names[i]);
                    flag = (new File(StorageManager.waterDefaultDir + names[i]).length() != fd.getLength())?true:false;
                    fd.close();
                }

                if (flag) {
                    VLog.v(this.tag, "copy: " + names[i]);

                    FileUtils.deleteFile(StorageManager.waterDefaultDir + names[i]);
                    copyAsset(am, "waterdefault/" + names[i], StorageManager.waterDefaultDir + names[i]);
                }
            }

            for (int i = 0; i < files.length; i++) {
                boolean flag = false;
                for (int j = 0; j < names.length; j++) {
                    if (files[i].equals(names[j])) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    continue;
                }

                VLog.v(this.tag, "deleteFile: " + files[i]);
                FileUtils.deleteFile(StorageManager.waterDefaultDir + files[i]);
            }

        } catch (IOException e) {
            VLog.e(this.tag, e);
        }
    }

    /**
     * Each matching crop folder is deleted inside its own try, so one failure is logged and the
     * rest are still removed. The compressDir call is outside any try, so anything it throws
     * reaches rescanMedia.
     */
    private void cleanTempFiles() {
        File file = new File(StorageManager.tmpDir);
        //  删除裁剪时的临时文件夹
        String[] subFiles = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                if (name.contains("_vyoucrop_temp")) {
                    return true;
                }
                return false;
            }
        });
        if (null != subFiles) {
            for (String subFile : subFiles) {
                try {
                    FileUtils.DeleteFolder(StorageManager.tmpDir + subFile, null);
                } catch (Exception e) {
                    VLog.e(this.tag, "DeleteFolder error:"+ StorageManager.tmpDir + subFile + "-"+e);
                }
            }
        }

        FileUtils.DeleteFolder(StorageManager.compressDir, new String[]{".nomedia"});
    }


	/**
	 * Order matters here. Old folders are moved first, then the thumbnailer is started and the
	 * motion-track thumbnails are listed. The maps are cleared so syncDatabase rebuilds them from
	 * scratch, and the asset syncs and temp cleanup follow. The rebuilt map feeds the thumbnail
	 * jobs before 196611 is dispatched and orphan thumbnails are removed.
	 */
	private void rescanMedia() {
        List<DeviceRecord> recordList = this.recordDao.queryAll();
        for (DeviceRecord record: recordList) {
            if (record == null) {
                continue;
            }
            FileUtils.forceTrimFileName(record.bssid);

        }

        FileOptUtils.moveOldFolderToDCIM();

        this.thumbnailer = new ThumbnailerUtils(this.context);
        this.thumbnailer.start();

        // These thumbnails are listed before syncDatabase runs.
        List<File> thumbs = StorageManager.listMotionTrackFiles(false);
        this.videoMap.clear();
        this.photoMap.clear();
        syncDatabase();
        syncMusic();
        syncWatermarks();

        cleanTempFiles();

        ArrayList<VideoItem> items = new ArrayList<>();
        Iterator<Map.Entry<String, MediaItem>> entries = this.videoMap.entrySet().iterator();

        while(entries.hasNext()) {
            Map.Entry<String, MediaItem> entry = entries.next();
            VideoItem item = (VideoItem) entry.getValue();
            // Keeps a video unless it is deleted and not favourite; a video that is deleted but
            // favourite still gets a thumbnail job.
            if (!item.isDeleted || item.isFave) {
                items.add(item);
            }
        }

        this.thumbnailer.addJobs(items);

        this.dispatchMessage(196611, null);

        String name = "";
        // The name to look up is the parent folder and the file name without its suffix; for
        // example A/clip_thumb.JPG becomes A/clip. The file is deleted only when neither DAO has a
        // row with that path.
        for (File file : thumbs) {
            try {
                if (file.getName().endsWith("_thumb.JPG")) {
                    name = file.getParentFile().getName() + "/" + file.getName().replace("_thumb.JPG", "");
                } else if (file.getName().endsWith("_thumb_phone.JPG")) {
                    name = file.getParentFile().getName() + "/" + file.getName().replace("_thumb_phone.JPG", "");
                }

                if (!videoDao.existsByPath(name)
                        && !imageDao.hasPathRecord(name)) {
                    file.delete();
                }

            } catch (Exception e) {
                VLog.e(this.tag, "", e);
            }
        }
	}

	/**
	 * Fetches the old thumbnailer's queue before any replacement, so its jobs move to the new
	 * thumbnailer. A new one is started when none exists or the current one is stopping. Jobs then
	 * go in for every mapped video that is not deleted or is favourite.
	 */
	private synchronized void redoThumbnails() {
        Queue<VideoItem> queue = null;
        boolean needToStart = false;
        if (this.thumbnailer != null) {
            queue = this.thumbnailer.getQueue();
            needToStart = this.thumbnailer.isStopping;
        } else {
            needToStart = true;
        }

        if (needToStart) {
            this.thumbnailer = new ThumbnailerUtils(this.context);
            this.thumbnailer.start();
        }

        ArrayList<VideoItem> items = new ArrayList<>();
        Iterator<Map.Entry<String, MediaItem>> entries = this.videoMap.entrySet().iterator();

        while(entries.hasNext()) {
            Map.Entry<String, MediaItem> entry = entries.next();
            VideoItem item = (VideoItem) entry.getValue();
            if (!item.isDeleted || item.isFave) {
                items.add(item);
            }
        }
        if (null != this.thumbnailer) {
            this.thumbnailer.addJobs(items);
            if (queue != null) {
                this.thumbnailer.addJobs(queue);
            }
        }
    }

	/**
	 * Runs redoThumbnails on VThreadPool; any exception is logged rather than thrown to the
	 * caller.
	 */
	public void redoThumbnailsAsync() {
        VThreadPool.start(new VRunnable("redothumbUtil") {
            @Override
            public void vrun() {
                try {
                    redoThumbnails();
                } catch (Exception e) {
                    VLog.e(tag, e);
                }

            }
        });
	}

    @Override
    public void createSample() {
        for (TaskHandler loader : this.typeNames) {
            loader.start();
        }
        AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
	}

    /** Marks the stored video at path as a favourite or not. */
    public synchronized void setFavorite(String path, boolean fave) {
        VideoItem item = videoDao.findByPath(path);
        if (item != null) {
            item.isFave = fave;
            videoDao.update(item);
        }
    }

    /**
     * Looks the path up in imageDao. It returns false when there is no row; otherwise the row is
     * deleted through deleteEntities and it returns true.
     */
    public synchronized boolean deleteVideoByPath(String paramString) {
            ImageItem v = imageDao.findByPath(paramString);
            if (v == null) return false;
            ArrayList<MediaItem> list = new ArrayList<MediaItem>(1);
            list.add(v);
            deleteEntities(list);
            return true;
    }

    /**
     * Same as deleteVideoByPath, but looks the path up in videoDao.
     */
    public synchronized boolean deleteVideoItemByPath(String path) {
        VideoItem v = videoDao.findByPath(path);
        if (v == null) return false;
        ArrayList<MediaItem> list = new ArrayList<MediaItem>(1);
        list.add(v);
        deleteEntities(list);
        return true;
    }

	/**
	 * Upserts the row for a finished file. When device is null, or when an existing row is found
	 * and id is still DeviceRecord.defaultId(), the stored albumId is kept. New rows always take
	 * id.
	 */
	public void saveMediaFile(File file, boolean isMariVideo, Device device) {
        DeviceRecord record = null;
        int id = DeviceRecord.defaultId();
        if (device != null) {
            // A device with no album row gets one here, the same way as in onStop2, so id always
            // comes from a stored record.
            record = DeviceRecord.findByDevice(device);
            if (record == null) {
                record = new DeviceRecord();
                record.name = DeviceSupport.stripModelPrefix(device.ssid, device);
                record.bssid = device.bssid;
                record.createDate = System.currentTimeMillis();
                this.recordDao.insert(record);
            }
            id = record.id;
        }

		if (isMariVideo) {
            VideoItem video = videoDao.findByPath(file.getAbsolutePath());
            if (video != null) {
                video.isDeleted = false;
                if (id != DeviceRecord.defaultId()) {
                    video.albumId = id;
                }

                video.downloaded = true;
                video.fileSize = file.length();

                video.thumbMode = DeviceSupport.isThumbModeDevice(device);
                this.videoDao.update(video);
            } else {
                video = new VideoItem(file);
                video.downloaded = true;
                video.fileSize = file.length();
                video.albumId = id;

                video.thumbMode = DeviceSupport.isThumbModeDevice(device);
                this.videoDao.insert(video);
                // Only new rows are added to pendingSet and announced with 198913.
                this.removeListener(video);
            }

            this.videoDao.scanFiles(new String[]{video.path});
            // Needs the thumbnailer that rescanMedia or redoThumbnails creates.
            this.thumbnailer.addJob(video);
        } else {
            ImageItem picture = this.imageDao.findByPath(file.getAbsolutePath());
            if (picture != null) {
                picture.isDeleted = false;
                if (id != DeviceRecord.defaultId()) {
                    picture.albumId = id;
                }
                picture.downloaded = true;
                picture.fileSize = file.length();
                picture.thumbMode = DeviceSupport.isThumbModeDevice(device);
                this.imageDao.update(picture);
            } else {
                picture = new ImageItem(file);
                picture.downloaded = true;
                picture.fileSize = file.length();
                picture.albumId = id;
                picture.thumbMode = DeviceSupport.isThumbModeDevice(device);
                this.imageDao.insert(picture);
                this.removeListener(picture);
            }
            this.imageDao.scanFiles(new String[]{picture.path});
        }

        this.dispatchMessage(196611, null);
	}

	public void setVideoHiddenByPath(String path, boolean b) {
        List<MediaItem> list = new ArrayList<MediaItem>();
        // A path with no image row adds null, which setEntitiesHidden skips.
        list.add(this.imageDao.findByPath(path));
        this.setEntitiesHidden(list, b);
	}

	public void setVideoItemHiddenByPath(String path, boolean b) {
        List<MediaItem> list = new ArrayList<MediaItem>();
        list.add(this.videoDao.findByPath(path));
        this.setEntitiesHidden(list, b);
	}

	/**
	 * Null items and items with downloaded false are ignored. Unhiding an item already marked
	 * deleted removes its file. With a non-zero albumId its row is removed as well, and no update
	 * is written.
	 */
	public void setEntitiesHidden(Collection<MediaItem> items, boolean hidden) {
		if (items == null || items.isEmpty()) {
			return;
		}
		for (MediaItem item : items) {
			if (item == null || !item.downloaded) {
				continue;
			}
			// The hidden state is stored in isFave. For example, unhiding a deleted item with
			// albumId 0 deletes its file but keeps the row, updated with isFave false.
			item.isFave = hidden;
			if (item.isVideo()) {
				if (!hidden && item.isDeleted) {
					FileUtils.deleteFile(item.path);
					if (item.albumId != 0) {
						this.videoDao.deleteByPath(item.path);
						continue;
					}
				}
				this.videoDao.update((VideoItem) item);
			} else {
				if (!hidden && item.isDeleted) {
					FileUtils.deleteFile(item.path);
					if (item.albumId != 0) {
						this.imageDao.deleteByPath(item.path);
						continue;
					}
				}
				this.imageDao.update((ImageItem) item);
			}
		}
	}
	
	/**
	 * Adds every item and sends one 198913 with no item.
	 */
	public void queueForRefresh(Collection<MediaItem> items) {
		if (items == null) {
			return;
		}
		this.pendingSet.addAll(items);
        this.dispatchMessage(198913, null);
	}

	/**
	 * Adds one item and sends 198913 with that item.
	 */
	public void removeListener(MediaItem paramMediaItem) {
		if (paramMediaItem == null) {
			return;
		}
		this.pendingSet.add(paramMediaItem);
        this.dispatchMessage(198913, paramMediaItem);
	}

	/**
	 * Both messages carry the same collection that was removed.
	 */
	public void removePending(Collection<MediaItem> items) {
		if (items == null) {
			return;
		}
		this.pendingSet.removeAll(items);
        this.dispatchMessage(198913, items);
        this.dispatchMessage(197894, items);
	}

	/** Drops every item still waiting (the share editor leaving). */
	public void cancelPending() {
		// Passes a copy: removing pendingSet from itself would leave the messages carrying an
		// empty set.
		removePending(new ArrayList<MediaItem>(this.pendingSet));
	}

	public void updateEntity(MediaItem entity) {
		if (entity == null) {
			return;
		}
		// Clears dirty before the row is written to the DAO that matches the item type.
		entity.dirty = false;
		if (entity.isVideo()) {
			this.videoDao.update((VideoItem) entity);
		} else {
			this.imageDao.update((ImageItem) entity);
		}
	}

    public synchronized void deleteEntities(Collection<MediaItem> items) {
        this.deleteEntitiesWithCallback(items, null);
    }

	public ImageItem findVideoByMedia(Device paramDevice) {
        DeviceRecord record = DeviceRecord.findByDevice(paramDevice);
        // Returns the first image in the device's album, or null when the album has none.
        List<ImageItem> places = this.imageDao.queryByChannel(record.id);
        if (places.size() == 0) {
            return null;
        }
        return  places.get(0);
	}

    /**
     * Processes each item that is favourite or whose delete() returns true. A processed item is
     * marked deleted. Its row is removed when it is downloaded, not favourite and has a non-zero
     * albumId; otherwise the row is updated. Items not downloaded are then grouped by device to
     * stop downloads and recount files. Every item passed in is removed from pending at the end,
     * processed or not.
     */
    public synchronized void deleteEntitiesWithCallback(Collection<MediaItem> items, ResultCallback callback) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // 存放不在数据库中的项
        ArrayList<MediaItem> sameIdList = new ArrayList<MediaItem>();
        int count = 0;
        for (MediaItem media : items) {
            // delete() is not called for favourite items, because the check stops at isFave.
            if (media.isFave || media.delete()) {
                if (!media.downloaded) {
                    sameIdList.add(media);
                }
                VLog.v(tag, "delete file: " + media.path);
                media.isDeleted = true;
                if (media.isVideo()) {
                    // 在数据库中、未隐藏且有相册id时直接删除记录
                    if (media.downloaded && !media.isFave && media.albumId != 0) {
                        videoDao.deleteByPath(media.path);
                    } else {
                        videoDao.update((VideoItem) media);
                    }
                    SportFileUtils.deleteSportFile(media.path);
                } else {
                    if (media.downloaded && !media.isFave && media.albumId != 0) {
                        imageDao.deleteByPath(media.path);
                    } else {
                        imageDao.update((ImageItem) media);
                    }
                }

                ++count;
                // Sends a refresh every 20 processed items; for example, 45 items send 196611
                // after the 20th and the 40th. The callback gets the running count each time.
                if (count % 20 == 0) {
                    dispatchMessage(196611, null);
                }
                if (callback != null) {
                    callback.callBack(count);
                }
            }
        }
        if (!sameIdList.isEmpty()) {
            HashMap<Device, ArrayList<MediaItem>> map = new HashMap<Device, ArrayList<MediaItem>>();
            for (MediaItem sameItem : sameIdList) {
                // Items whose albumId maps to no device are skipped. Grouping uses Device as a
                // HashMap key.
                Device dev = getDeviceByAlbumId(sameItem.albumId);
                if (dev == null) continue;
                if (!map.containsKey(dev)) {
                    ArrayList<MediaItem> l2 = new ArrayList<MediaItem>();
                    l2.add(sameItem);
                    map.put(dev, l2);
                    continue;
                }
                map.get(dev).add(sameItem);
            }
            for (Map.Entry<Device, ArrayList<MediaItem>> entry : map.entrySet()) {
                Device conDev = entry.getKey();
                if (conDev.isConnected) {
                    downloadManager.stopTasks(entry.getValue());
                }
                // The count is the image rows plus the video rows for the device's album id. It is
                // recomputed for every device in the map, connected or not.
                conDev.remoteFileNum = imageDao.countByChannel(DeviceRecord.getAlbumsId(conDev))
                        + videoDao.countByChannel(DeviceRecord.getAlbumsId(conDev));
                dispatchMessage(197892, conDev);
            }
        }
        removePending(items);
    }

    public void notifyConnected(Device paramDevice) {
        // Called before onRelease, the download manager does not exist yet, so the call only logs.
        if (this.downloadManager == null) {
            VLog.v(this.tag, "null ==downMgr");
            return;
        }
        this.downloadManager.createDeviceMgr(paramDevice, false);
    }

    /** Copies an asset to a file, closing both streams. */
    private static void copyAsset(AssetManager am, String asset, String path) throws IOException {
        try (InputStream is = am.open(asset);
             FileOutputStream fo = new FileOutputStream(new File(path))) {
            byte[] buffer = new byte[1024];
            int count = 0;
            // The loop ends only when read returns -1.
            while ((count = is.read(buffer)) != -1) {
                fo.write(buffer, 0, count);
            }
        }
    }
}
