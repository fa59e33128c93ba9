/*
 * Drives one shared media player across several video views, each wrapped in a VideoOperateBean
 * that belongs to a registered Activity. Activities must be registered before beans or listeners
 * can be added for them. play() stores video settings on the bean for a view, then seekAndPlay()
 * and startPlayer() bind the player to that bean's surface and set its source: a local file, a
 * cached file, or a network stream routed through a local proxy task once connectivity is
 * confirmed. The handler reacts to player and proxy messages by pausing, releasing or restarting
 * the bound bean. The view field marks which bean owns the player; releaseBean clears it and
 * getBeanForView derives the active bean from it.
 */
package app.operate;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.VVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.videolan.libvlc.EventHandler;

import app.core.AppServices;
import app.device3.ConnectCallback;
import app.media.VideoItem;
import app.player.AbsMediaPlayer;
import app.player.AudioPlayer;
import app.player.PlayerFactory2;
import app.status.StorageManager;
import app.status.WifiNetworkManager;
import app.ui3.WeakOwnerHandler;
import media.cache.ProxyDownloader;

/**
 * Reached through getInstance(); all state is per instance except cdnConfig, which loadCdnConfig()
 * sets statically and prepareMedia reads.
 */
public class VideoOperateMgr {
    final private static String TAG = "VideoOperateMgr";

    private static VideoOperateMgr instance;
    /**
     * The view currently bound to the player, or null when no bean is active. Set only in
     * startPlayer and cleared only in releaseBean, so getBeanForView returns null after any
     * release.
     */
    private VVideoView view;
    /**
     * Bean most recently passed to startPlayer, set even when it was already bound; prepareMedia
     * resets its progress, and unregisterActivity clears it and stops the player when its activity
     * goes away.
     */
    private VideoOperateBean current;
    /**
     * Proxy download task for the current network video; prepareMedia stops any earlier task
     * before creating a new one, and releaseBean stops and drops it.
     */
    private TrackedTask proxy;
    /**
     * Static so loadCdnConfig() can set it before an instance exists; while it is null, a network
     * video with no cache file gets no media source at all.
     */
    private static WifiNetworkManager cdnConfig;

    /**
     * Every message acts on the bean bound to view; when none is bound, as after releaseBean, the
     * message is dropped. Codes 265 and 266 release the bean, 4068 releases it once the limit is
     * reached, and 261 and 268 pause it.
     */
    private WeakOwnerHandler<VideoOperateMgr> handler = new WeakOwnerHandler<VideoOperateMgr>(this) {
        @Override
        public void handleMessage(Message msg) {
            VideoOperateBean vob = getBeanForView();
            if (vob == null) return;
            switch (msg.what) {
                case 261:
                    pauseBean(vob);
                    break;
                // Re-attaches and prepares the bound bean, passes its thumbnail to the AudioPlayer
                // helper, then starts the 4068 polling loop.
                case 260:
                    vob.attachOperate();
                    prepare(vob);
                    playerHelper.play(vob.thumbnail, true);
                    handler.sendEmptyMessage(4068);
                    break;
                case 4068:
                    // re-check every 300 ms until the limit is reached
                    if (!vob.reachedSeekLimit(player.getDuration())) {
                        handler.sendEmptyMessageDelayed(4068, 300);
                        return;
                    }
                    // Limit reached for the current duration: the bean is released and any queued
                    // poll removed, so the loop ends here.
                    releaseBean(vob);
                    handler.removeMessages(4068);
                    break;
                case 265: //结束后释放状态
                    VLog.v(TAG, "MediaPlayerEndReached");
                    releaseBean(vob);
                    handler.removeMessages(4068);
                    break;
                // Also what proxyListener.onError posts, so proxy and stream-setup failures end
                // the same way as reaching the end: release plus stopping the poll.
                case 266:
                    VLog.i(TAG, "MediaPlayerEndReached");
                    releaseBean(vob);
                    handler.removeMessages(4068);
                    break;
                case 268:
                    // Unlike 4068 this check does not reschedule: below the limit the message is
                    // simply dropped; at the limit the bean is paused, not released.
                    if (!vob.reachedSeekLimit(player.getDuration())) {
                        return;
                    }
                    pauseBean(vob);
                    break;
                case 274:
                    // Full restart of the bound bean: sizes the player to its view, re-attaches,
                    // schedules hideCover 200 ms later through 515, then prepares and plays the
                    // thumbnail.
                    configurePlayer(vob);
                    vob.attachOperate();
                    handler.sendEmptyMessageDelayed(515, 200);
                    prepare(vob);
                    playerHelper.play(vob.thumbnail, true);
                    break;
                case 515:
                    vob.hideCover();
                    break;
                case 259:
                    // msg.obj must be a Bundle or the cast throws; a missing cache_value key
                    // yields progress 0.
                    Bundle b = (Bundle) msg.obj;
                    vob.setProgress(b.getInt("cache_value"));
            }
        }
    };

