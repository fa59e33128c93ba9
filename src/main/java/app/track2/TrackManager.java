/*
 * Holds the app's motion tracks, joining the local track and point tables, the server track store
 * and in-memory statistics. getInstance and getDefault return one lazily created instance.
 * onRelease must run first, because it creates trackDb, trackPointStore, serverTrackStore and
 * traceManager and registers for connection, account and language-manager messages; createSample
 * supplies the image table that toResfrag searches. msgArrival turns those messages into
 * background work: deleting pending server tracks, syncing server statistics and refreshing the
 * recent totals. Local tracks are wrapped as Resfrag objects with the media found inside each
 * track's time span, and server tracks are wrapped with id -1 and their server id in remoteSvrId.
 */
package app.track2;

import android.content.Context;

import app.core.AppServices;
import core.MsgIds;
import app.data.VImageDao;
import app.device.Device;
import app.locale.LanguageMgr;
import app.media.DeviceRecord;
import app.media.ImageItem;
import app.media.MediaItem;
import app.nao.TrackDao;
import app.nao.TrackPointDao;
import app.nao.TrackProvider;
import app.security.PlaybackListener;
import app.service.BaseService;
import app.service.MsgListener;
import app.status.StorageManager;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackMonthInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackOptResult;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackTotalInfo;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrackManager extends BaseService implements PlaybackListener, MsgListener {
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile TrackManager instance;
    public TrackTotalInfo totalInfo;
    public TrackMonthInfo monthInfo;
    /**
     * Replaced on each refreshLatestTracks, so it becomes null when loadTracks fails.
     */
    public List<Resfrag> latestTracks;
    /**
     * Server tracks still to delete; deleteRemoteTracks removes each entry once its deletion
     * succeeds.
     */
    public List<Resfrag> pendingTracks;
    /**
     * 本地数据表, 保存了所有轨迹信息
     */
    public TrackProvider trackDb;
    /**
     * 本地数据表, 保存了轨迹点信息
     */
    public TrackPointDao trackPointStore;
    /**
     * 读取SVR端轨迹
     */
    public TrackDao serverTrackStore;
    public TraceManager traceManager;
    public VImageDao trackSettings;
    /**
     * Set by markDirty when the connection comes back.
     */
    private boolean needsReload = false;

    private TrackManager(Context context) {
        super(context);
    }

    /**
     * Returns null for a null track. The span runs from the first GPS point, or createTime, to the
     * last GPS point, or createTime + totalTime seconds in ms; createTime 1000 with totalTime 60
     * gives 1000 to 61000. Media from the track's device inside that span are copied into resobjs.
     */
    private Resfrag toResfrag(MotionTrack track) {
        if (track == null) {
            return null;
        }
        Resfrag res = new Resfrag();
        res.commitDate = track.createTime;
        res.resobjs = new ArrayList<>();
        res.user = AppServices.getInstance().accountService.getCurrentUser();
        res.track = track;
        //搜索该track时间段内的资源文件
        long beginPoi = track.gpsFirst == null ? track.createTime : track.gpsFirst.time;
        long endPoi = track.gpsLast == null ? track.createTime + track.totalTime * 1000L : track.gpsLast.time;

        List<ImageItem> files = trackSettings.queryByTimeRange(DeviceRecord.fromBssid(track.devBssid), beginPoi, endPoi);
        if (!files.isEmpty()) {
            for (MediaItem bf : files) {
                res.resobjs.add(ResObj.copyFromBaseFile(bf));
            }
        }
        return res;
    }

    /**
     * A null entry in tracks becomes a null entry in the result.
     */
    private List<Resfrag> toResfrags(List<MotionTrack> tracks) {
        List<Resfrag> res = new ArrayList<>();
        for (MotionTrack track : tracks) {
            res.add(toResfrag(track));
        }
        return res;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static TrackManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TrackManager.class) {
                if (instance == null) {
                    instance = new TrackManager(context);
                }
            }
        }

        return instance;
    }

    private void deleteStaleThumbnails() {
        for (File f : StorageManager.listMotionTrackFiles(true)) {
            // Builds folder/name with _thumb.JPG removed, so dev1/abc_thumb.JPG gives dev1/abc,
            // and deletes the file unless that path contains .nomedia or appears in the thumb_url
            // column.
            String trackStampPath = f.getParentFile().getName() + "/" + f.getName().replace("_thumb.JPG", "");
            if (!trackStampPath.contains(".nomedia") && !trackDb.containsInColumn(trackStampPath, "thumb_url")) {
                f.delete();
            }
        }
    }

    /**
     * 登录后同步服务器端轨迹数据
     */
    private void syncTrackData() {
        // Runs on a background thread. It fetches grade info, deletes the server copies of the
        // tracks trackDb.listSynced returns, and sets their remote ids to -1 only when the whole
        // batch succeeds; it then loads total, recent-total and month statistics.
        new VRunnable("user_logon_query_base_track_data") {
            @Override
            public void vrun() {
                serverTrackStore.fetchGradeInfos();
                //删除服务器端的轨迹, 成功后清除本地记录的远端ID
                List<MotionTrack> failedDeletes = trackDb.listSynced();
                ArrayList<Long> failedDeleteIds = new ArrayList<Long>();
                for (MotionTrack t : failedDeletes) {
                    failedDeleteIds.add(t.remoteSvrId);
                }
                if (serverTrackStore.deleteTracks(failedDeleteIds)) {
                    for (MotionTrack t : failedDeletes) {
                        trackDb.updateRemoteSvrId(t.id, -1L);
                    }
                }
                //读取Svr端的总量统计
                serverTrackStore.fetchTotalInfo(-1L, -1L);
                //读取Svr端日/月统计, 加载到本地内存中
                totalInfo = serverTrackStore.fetchRecentTotalInfo();
                monthInfo = serverTrackStore.fetchMonthInfo();
                //本地没有轨迹时才从服务器刷新
                if (trackDb.countCompletedTracks() > 0) {
                    return;
                }
                refreshLatestTracks();
            }
        }.start();
    }

    public static TrackManager getDefault() {
        return getInstance(AppServices.getInstance().context);
    }

    /**
     * 本地/服务器端 删除track操作
     */
    public int deleteTrack(Resfrag resfrag) {
        // Returns 0 for a null resfrag. A local row is only flagged as deleted, not removed.
        int res = 0;
        if (resfrag == null) {
            return res;
        }
        //删除本地数据
        if (resfrag.track.id > -1) {
            //设置删除标识
            trackDb.updateDeleted(resfrag.track.id, true);
        }

        //删除服务器端数据
        if (resfrag.track.remoteSvrId > -1) {
            //非主线程直接删除
            if (!SystemUtils.isInMainThread()) {
                // Off the main thread the server delete runs inline: success clears remoteSvrId,
                // and failure returns 1 only for a server-only track (id -1).
                if (serverTrackStore.deleteTrack(resfrag.track.remoteSvrId)) {
                    trackDb.updateRemoteSvrId(resfrag.track.id, -1L);
                } else {
                    res = resfrag.track.id > -1 ? 0 : 1;
                }
                return res;
            }
            //主线程中交给子线程执行

            new VRunnable("do_delete_svr_motionTrack") {
                @Override
                public void vrun() {
                    TrackOptResult result = new TrackOptResult();
                    if (AppServices.getInstance().phoneManager.statManager.isInternetConnected()) {
                        result.result = serverTrackStore.deleteTrack(resfrag.track.remoteSvrId) ? 0 : 1;
                    } else {
                        result.result = 4;
                    }
                    result.track = resfrag.track;
                    dispatchMessage(1052673, result);
                }
            }.start();
            // This path returns -1 for a server-only track and 0 for a stored one, before the
            // background delete has finished.
            res = resfrag.track.id > -1 ? 0 : -1;
        }
        return res;

    }



    /**
     * 根据时间,加载SVR端track
     */
    public List<Resfrag> loadTracks(long pivot, int limit) {
        // Fetches up to limit server tracks relative to pivot. Each is re-keyed so remoteSvrId
        // holds the server id and id is -1, which deleteTrack reads as not stored locally. Returns
        // an empty list when the store gives null, and null on any exception.
        List<Resfrag> res;
        try {
            res = new ArrayList<>();
            List<MotionTrack> list = serverTrackStore.fetchTrackList(pivot, limit);
            if (list == null) {
                return res;
            }
            for (MotionTrack track : list) {
                Resfrag resFrag = new Resfrag();
                resFrag.track = track;
                track.remoteSvrId = track.id;
                track.id = -1;
                resFrag.commitDate = track.createTime;
                resFrag.user = AppServices.getInstance().accountService.getCurrentUser();
                res.add(resFrag);
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void createSample() {
        // Gives toResfrag its image table and registers for device playback events.
        trackSettings = AppServices.getInstance().mediaScanManager.imageDao;
        AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
    }

    @Override
    public void onDeviceDisconnected(Device d) {
    }

    @Override
    public void onStart3() {
        // Needs the trackDb that onRelease creates.
        trackDb.fixMissingThumbs();
        deleteStaleThumbnails();
    }

    @Override
    public void onStop2(Device d) {

    }

    @Override
    public void onRelease() {
        totalInfo = new TrackTotalInfo();
        TrackMonthInfo.bulid();
        latestTracks = new ArrayList<>();

        trackDb = new TrackProvider(context);
        trackPointStore = new TrackPointDao(context);

        serverTrackStore = new TrackDao();

        traceManager = new TraceManager(this, trackDb, trackPointStore);

        AppServices.getInstance().phoneManager.registerListener(MsgIds.PHONE_INTERNET_CONNECTED, this);
        AppServices.getInstance().accountService.registerListener(655361, this);
        LanguageMgr.getInstance().registerListener(65537, this);
    }

    public void deleteRemoteTracks() {
        if (pendingTracks != null && pendingTracks.size() > 0) {
            // Runs on a background thread and locks the list while iterating; only entries whose
            // deletion succeeded are removed, so failures stay for the next connection event.
            new VRunnable("do_delete_svr_motionTrack") {
                @Override
                public void vrun() {
                    synchronized (pendingTracks) {
                        Iterator<Resfrag> i = pendingTracks.iterator();
                        while (i.hasNext()) {
                            Resfrag t = i.next();
                            if (serverTrackStore.deleteTrack(t.track.remoteSvrId)) {
                                i.remove();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    public void markDirty() {
        needsReload = true;
    }

    public List<Resfrag> getAllTracks() {
        return toResfrags(trackDb.listCompletedTracks());
    }

    public void refreshLatestTracks() {
        // Loads the 10 newest server tracks before now and stores the result even when it is null
        // or empty; 1052674 is sent only when at least one track came back.
        List<Resfrag> result = loadTracks(System.currentTimeMillis(), 10);
        latestTracks = result;
        if (result != null && result.size() > 0) {
            dispatchMessage(1052674, (Object) null);
        }
    }

    @Override
    public boolean msgArrival(int msgId, Object obj) {
        switch (msgId) {
            // On reconnection, pending server deletes are retried and the reload flag is set.
            case MsgIds.PHONE_INTERNET_CONNECTED:
                //删除待删除的服务器端轨迹
                deleteRemoteTracks();
                //设置刷新状态, 下次触发刷新
                markDirty();

                break;
            case 655361:
                syncTrackData();
                break;
            //刷新轨迹统计信息
            case 65537:
                // The do/while(false) runs once. The refresh starts only when logged in and
                // online, and the runnable replaces totalInfo only when the fetched driveComment
                // is non-empty and differs from the current one.
                do {
                    if (AppServices.getInstance().accountService.isLogon() && AppServices.getInstance().phoneManager.statManager.isInternetConnected()) {
                        new VRunnable("_location") {
                            @Override
                            public void vrun() {
                                TrackTotalInfo tmp = serverTrackStore.fetchRecentTotalInfo();
                                if (StringUtils.isEmpty(tmp.driveComment) || tmp.driveComment.equals(totalInfo.driveComment)) {
                                    return;
                                }
                                totalInfo = tmp;
                            }
                        }.start();
                    }
                } while (false);
                break;
            default:
                break;
        }

        // Returns false for every message.
        return false;
    }
}
