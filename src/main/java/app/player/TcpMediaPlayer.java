/*
 * Combines a TcpDirectMediaPlayer for live streams and a NativePlayer for file playback behind one
 * AbsMediaPlayer, and isLive decides which one most calls reach. getIntOption reads playType 0 as
 * live and anything else as a file. A request in the same mode, made when no live URL is recorded
 * or with the same URL object, is set at once; any other request goes through MediaSetMediaTask.
 * That task winds down the old side on a worker thread, flips isLive and prepares on the UI
 * thread, and sets the media on a pool thread, while requestSeq lets each stage give way to a
 * newer request. File URLs take the host from onMessage and may be routed through a
 * LocalProxyServer; the end of a file raises event 4098, and a playback error replaces the
 * NativePlayer and reloads the current file.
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

import java.util.List;

import media.cache.CacheManager;
import media.cache.LocalProxyServer;

import org.videolan.libvlc.EventHandler;

public class TcpMediaPlayer extends AbsMediaPlayer implements PlayerListener, IDecoderListener {
    /**
     * Live player, assigned only in the constructor.
     */
    TcpDirectMediaPlayer liveDelegate; //直播
    /**
     * File player; the error handler replaces it with a new NativePlayer.
     */
    AbsMediaPlayer vodDelegate; //文件回放，IjkMediaPlayer，NativePlayer。
    /**
     * Picks the delegate for most calls; in this class only MediaSetMediaTask.onPostExecute
     * changes it.
     */
    public boolean isLive = true;//是否是视频直播
    /**
     * Absolute URL of the current file, stored before any proxy rewrite and used by onStateChanged
     * and by the error reload.
     */
    private String currentUrl = "";//当前回放链接
    /**
     * Set only in live mode; it decides whether getIntOption may set media synchronously.
     */
    private String lastUrl = "";//上次直播链接
    /**
     * Host from onMessage, added in front of relative file URLs.
     */
    private String host = "";//IP
    /**
     * Playlist from onItemsChanged, given to CacheManager on the synchronous file path when the
     * proxy is on.
     */
    private List<? extends PlaybackState> playlist;
    /**
     * Incremented for each getIntOption call; each async stage checks that it still equals its own
     * id.
     */
    int requestSeq = 0;
    /**
     * Routes file URLs through a LocalProxyServer when true.
     */
    public boolean useLocalProxy = false;//默认不使用本地代理。
    /**
     * URLs with this prefix are already proxied and stay as they are.
     */
    public String localUrlPrefix = "http://127.0.0.1";
    /**
     * Created on first proxied request and cleared by play().
     */
    private LocalProxyServer localProxy;
    /**
     * Kept so that the NativePlayer built after an error gets the same completion handler as the
     * first one.
     */
    private android.media.MediaPlayer.OnCompletionListener vodCompletionListener;
    /**
     * Any URL starting with this is taken as absolute, https included.
     */
    public String httpScheme = "http";


    /**
     * Creates both players; the file player sends end of file to onStateChanged, and on error
     * swaps itself out and reloads.
     */
    public TcpMediaPlayer(SurfaceView surfaceView, Context context) {
        super(surfaceView, context);
        liveDelegate = new TcpDirectMediaPlayer(surfaceView, context, true);
        vodDelegate = new NativePlayer(surfaceView, context);
        // The listener is stored in the field in the same expression that registers it.
        vodDelegate.setOnCompletionListener(vodCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mediaPlayer) {
                onStateChanged();
            }
        });
        //当底层模块媒体回放出错
        vodDelegate.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                //异常时需切换到软解并且需要播放声音
                PlayerConfig.useAudio = true;
                // On error, audio is enabled and a fresh NativePlayer, which reports its own errors,
                // replaces vodDelegate.
                // currentUrl is then reloaded as playback (playType 1) without auto-play.
                switchToSoftDecode(true);
                try {
                    setMediaInternal(currentUrl, 1, false);
                } catch (PlayerException e) {
                    VLog.e("TcpAndMediaPlayerLib", e);
                }
                // Returning true marks the error as handled for android.media.MediaPlayer, so the
                // completion listener does not fire for it.
                return true;
            }
        });
        // When this does not run, setMediaInternal starts the proxy on first use.
        if (useLocalProxy) {
            localProxy = new LocalProxyServer();
            localProxy.start();
            localProxy.init();
        }
    }

    /**
     * Delegates to the two-argument constructor, then sets the inherited socket-mode flag.
     */
    public TcpMediaPlayer(SurfaceView surfaceView, Context context, boolean isTcpSocketMode) {
        this(surfaceView, context);
        this.isTcpSocketMode = isTcpSocketMode;
    }

    /**
     * 切换为硬解码或软解码模式：容错
     */
    private void switchToSoftDecode(boolean isSoftDecode) {
        // isSoftDecode appears only in this log line.
        VLog.v("TcpAndMediaPlayerLib", "playback switch to softdecode?" + isSoftDecode);
        // Called on the failing player while the field still refers to it.
        vodDelegate.play();

        vodDelegate = new NativePlayer(surfaceView, context);
        // Only the completion listener and display mode are set on the replacement here.
        vodDelegate.setOnCompletionListener(vodCompletionListener);
        vodDelegate.setDisplayMode(displayMode);

        //切换
        surfaceView.setVisibility(View.GONE);
        // prepare() uses isLive, so the new NativePlayer is prepared only in file mode.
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
            // With the proxy on, the player is pointed at the proxy's loopback port and a path of
            // "---" plus the file name, and the proxy gets the current host.
            if (useLocalProxy && !url.startsWith(localUrlPrefix)) {
                String url_name = FileUtils.getFileName(url);
                if (localProxy == null) {
                    localProxy = new LocalProxyServer();
                    localProxy.start();
                    localProxy.init();
                }
                localProxy.setHost(host);
                url = String.format("http://127.0.0.1:%s/%s", localProxy.getPort(), "---" + url_name);
            }
            vodDelegate.getIntOption(url, playType, autoPlay);
        }
    }

    @Override
    public int getIntOption(String url, int playType) throws PlayerException {
        return getIntOption(url, playType, true);
    }

    /**
     * Entry point for setting media; it returns 0 whichever path is taken, and it holds the lock
     * that MediaSetMediaRunnable takes.
     */
    @Override
    public synchronized int getIntOption(String url, int playType, boolean autoPlay) throws PlayerException {
        // Each call's id; a later call makes earlier queued switches stale.
        final int requestId = ++requestSeq;
        VLog.v("TcpAndMediaPlayerLib", "set media:" + url + ",is live:" + isLive + ",playType:" + playType);
        // 0 is live, any other playType is a file.
        boolean curIsLive = playType == 0 ? true : false;
        // lastUrl is compared with == (same object), and only live mode writes it, so after any
        // live URL a file-to-file request usually takes the async path.
        if (isLive == curIsLive && (TextUtils.isEmpty(lastUrl.trim()) || lastUrl == url)) {
            if (!isLive) {
                if (useLocalProxy) {
                    CacheManager.getInstance().setFiles(playlist);
                    CacheManager.getInstance().clearCache();
                }
                // The current file player gets play(), then a 100 ms sleep while still holding the
                // lock, before the new URL is passed on.
                vodDelegate.play();
                VThreadUtil.sleep(100);
            }
            setMediaInternal(url, playType, autoPlay);
        } else {
            // Queued with the id taken above; getIntOption returns before the media is set.
            VasyncTaskUtil.asyncTaskExec(new MediaSetMediaTask(this, requestId, curIsLive, url, playType, autoPlay));
        }
        return 0;
    }

    /**
     * 当前链接播放完毕，通知切换下一个。
     */
    @Override
    public void onStateChanged() {
        // Posts event 4098 to the EventHandler singleton with the current file name under "url".
        Bundle bundle = new Bundle();
        String url_name = FileUtils.getFileName(currentUrl);
        bundle.putString("url", url_name);
        VLog.v("TcpAndMediaPlayerLib", "the url is end ,switch next,cur is:" + url_name);
        EventHandler.getInstance().callback(4098, bundle);
    }

    /**
     * Always sent to the file player, in either mode.
     */
    @Override
    public void seekTo(long time) {
        vodDelegate.seekTo(time);
    }

    //设置回放主机地址
    @Override
    public void onMessage(String ip) {
        // Used by the next file request; media that is already set is not changed.
        this.host = ip;
    }

    @Override
    public void onItemsChanged(List<? extends PlaybackState> items) {
        // Only stored here; it reaches CacheManager on the next synchronous file request with the
        // proxy on.
        playlist = items;
    }

    /**
     * Runs a mode or URL switch in three steps: worker thread, UI thread, then a VThreadPool
     * thread, each of which returns early once a newer request has arrived.
     */
    private class MediaSetMediaTask extends AsyncTask<Object, Void, Void> {
        final TcpMediaPlayer player;
        final int requestId;
        final boolean live;
        final String url;
        final int playType;
        final boolean autoPlay;

        MediaSetMediaTask(TcpMediaPlayer player, int requestId, boolean live, String url, int playType, boolean autoPlay) {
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
                // A newer request exists, so this switch is dropped before any player is touched.
                return null;
            }
            // isLive still names the old mode, so this step winds down the player being left.
            if (player.isLive) {
                // Only a live player that decodes in hardware gets play(); otherwise it is
                // released.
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
            // The surface callbacks of both delegates are removed from their holders.
            player.liveDelegate.surfaceView.getHolder().removeCallback(player.liveDelegate.surfaceCallback);
            player.vodDelegate.surfaceView.getHolder().removeCallback(player.vodDelegate.surfaceCallback);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Checked again, since a newer request may have come in during doInBackground.
            if (requestId != player.requestSeq) {
                return;
            }
            // The new mode takes effect here, so prepare() and setMediaInternal reach the new
            // player.
            player.isLive = live;
            // Allowed here because onPostExecute runs on the UI thread; the view stays hidden
            // while prepare() runs.
            player.surfaceView.setVisibility(View.GONE);
            player.prepare();
            player.surfaceView.setVisibility(View.VISIBLE);

            //设置数据任务为异步
            VThreadPool.start(new MediaSetMediaRunnable(this, "set_media"));
        }

        /**
         * Final step, off the UI thread; it hands the URL to the selected player.
         */
        private class MediaSetMediaRunnable extends VRunnable {
            final MediaSetMediaTask task;

            public MediaSetMediaRunnable(MediaSetMediaTask task, String name) {
                super(name);
                this.task = task;
            }

            @Override
            public void vrun() {
                try {
                    // Same lock as getIntOption, so the id check and setMediaInternal run together
                    // without a getIntOption call in between.
                    synchronized (task.player) {
                        if (task.requestId != task.player.requestSeq) {
                            return;
                        }
                        task.player.setMediaInternal(task.url, task.playType, task.autoPlay);
                    }
                } catch (PlayerException e) {
                    VLog.e("TcpAndMediaPlayerLib", e);
                }
            }
        }
    }

    /**
     * Calls play() on both delegates, stops and drops the proxy, and records PLAYER_END in state.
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
     * Stored, then passed to both delegates so the idle one is ready after a switch.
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
     * Only the active mode's player is used.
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
     * Mid-switch it still reports the old player, as isLive flips only in onPostExecute.
     */
    @Override
    public long getDuration() {
        if (isLive) {
            return liveDelegate.getDuration();
        } else {
            return vodDelegate.getDuration();
        }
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
     * Decoder callbacks reach the live player only; in file mode they are ignored.
     */
    @Override
    public void decodeEnd(int streamType) {
        if (isLive) {
            liveDelegate.decodeEnd(streamType);
        }
    }

    /**
     * Read from the active delegate, not from the state field written below.
     */
    @Override
    public PlayerState getState() {
        if (isLive) {
            return liveDelegate.getState();
        }
        return vodDelegate.getState();
    }

    /**
     * Only the live player takes a preview frame rate.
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
     * Position is not tracked and is 0 in both modes.
     */
    @Override
    public long getCurrentPosition() {
        return 0;//不支持
    }

    /**
     * Size getters read the active delegate's fields directly.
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
    public int getVideoWidth() {
        if (isLive) {
            return liveDelegate.videoWidth;
        } else {
            return vodDelegate.videoWidth;
        }
    }

    @Override
    public void onDecodeFristFrame(CacheBitmap firstbitmap) {
        if (isLive) {
            liveDelegate.onDecodeFristFrame(firstbitmap);
        }
    }

    /**
     * Prepares only the active delegate; both switch paths rely on this.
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
     * Active delegate only; state becomes PLAYER_PAUSE.
     */
    @Override
    public void stop() {
        VLog.v("TcpAndMediaPlayerLib", "lib pause");
        if (!isLive) {
            vodDelegate.stop();
        } else {
            liveDelegate.stop();
        }
        state = PlayerState.PLAYER_PAUSE;
    }

    /**
     * Active delegate only; state becomes PLAYER_PLAYING.
     */
    @Override
    public void pause() {
        VLog.v("TcpAndMediaPlayerLib", "lib play");
        if (!isLive) {
            vodDelegate.pause();
        } else {
            liveDelegate.pause();
        }
        state = PlayerState.PLAYER_PLAYING;
    }

    /**
     * Releases only the active delegate and records PLAYER_STOP.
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