    /**
     * Lookups scan this set linearly and compare videoView, so the first bean found for a view is
     * the one used.
     */
    private HashSet<VideoOperateBean> operateBeans;
    /**
     * Searched by findMediaInfo; a match supplies a local path and cached flag to play().
     */
    private HashSet<MediaInfo> mediaInfos;
    /**
     * Gate for addOperateBean and registerListener: calls for an activity not registered here are
     * silently ignored.
     */
    private HashSet<Activity> activities;
    private AbsMediaPlayer player;
    private AudioPlayer playerHelper;
    /**
     * One listener per activity; registering again for the same activity replaces the earlier one.
     */
    HashMap<Activity, PlayerOperateListener> listeners;

    /**
     * Turns proxy errors into message 266, so a failure is handled like the end of playback and
     * the bound bean is released.
     */
    private ProxyDownloader.ProxyDownCallback proxyListener = new ProxyDownloader.ProxyDownCallback() {

        @Override
        public void onError() {
            Message msg = Message.obtain();
            msg.what = 266;
            handler.sendMessage(msg);
        }
    };

    /**
     * Creates the manager on first call and returns that same instance afterwards.
     */
    public static VideoOperateMgr getInstance() {
        if (instance == null) {
            synchronized (VideoOperateMgr.class) {
                instance = new VideoOperateMgr();
            }
        }
        return instance;
    }

    /**
     * Creates the one player this manager drives and takes the shared AudioPlayer helper; all
     * collections start empty.
     */
    private VideoOperateMgr() {
        player = PlayerFactory2.createPlayer(null, VApplication.getContext(), 4, false);
        operateBeans = new HashSet<>();
        mediaInfos = new HashSet<>();
        listeners = new HashMap<>();
        activities = new HashSet<>();
        playerHelper = AudioPlayer.getInstance();
    }

