/*
 * Puts two players behind one AbsMediaPlayer: a TcpDirectMediaPlayer for live streams and a
 * MediaPlayerWrapper for file playback, with isLive choosing which one most calls reach.
 * getIntOption takes a URL and a playType, where 0 is live and any other value is a file. When the
 * mode is unchanged and the URL passes a quick test, the media is set at once on the calling
 * thread. Otherwise a SetMediaTask winds down the old side on a worker thread, flips isLive and
 * prepares on the UI thread, then sets the media on a pool thread; requestSeq lets each stage drop
 * a request that a newer call has overtaken. File URLs are completed with the host from onMessage
 * and may go through a LocalProxyServer, the end of a file raises event 4098, and a playback error
 * rebuilds the file player and reloads the current file.
 */
package app.player;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.VasyncTaskUtil;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.IDecoderListener;
import com.bririrex.app.sdk.utils.decoder.VMediaVideoFormater;

import ddpai.tv.danmaku.ijk.media.player.IMediaPlayer;

import java.util.List;

import media.cache.CacheManager;
import media.cache.LocalProxyServer;

import org.videolan.libvlc.EventHandler;

/**
 * As a PlayerListener it takes the playback host from onMessage and the playlist from
 * onItemsChanged; its IDecoderListener callbacks are forwarded to the live player, and only while
 * isLive is true.
 */
public class TcpIjkPlayer extends AbsMediaPlayer implements PlayerListener, IDecoderListener {
    /**
     * Live player, created once in the constructor and not reassigned anywhere in this class.
     */
    TcpDirectMediaPlayer liveDelegate; //直播
    /**
     * File player; switchToSoftDecode replaces it, so no caller should keep an earlier reference
     * to it.
     */
    AbsMediaPlayer vodDelegate; //文件回放，IjkMediaPlayer，NativePlayer。
    /**
     * Selects the delegate for most calls. In this class it changes only in
     * SetMediaTask.onPostExecute, so while a switch is running it still names the old mode.
     */
    public boolean isLive = true;//是否是视频直播
    /**
     * Absolute http URL of the current file, set before any proxy rewrite; onStateChanged and the
     * error reload both read it.
     */
    private String currentUrl = "";//当前回放链接
    /**
     * Written only in live mode; getIntOption compares it with the new URL to decide whether the
     * request can run on the calling thread.
     */
    private String lastUrl = "";//上次直播链接
    /**
     * Playback host from onMessage, put in front of relative file URLs and handed to the local
     * proxy.
     */
    private String host = "";//IP
    /**
     * Latest list from onItemsChanged, passed to CacheManager when a file is set on the
     * synchronous path with the proxy on.
     */
    private List<? extends PlaybackState> playlist;
    /**
     * Request counter. Each getIntOption call takes the next value under the object lock, and an
     * async switch whose id no longer matches is abandoned. Example: calls A and B give ids 1 and
     * 2, so A's task sees requestSeq 2 and returns.
     */
    int requestSeq = 0;
    /**
     * When true, file URLs are served through a LocalProxyServer on the device rather than fetched
     * straight from host.
     */
    public boolean useLocalProxy = false;//默认不使用本地代理。
    /**
     * URLs that already start with this prefix count as proxy URLs and are not wrapped again.
     */
    public String localUrlPrefix = "http://127.0.0.1";
    /**
     * Started on first use in setMediaInternal; play() stops it and sets it to null, so the next
     * proxied file request starts a new one.
     */
    private LocalProxyServer localProxy;
    /**
     * A URL is treated as absolute when it starts with this text, which also matches https.
     */
    public String httpScheme = "http";