    /**
     * Sets the player's source for a network video. A file in videoCacheDir named by the MD5 hash
     * of the URL wins and is opened as a file URI; otherwise, if cdnConfig is loaded, progress is
     * reset to 0, a proxy task starts on the CDN-resolved URL, and the stream source is set once
     * ensureInternet reports a connection.
     */
    private void prepareMedia(String filepath, boolean compressed) {
        String filename = filepath;
        // Stopping the previous task first keeps a single download running for the current video.
        if (proxy != null) {
            proxy.onStop();
            proxy = null;
        }
        File cacheFile = new File(StorageManager.videoCacheDir + StringUtils.md5hash(filename));
        if (cacheFile.exists()) {
            player.getIntOption(VideoItem.toFileUri(cacheFile.getAbsolutePath()), 2);
        } else {
            if (cdnConfig != null) {
                this.current.setProgress(0);
                filename = AppServices.getInstance().cdnUrlResolver.getVideoUrl(filename);
                proxy = new TrackedTask(filename, proxyListener);
                final String filepath_fin = filepath;
                final boolean compressed_fin = compressed;
                // Captured so the callbacks test this task, not whatever proxy holds by the time
                // they fire; a task stopped in the meantime makes them do nothing.
                final TrackedTask task = proxy;
                cdnConfig.ensureInternet(new ConnectCallback() {

                    @Override
                    public void onConnectResult(boolean connected, boolean levelUp) {
                        if (connected && task != null && !task.isStopped()) {
                            try {
                                int port = compressed_fin ? 3500 : 4500;
                                String videoCdnPath = AppServices.getInstance().cdnUrlResolver.getVideoUrl(filepath_fin);
                                VLog.v(TAG, "setMediaPath videoCdnPath = " + videoCdnPath);
                                player.getIntOption(String.format("http://127.0.0.1:%s/%s", task.getPort(), videoCdnPath), 3, port);
                            } catch (Exception e) {
                                // Failures go through proxyListener, which posts 266 and so
                                // releases the bean.
                                VLog.e(TAG, e);
                                proxyListener.onError();
                            }
                        }
                    }

                    @Override
                    public boolean onPreConn(boolean preConnected, boolean levelUp) {
                        // Returns true with nothing done for a missing or stopped task, false
                        // without a source when not preconnected, and otherwise sets the same
                        // proxy source as onConnectResult and returns true.
                        if (task == null || task.isStopped()) {
                            return true;
                        }
                        if (!preConnected) {
                            return false;
                        }
                        try {
                            int port = compressed_fin ? 3500 : 4500;
                            String videoCdnPath = AppServices.getInstance().cdnUrlResolver.getVideoUrl(filepath_fin);
                            VLog.v(TAG, "setMediaPath videoCdnPath = " + videoCdnPath);
                            player.getIntOption(String.format("http://127.0.0.1:%s/%s", task.getPort(), videoCdnPath), 3, port);
                        } catch (Exception e) {
                            VLog.e(TAG, e);
                            proxyListener.onError();
                        }
                        return true;
                    }

                    @Override
                    public boolean onConnecting() {
                        // True once the task has been stopped, false while it is still live.
                        if (task == null || task.isStopped()) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onException(int errorCode) {

                    }
                });

            }
        }
    }

    /**
     * Runs only for message 274; the view must already be laid out, or its width and height read
     * as 0.
     */
    private void configurePlayer(VideoOperateBean vob) {
        player.setModeType(2);

        player.setShowSurfaceBottom(true);
        player.setParentWidth(vob.videoView.getWidth());
        player.setParentHeight(vob.videoView.getHeight());
    }

    public final static void loadCdnConfig() {
        // Leaves cdnConfig as it was when services are not ready, so it has to be called again
        // once they are for uncached network videos to play.
        if (AppServices.getInstance().isReady())
            cdnConfig = AppServices.getInstance().phoneManager.statManager;
    }

    /**
     * Maps the bound view back to its bean; null when nothing is bound or no bean wraps that view.
     */
    public VideoOperateBean getBeanForView() {
        if (view == null) return null;
        for (VideoOperateBean vob : operateBeans) {
            if (view.equals(vob.videoView)) return vob;
        }
        return null;
    }

    public MediaInfo findMediaInfo(String path) {
        if (path == null || path.isEmpty()) return null;
        MediaInfo mi = null;
        for (MediaInfo info : mediaInfos) {
            if (info.path.equals(path)) {
                mi = info;
                break;
            }
        }
        return mi;
    }

    public void registerActivity(Activity activity) {
        activities.add(activity);
    }

    public void addOperateBean(Activity activity, VVideoView view) {
        // Does nothing for an unregistered activity; otherwise each call creates and adds a new
        // bean for the view.
        if (activities.contains(activity)) {
            VideoOperateBean vob = new VideoOperateBean(this, activity, view);
            operateBeans.add(vob);
        }
    }

    public void registerListener(Activity activity, PlayerOperateListener listener) {
        if (activities.contains(activity))
            listeners.put(activity, listener);
    }

    public void play(VVideoView view, String thumbnail, String path, int modelType, boolean isSerial, long seekMs, String tip, String duration, int leftTimes, int maxTimes) {
        String vPath = path;
        if (!StringUtils.isEmpty(path) && !StringUtils.isNetworkUrl(path) && !path.startsWith("file://")) {
            vPath = "file://" + path;
        }
        // oldVob belongs to the currently bound view, so it is released only when the caller
        // passes that same view; setting up another view leaves current playback alone.
        VideoOperateBean oldVob = getBeanForView();
        //SurfaceView不变的情况下，看是否要释放老的资源
        if (oldVob != null && oldVob.videoView.equals(view)) {
            releaseBean(oldVob);
        }
        for (VideoOperateBean vob : operateBeans) {
            if (view.equals(vob.videoView)) {
                vob.setVideoInfo(vPath, thumbnail, seekMs, modelType, isSerial, tip, duration, leftTimes, maxTimes);
                MediaInfo info = findMediaInfo(vPath);
                if (info != null) {
                    vob.thumbnail = info.localPath;
                    vob.minimized = info.cached;
                }
                break;
            }
        }
    }

    public void play(VVideoView view, String path, int modelType, boolean isSerial, long seekMs, String tip, String duration, int leftTimes, int maxTimes) {
        // No thumbnail is given here, but a matching MediaInfo can still supply one.
        play(view, null, path, modelType, isSerial, seekMs, tip, duration, leftTimes, maxTimes);
    }

    public void stop(VVideoView view, boolean minimized) {
        // Acts only on the bound bean. A null view means whichever bean is bound; a non-null view
        // that is not the bound one is ignored. minimized pauses and keeps the binding; otherwise
        // the bean is released.
        VideoOperateBean vob = getBeanForView();
        if (vob == null) return;
        if (view == null) {
            if (minimized) {
                pauseBean(vob);
                return;
            }
        } else {
            if (!view.equals(vob.videoView)) return;
            if (minimized) {
                pauseBean(vob);
                return;
            }
        }
        releaseBean(vob);
    }

    public void onActivityStart(Activity activity) {
    }

    public void setFilePath(String filepath, boolean compressed) {
        playerHelper.play(filepath, true);
    }

    public void prepare(VideoOperateBean vob) {
        if (vob == null) return;
        // Software decoding is chosen when the bean reports minimized.
        player.setSoftwareDecode(vob.isMinimized());
    }

    /**
     * If maybe is already bound, only seeks to seekMs and leaves the player paused. Otherwise the
     * previous bean is released, the player moves to maybe's surface, and network URLs go through
     * prepareMedia while local ones are seeked (only when seekMs >= 0) and opened after CDN
     * resolution. Returns false for an empty URL or any exception.
     */
    boolean startPlayer(VideoOperateBean maybe, long seekMs) {
        if (StringUtils.isEmpty(maybe.videoUrl)) return false;
        try {
            VideoOperateBean vob = getBeanForView();
            current = maybe;
            if (vob == maybe) {  //继续当前或切换进度
                VLog.v(TAG, "videoOperateBean:" + maybe.videoUrl + ",seekTime:" + seekMs);
                EventHandler.getInstance().addHandler(handler);
                maybe.videoView.setSurfaceViewEnable(true);
                player.seekTo(seekMs);
                // Ends paused at the new position rather than playing.
                player.pause();
                return true;
            } else {
                //A播放中，切换新的vob。释放老的vob资源，重新播放新的vob
                releaseBean(vob);
            }

            EventHandler.getInstance().addHandler(handler);
            maybe.videoView.setSurfaceViewEnable(true);
            // From here on maybe is the bean that getBeanForView and the handler act on.
            view = maybe.videoView;
            player.changeSurface(view.surfaceView);
            player.setPrepared(true);

            VLog.v(TAG, "StringUtils.isNetworkUrl(videoOperateBean.videoUrl) = " + StringUtils.isNetworkUrl(maybe.videoUrl) + ", videoOperateBean.videoUrl = " + maybe.videoUrl);
            //网络视频
            if (StringUtils.isNetworkUrl(maybe.videoUrl)) {
                prepareMedia(maybe.videoUrl, maybe.compressed);
            } else {
                //本地视频
                if (seekMs >= 0) {
                    player.seekTo(seekMs);
                }
                VLog.v(TAG, "setMediaPath videoOperateBean.videoUrl = " + maybe.videoUrl);
                // Local paths also pass through the CDN resolver, and its result is set as the
                // source unchanged.
                String prefix = AppServices.getInstance().cdnUrlResolver.getVideoUrl(maybe.videoUrl);
                player.getIntOption(prefix, 2);
            }

            return true;
        } catch (Exception ex) {
            VLog.e(TAG, ex);
        }
        return false;
    }

    /**
     * Normalizes url like play(), stores it and pendingSeekMs on the bean wrapping view, then
     * starts that bean; returns true whenever such a bean exists, whatever startPlayer returns.
     */
    public boolean seekAndPlay(VVideoView view, String url, long seekMs, long pendingSeekMs) {
        if (StringUtils.isEmpty(url)) return false;
        if (!StringUtils.isNetworkUrl(url) && !url.startsWith("file://")) {
            url = "file://" + url;
        }
        for (VideoOperateBean vob : operateBeans) {
            if (view.equals(vob.videoView)) {
                vob.videoUrl = url;
                vob.pendingSeekMs = pendingSeekMs;
                startPlayer(vob, seekMs);
                return true;
            }
        }
        return false;
    }

    /**
     * Releases and removes the activity's beans, stops the player and detaches its surface if the
     * current bean belonged to it, drops its listener, and finally calls cancelAll on the shared
     * handler.
     */
    public void unregisterActivity(Activity activity) {
        activities.remove(activity);
        // Beans are collected and removed after the loop, because removing from operateBeans while
        // iterating it would throw ConcurrentModificationException.
        ArrayList<VideoOperateBean> used = new ArrayList<>();
        for (VideoOperateBean vob : operateBeans) {
            if (vob.activity == activity) {
                releaseBean(vob);
                used.add(vob);
            }
        }
        if (current != null && current.activity == activity) {
            current = null;
            if (player != null) {
                player.stop();
                player.setSurfaceView((SurfaceView) null);
            }
        }
        listeners.remove(activity);
        operateBeans.removeAll(used);
        handler.cancelAll();
    }

    //暂停播放
    void pauseBean(VideoOperateBean cursor) {
        // Only the bound bean is affected; the binding and event registration stay, so the bean
        // can later be restarted or released. The player is stopped only if it reports paused.
        if (cursor == null || view == null) return;
        if (view.equals(cursor.videoView)) {
            if (player.isPaused()) {
                player.stop();
            }
            cursor.resetState();
            playerHelper.pause();
        }
    }

    //停止播放
    void releaseBean(VideoOperateBean cursor) {
        // Unbinds the bean: afterwards getBeanForView returns null and handler messages are
        // dropped until startPlayer binds a view again. Player events are unregistered and the
        // proxy download is stopped.
        if (cursor == null || view == null) return;
        if (view.equals(cursor.videoView)) {
            view = null;
            EventHandler.getInstance().removeHandler(handler);
            if (player.isPaused()) {
                player.release();
            }
            cursor.restoreState();
            playerHelper.pause();
            if (proxy != null) {
                proxy.onStop();
                proxy = null;
            }
        }
    }

    public AbsMediaPlayer getPlayer() {
        return player;
    }

    public void onActivityPause(Activity activity) {
        // Releases the bound bean if it belongs to the pausing activity, then restores the state
        // of every bean of that activity, bound or not.
        VideoOperateBean vob = getBeanForView();
        if (vob != null) {
            if (vob.activity == activity) {
                releaseBean(getBeanForView());
            }
        }
        for (VideoOperateBean bean : operateBeans) {
            if (activity == bean.activity) {
                bean.restoreState();
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * path is compared exactly in findMediaInfo; localPath and cached replace a bean's thumbnail
     * and minimized flag in play().
     */
    public static class MediaInfo {
        public String path;
        public String localPath;
        public boolean cached;
    }
}