    /**
     * Builds both delegates up front; the file player auto-plays and reports end of file to
     * onStateChanged and errors to onPlaybackError.
     */
    public TcpIjkPlayer(SurfaceView surfaceView, Context context) {
        super(surfaceView, context);
        liveDelegate = new TcpDirectMediaPlayer(surfaceView, context, true);
        vodDelegate = new MediaPlayerWrapper(surfaceView, context);
        //自动播放
        vodDelegate.setAutoPlay(true);
        // The listener types depend on the backend: the wrapper takes the ijk IMediaPlayer
        // listeners, any other AbsMediaPlayer the android.media ones.
        if (vodDelegate instanceof MediaPlayerWrapper) {
            MediaPlayerWrapper wrapper = (MediaPlayerWrapper) vodDelegate;
            wrapper.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    onStateChanged();
                }
            });
            //当底层模块媒体回放出错
            wrapper.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    onPlaybackError();
                    return true;
                }
            });
        } else {
            vodDelegate.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mediaPlayer) {
                    onStateChanged();
                }
            });
            //当底层模块媒体回放出错
            vodDelegate.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                    onPlaybackError();
                    // Returning true tells android.media.MediaPlayer the error was handled, so its
                    // completion listener is not called for it.
                    return true;
                }
            });
        }
        // When this block is skipped, the proxy is started on first use in setMediaInternal.
        if (useLocalProxy) {
            localProxy = new LocalProxyServer();
            localProxy.start();
            localProxy.init();
        }
    }

    /**
     * Runs the two-argument constructor, then stores the socket-mode flag in the field inherited
     * from AbsMediaPlayer.
     */
    public TcpIjkPlayer(SurfaceView surfaceView, Context context, boolean isTcpSocketMode) {
        this(surfaceView, context);
        this.isTcpSocketMode = isTcpSocketMode;
    }

    /**
     * 回放出错时，及时的做播放方式的切换。
     */
    private void onPlaybackError() {
        //异常时需切换到软解并且需要播放声音
        PlayerConfig.useAudio = true;
        // The replacement player has to exist and be prepared before setMediaInternal hands it the
        // URL, so the switch comes first.
        switchToSoftDecode(true);
        try {
            setMediaInternal(currentUrl, 1, false);
        } catch (PlayerException e) {
            VLog.e("TcpAndIjkPlayerLib", e);
        }
    }

    /**
     * 切换为硬解码或软解码模式：容错
     */
    private void switchToSoftDecode(boolean isSoftDecode) {
        // isSoftDecode is used only in this log line; the replacement is a MediaPlayerWrapper
        // either way.
        VLog.v("TcpAndIjkPlayerLib", "playback switch to softdecode?" + isSoftDecode);
        // Called on the player that failed, before the field is pointed at the new one.
        vodDelegate.play();

        vodDelegate = new MediaPlayerWrapper(surfaceView, context);
        // the file's end still moves on to the next one (4098); errors it reports itself
        ((MediaPlayerWrapper) vodDelegate).setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                onStateChanged();
            }
        });
        // it plays and lays the surface out with the settings the first one was given
        vodDelegate.setAutoPlay(true);
        giveLayoutTo(vodDelegate);

        //切换
        surfaceView.setVisibility(View.GONE);
        // prepare() dispatches on isLive, so the new wrapper is prepared here only while file mode
        // is active.
        prepare();
        surfaceView.setVisibility(View.VISIBLE);
    }

    private void setMediaInternal(String url, int playType, Boolean autoPlay) throws PlayerException {
        if (isLive) {
            lastUrl = url;
            liveDelegate.getIntOption(url, playType);
        } else {
            currentUrl = url;
            if (!url.startsWith(httpScheme)) {
                url = "http://" + host + "/" + url;
                currentUrl = url;
            }
            // With the proxy on, the file player receives a loopback URL on the proxy's port whose
            // path is "---" followed by the name FileUtils.getFileName returns.
            if (useLocalProxy && !url.startsWith(localUrlPrefix)) {
                String url_name = FileUtils.getFileName(url);
                if (localProxy == null) {
                    localProxy = new LocalProxyServer();
                    localProxy.start();
                    localProxy.init();
                }
                // The host is set on every request, so the proxy follows a host that onMessage has
                // changed.
                localProxy.setHost(host);
                url = String.format("http://127.0.0.1:%s/%s", localProxy.getPort(), "---" + url_name);
            }
            // The file player gets the possibly proxied URL, while currentUrl keeps the direct
            // one.
            vodDelegate.getIntOption(url, playType, autoPlay);
        }
    }

    /**
     * Two-argument form; auto-play defaults to true.
     */
    @Override
    public int getIntOption(String url, int playType) throws PlayerException {
        return getIntOption(url, playType, true);
    }

    /**
     * Entry point for setting media; it returns 0 both when the media was set on this thread and
     * when it was queued. The method holds the same lock that SetMediaRunnable takes before its
     * own setMediaInternal call.
     */
    @Override
    public synchronized int getIntOption(String url, int playType, boolean autoPlay) throws PlayerException {
        final int requestId = ++requestSeq;
        VLog.v("TcpAndIjkPlayerLib", "set media:" + url + ",is live:" + isLive + ",playType:" + playType);
        // playType 0 means live; any other value, such as 1, means file playback.
        boolean curIsLive = playType == 0 ? true : false;
        // Synchronous path: same mode, and either no live URL recorded yet or lastUrl is the same
        // String object as url, since == compares references. Example: live U, then file F (mode
        // differs, so async), then file G: the modes match, but lastUrl is still U, so G goes
        // async as well.
        if (isLive == curIsLive && (TextUtils.isEmpty(lastUrl.trim()) || lastUrl == url)) {
            if (!isLive) {
                // On this path the proxy cache is given the current playlist and emptied before
                // the new file.
                if (useLocalProxy) {
                    CacheManager.getInstance().setFiles(playlist);
                    CacheManager.getInstance().clearCache();
                }
                // The current file player gets play(), then this thread sleeps 100 ms while still
                // holding the lock, before the new URL is handed over.
                vodDelegate.play();
                VThreadUtil.sleep(100);
            }
            setMediaInternal(url, playType, autoPlay);
        } else {
            // The mode or URL differs, so the switch runs as an AsyncTask and this call returns
            // before any media is set. From one file to another the old file stops here, so that a
            // seek that follows (PlaySwitcherProxy) is held for the new file, not spent on the old.
            if (!isLive && !curIsLive) {
                vodDelegate.play();
            }
            // The task captures requestId, so if another call arrives before it finishes, every
            // later stage finds a different requestSeq and stops.
            VasyncTaskUtil.asyncTaskExec(new SetMediaTask(this, requestId, curIsLive, url, playType, autoPlay));
        }
        return 0;
    }

    /**
     * 当前链接播放完毕，通知切换下一个。
     */
    @Override
    public void onStateChanged() {
        // Reports the end of the current file: event 4098 goes to the EventHandler singleton with
        // the file name from currentUrl under the key "url".
        Bundle bundle = new Bundle();
        String url_name = FileUtils.getFileName(currentUrl);
        bundle.putString("url", url_name);
        VLog.v("TcpAndIjkPlayerLib", "the url is end ,switch next,cur is:" + url_name);
        EventHandler.getInstance().callback(4098, bundle);
    }

    /**
     * Goes to the file player even in live mode.
     */
    @Override
    public void seekTo(long time) {
        vodDelegate.seekTo(time);
    }

    //设置回放主机地址
    @Override
    public void onMessage(String ip) {
        // Only stored; the next file request reads it, so media that is already set keeps its old
        // host.
        this.host = ip;
    }

    @Override
    public void onItemsChanged(List<? extends PlaybackState> items) {
        // Stored as given; CacheManager receives it only on the synchronous file path with the
        // proxy on.
        playlist = items;
    }

    /**
     * A switch in three stages: doInBackground on a worker thread, onPostExecute on the UI thread,
     * then SetMediaRunnable on a VThreadPool thread. Each stage first compares its requestId with
     * player.requestSeq, so a stale request is dropped at whichever stage it has reached.
     */
    private class SetMediaTask extends AsyncTask<Object, Void, Void> {
        final TcpIjkPlayer player;
        final int requestId;
        final boolean live;
        final String url;
        final int playType;
        final boolean autoPlay;

        SetMediaTask(TcpIjkPlayer player, int requestId, boolean live, String url, int playType, boolean autoPlay) {
            this.player = player;
            this.requestId = requestId;
            this.live = live;
            this.url = url;
            this.playType = playType;
            this.autoPlay = autoPlay;
        }

        @Override
        protected Void doInBackground(Object... params) {
            //已有更新的请求，放弃本次切换
            if (requestId != player.requestSeq) {
                // A newer getIntOption call has run, so this one stops before touching either
                // player.
                return null;
            }
            // isLive still holds the old mode here, because it flips only in onPostExecute, so
            // this step acts on the player being left.
            if (player.isLive) {
                // A live player that decodes in hardware only gets play(); one with any other
                // decoder, or none, is released.
                if (player.liveDelegate.decoder != null && player.liveDelegate.decoder.isHwDecode()) {
                    player.liveDelegate.play();
                } else {
                    player.liveDelegate.release();
                }
            } else {
                if (player.useLocalProxy) {
                    CacheManager.getInstance().clearCache();
                }
                player.vodDelegate.play();
            }
            // Both delegates' surface callbacks are removed from their holders; the null checks
            // skip a missing view or holder.
            if (player.liveDelegate.surfaceView != null && player.liveDelegate.surfaceView.getHolder() != null) {
                player.liveDelegate.surfaceView.getHolder().removeCallback(player.liveDelegate.surfaceCallback);
            }
            if (player.vodDelegate.surfaceView != null && player.vodDelegate.surfaceView.getHolder() != null) {
                player.vodDelegate.surfaceView.getHolder().removeCallback(player.vodDelegate.surfaceCallback);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Checked again on the UI thread, since a newer request may have arrived while
            // doInBackground ran.
            if (requestId != player.requestSeq) {
                return;
            }
            // From here on isLive selects the new mode's player, both for prepare() and for
            // setMediaInternal.
            player.isLive = live;
            // The view can be touched here because onPostExecute runs on the UI thread; it stays
            // hidden while prepare() runs.
            if (player.surfaceView != null) {
                player.surfaceView.setVisibility(View.GONE);
            }
            player.prepare();
            if (player.surfaceView != null) {
                player.surfaceView.setVisibility(View.VISIBLE);
            }

            //设置数据任务为异步
            VThreadPool.start(new SetMediaRunnable(this, "set_media"));
        }

        /**
         * Last stage, run off the UI thread, which hands the URL to the newly selected player.
         */
        private class SetMediaRunnable extends VRunnable {
            final SetMediaTask task;

            public SetMediaRunnable(SetMediaTask task, String name) {
                super(name);
                this.task = task;
            }

            @Override
            public void vrun() {
                try {
                    // Holds the same lock as getIntOption, so no getIntOption call can run between
                    // the id check and setMediaInternal.
                    synchronized (task.player) {
                        if (task.requestId != task.player.requestSeq) {
                            return;
                        }
                        // A PlayerException is only logged, because the getIntOption call that
                        // queued this work has already returned.
                        task.player.setMediaInternal(task.url, task.playType, task.autoPlay);
                    }
                } catch (PlayerException e) {
                    VLog.e("TcpAndIjkPlayerLib", e);
                }
            }
        }
    }

    @Override
    public void setPrepared(boolean isPrepared) {
        // Only the wrapper backend takes this flag; any other file player ignores it.
        if (vodDelegate != null && vodDelegate instanceof MediaPlayerWrapper) {
            ((MediaPlayerWrapper) vodDelegate).setPrepared(isPrepared);
        }
    }

    /**
     * Calls play() on both delegates whatever the mode, stops and drops the local proxy, and
     * records PLAYER_END in state.
     */
    @Override
    public void play() {
        liveDelegate.play();
        vodDelegate.play();
        if (localProxy != null) {
            localProxy.stop();
            localProxy = null;
        }
        state = PlayerState.PLAYER_END;
    }

    /**
     * Stored here and forwarded to both delegates, so the idle one already has it after a mode
     * switch.
     */
    @Override
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        if (liveDelegate != null) {
            liveDelegate.setDisplayMode(displayMode);
        }
        if (vodDelegate != null) {
            vodDelegate.setDisplayMode(displayMode);
        }
    }

    /**
     * Both delegates draw on the same view, so each one is given the new view as well.
     */
    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        super.setSurfaceView(surfaceView);
        if (liveDelegate != null) {
            liveDelegate.setSurfaceView(surfaceView);
        }
        if (vodDelegate != null) {
            vodDelegate.setSurfaceView(surfaceView);
        }
    }

    /**
     * Goes only to the player of the current mode.
     */
    @Override
    public boolean setDataSource(String path) {
        if (isLive) {
            return liveDelegate.setDataSource(path);
        } else {
            return vodDelegate.setDataSource(path);
        }
    }

    /**
     * During a switch this still reports the old mode's player, since isLive changes only in
     * onPostExecute.
     */
    @Override
    public long getDuration() {
        if (isLive) {
            return liveDelegate.getDuration();
        } else {
            return vodDelegate.getDuration();
        }
    }

    /**
     * File player only; the live player is not given a buffer size here.
     */
    @Override
    public void setBufferSize(int bufferSize) {
        if (vodDelegate != null) {
            vodDelegate.setBufferSize(bufferSize);
        }
    }

    /**
     * Comes from the wrapper backend; any other file player gives 0.
     */
    @Override
    public int getBufferPercent() {
        if (vodDelegate != null && vodDelegate instanceof MediaPlayerWrapper) {
            return ((MediaPlayerWrapper) vodDelegate).getBufferPercent();
        }
        return 0;
    }

    @Override
    public void setModeType(int modeType) {
        super.setModeType(modeType);
        if (liveDelegate != null) {
            liveDelegate.setModeType(modeType);
        }
        if (vodDelegate != null) {
            vodDelegate.setModeType(modeType);
        }
    }

    /**
     * Decoder callbacks go to the live player only; in file mode they are dropped.
     */
    @Override
    public void decodeEnd(int streamType) {
        if (isLive) {
            liveDelegate.decodeEnd(streamType);
        }
    }

    /**
     * Both frame-rate calls go to the file player whatever isLive is; the getter gives 0 when that
     * player is absent.
     */
    @Override
    public int getFrameRate() {
        if (vodDelegate != null) {
            return vodDelegate.getFrameRate();
        }
        return 0;
    }

    @Override
    public void setFrameRate(int frameRate) {
        if (vodDelegate != null) {
            vodDelegate.setFrameRate(frameRate);
        }
    }

    @Override
    public void setShowSurfaceBottom(boolean show) {
        super.setShowSurfaceBottom(show);
        if (liveDelegate != null) {
            liveDelegate.setShowSurfaceBottom(show);
        }
        if (vodDelegate != null) {
            vodDelegate.setShowSurfaceBottom(show);
        }
    }

    /**
     * Answers from the active delegate, not from the state field that the control methods below
     * write.
     */
    @Override
    public PlayerState getState() {
        if (isLive) {
            return liveDelegate.getState();
        }
        return vodDelegate.getState();
    }

    /**
     * The preview rate is applied to the live player only.
     */
    @Override
    public void setPreviewFrameRate(int previewFrameRate) {
        if (liveDelegate != null) {
            liveDelegate.setPreviewFrameRate(previewFrameRate);
        }
    }

    @Override
    public void formatChanged(VMediaVideoFormater videoFormater) {
        if (isLive) {
            liveDelegate.formatChanged(videoFormater);
        }
    }

    @Override
    public void setParentHeight(int parentHeight) {
        super.setParentHeight(parentHeight);
        if (liveDelegate != null) {
            liveDelegate.setParentHeight(parentHeight);
        }
        if (vodDelegate != null) {
            vodDelegate.setParentHeight(parentHeight);
        }
    }

    @Override
    public void setParentWidth(int parentWidth) {
        super.setParentWidth(parentWidth);
        if (liveDelegate != null) {
            liveDelegate.setParentWidth(parentWidth);
        }
        if (vodDelegate != null) {
            vodDelegate.setParentWidth(parentWidth);
        }
    }

    /**
     * Position is not tracked; 0 in both modes.
     */
    @Override
    public long getCurrentPosition() {
        return 0;//不支持
    }

    /**
     * Volume and balance come only from the wrapper backend and are 0 for any other file player.
     */
    @Override
    public float getVolume() {
        if (vodDelegate != null && vodDelegate instanceof MediaPlayerWrapper) {
            return ((MediaPlayerWrapper) vodDelegate).getVolume();
        }
        return 0;
    }

    @Override
    public float getBalance() {
        if (vodDelegate != null && vodDelegate instanceof MediaPlayerWrapper) {
            return ((MediaPlayerWrapper) vodDelegate).getBalance();
        }
        return 0;
    }

    /**
     * The four size getters read the fields of the active delegate directly.
     */
    @Override
    public int getVideoHeight() {
        if (isLive) {
            return liveDelegate.videoHeight;
        } else {
            return vodDelegate.videoHeight;
        }
    }

    @Override
    public int getVideoWidth() {
        if (isLive) {
            return liveDelegate.videoWidth;
        } else {
            return vodDelegate.videoWidth;
        }
    }

    @Override
    public int getVisibleHeight() {
        if (isLive) {
            return liveDelegate.visibleHeight;
        } else {
            return vodDelegate.visibleHeight;
        }
    }

    @Override
    public int getVisibleWidth() {
        if (isLive) {
            return liveDelegate.visibleWidth;
        } else {
            return vodDelegate.visibleWidth;
        }
    }

    @Override
    public void onDecodeFristFrame(CacheBitmap firstbitmap) {
        if (isLive) {
            liveDelegate.onDecodeFristFrame(firstbitmap);
        }
    }

    /**
     * This is the prepare() the switch paths call; it prepares only the active delegate.
     */
    @Override
    public void prepare() {
        if (isLive) {
            liveDelegate.prepare();
        } else {
            vodDelegate.prepare();
        }
    }

    @Override
    public boolean isPlaying() {
        if (isLive) {
            return liveDelegate.isPlaying();
        }
        return vodDelegate.isPlaying();
    }

    @Override
    public boolean isPaused() {
        if (isLive) {
            return liveDelegate.isPaused();
        }
        return vodDelegate.isPaused();
    }

    /**
     * Acts on the active delegate and records PLAYER_PAUSE in state.
     */
    @Override
    public void stop() {
        VLog.v("TcpAndIjkPlayerLib", "lib pause");
        if (!isLive) {
            vodDelegate.stop();
        } else {
            liveDelegate.stop();
        }
        state = PlayerState.PLAYER_PAUSE;
    }

    /**
     * Acts on the active delegate and records PLAYER_PLAYING in state.
     */
    @Override
    public void pause() {
        VLog.v("TcpAndIjkPlayerLib", "lib play");
        if (!isLive) {
            vodDelegate.pause();
        } else {
            liveDelegate.pause();
        }
        state = PlayerState.PLAYER_PLAYING;
    }

    /**
     * Releases only the active delegate, leaves the other as it is, and records PLAYER_STOP.
     */
    @Override
    public void release() {
        if (isLive) {
            liveDelegate.release();
        } else {
            vodDelegate.release();
        }
        state = PlayerState.PLAYER_STOP;
    }

}
