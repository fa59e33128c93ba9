package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.HandlerView;

import java.io.File;
import java.util.List;

import org.videolan.libvlc.EventHandler;

import media.cache.ProxyDownloader;
import media.cache.ProxyDownloader.ProxyDownCallback;
import media.cache.ProxyDownloader.ProxyDownListener;
import app.core.AppServices;
import app.device.Device;
import app.media.VideoItem;
import app.ui3.WeakOwnerHandler;
import app.operate.TrackedTask;
import app.playback.DevFileInfo;
import app.player.AbsMediaPlayer;
import app.player.AbsMediaPlayer.PlayerState;
import app.player.PlayerFactory2;
import app.status.StorageManager;

public class CropVideoView extends FrameLayout implements View.OnClickListener {
    private final static String TAG = "CropVideoView";
    /**
     * Listener given to the latest playVideo call; getProxyDownListener exposes it and destroy
     * clears it.
     */
    private ProxyDownListener proxyDownListener;
    // 视频播放器
    public AbsMediaPlayer player;
    private EventHandler eventHandler;
    private String playingUrl;
    /**
     * Cleared by the first buffering message, so the surface layout is applied automatically only
     * once; after that, only message 274 applies it again.
     */
    private boolean firstPlay = true;
    private HandlerView cropVideoDownHandler;
    public LinearLayout parentLayout;
    public SurfaceView surfaceView;
    public ImageView playLoadView;
    public ProgressBar waitProgress;

    /**
     * Set when buffering reaches 100 during playback while the spinner is showing. While it stays
     * true, a later buffering dip shows the spinner but leaves the download button enabled; only
     * stop() clears it.
     */
    public boolean loadingPending = false;

    /**
     * At most one active proxy task. Each path that replaces it calls onStop on the old one first,
     * except stopDownFile, which only hands it a seek time.
     */
    private TrackedTask proxy;


    public CropVideoView(Context context) {
        super(context);
        initViews(context);
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CropVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as root attaches the layout inside this FrameLayout, so the
        // lookups below run against it; both the surface parent and the play button send their
        // clicks to onClick.
        View layoutView = FrameLayout.inflate(context, R.layout.crop_video_view_layout, this);
        parentLayout = (LinearLayout) layoutView.findViewById(R.id.surface_parent_layout);
        surfaceView = (SurfaceView) layoutView.findViewById(R.id.surface_view);
        layoutView.findViewById(R.id.play_cache_btn_layout);
        playLoadView = (ImageView) layoutView.findViewById(R.id.paly_load_view);
        waitProgress = (ProgressBar) layoutView.findViewById(R.id.wait_progress);
        parentLayout.setOnClickListener(this);
        playLoadView.setOnClickListener(this);
    }

    /**
     * Stops any earlier proxy, then plays non-http input directly, or a cached copy if one exists,
     * or otherwise the stream through a new TrackedTask. In the first two cases the listener's
     * onFinish fires at once with true, and its second argument is the path that was actually
     * played.
     */
    private synchronized void playProxy(String url, ProxyDownListener listener) {
        if (proxy != null) {
            proxy.onStop();
            proxy = null;
        }

        if (!url.startsWith("http")) {
            playLocalFile(url);
            if (listener != null) {
                listener.onFinish(url, url, true);
            }
            return;
        }
        // The cache file is named by the MD5 hash of the full URL inside
        // StorageManager.videoCacheDir, so the same URL always maps to the same cache file.
        File f = new File(StorageManager.videoCacheDir + StringUtils.md5hash(url));
        if (f.exists()) {
            playLocalFile(f.getAbsolutePath());
            if (listener != null) {
                listener.onFinish(url, f.getAbsolutePath(), true);
            }
            return;
        }

        player.release();
        // proxyListener receives the task's onError callbacks, while the caller's listener is
        // attached to the task separately.
        proxy = new TrackedTask(url, proxyListener);
        proxy.setListener(listener);
        try {
            player.setMuted(false);
            String getUrl =
                    String.format("http://127.0.0.1:%s/%s", proxy.getPort(), url);
            player.getIntOption(getUrl, 3);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Creates the player once, bound to surfaceView; later calls keep the existing instance.
     */
    private void initPlayer() {
        if (player == null) {
            player = PlayerFactory2.createPlayer(this.surfaceView, VApplication.getContext(), 4, false);
        }
    }

    /**
     * http URLs go to the player unchanged with mode 1 and sound on. Any other input is treated as
     * a file path that must exist; it is turned into a file URI and played with mode 2, muted. A
     * missing file is only logged, and the current playback keeps running.
     */
    private synchronized void playLocalFile(String url) {
        boolean muted = false;
        int modeType = 1;
        if (!url.startsWith("http")) {
            File file = new File(url);
            if (!file.exists()) {
                VLog.v(TAG, "localFile don't exist:" + url);
                return;
            }
            url = VideoItem.toFileUri(file.getAbsolutePath());
            muted = true;
            modeType = 2;
        }
        try {
            // The player is released before the new source is handed over, and muting is applied
            // after it.
            player.release();
            player.getIntOption(url, modeType);
            player.setMuted(muted);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Registering only while eventHandler is null keeps repeated playVideo calls from adding the
     * handler twice; removeEventHandler resets the field so that a later call registers again.
     */
    private void addEventHandler() {
        if (eventHandler == null) {
            eventHandler = EventHandler.getInstance();
            eventHandler.addHandler(handler);
        }

    }

    private void removeEventHandler() {
        if (eventHandler != null) {
            eventHandler.removeHandler(handler);
            eventHandler = null;
        }
    }

    /**
     * Applies mode 2 and this view's current width and height. It runs on the first buffering
     * message and on message 274, so it uses whatever size the view has at that moment.
     */
    private void setSurfaceLayout() {
        player.setModeType(2);
        player.setShowSurfaceBottom(true);
        player.setParentWidth(getWidth());
        player.setParentHeight(getHeight());
        VLog.v(TAG,"sufaceLayout width3=" + player.getParentWidth() + " height=" + player.getParentHeight());
    }

    /**
     * Finds episodeName, ignoring case, in the device's file list and plays the entry after it on
     * the direct route from position 0, then gives the HandlerView the new URL and its start time.
     * Returns that entry, or null when the name is absent, is last in the list, or playback
     * throws. setcurrentDev must have been called first.
     */
    public DevFileInfo playNextEpisode(String episodeName) {
        List<DevFileInfo> list = AppServices.getInstance().liveVideoService.getDevVideoFiles(currentDev.getTopDev());
        DevFileInfo nextFile = null;
        for (int i = 0; i < list.size(); i++) {
            DevFileInfo file = list.get(i);
            if (file.name.equalsIgnoreCase(episodeName) && i + 1 < list.size()) {
                nextFile = list.get(i + 1);
                break;
            }
        }

        if (nextFile != null) {
            try {
                String getUrl = currentDev.getTopDev().buildUrl(nextFile.name);
                this.playVideo(getUrl, 0, null);
                cropVideoDownHandler.onVideoRequested(getUrl, nextFile.startTime);
                return nextFile;
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
        }

        return null;
    }


    private Device currentDev;

    /**
     * Unregisters the handler, stops the player, detaches its surface and stops the proxy. The
     * player object itself is kept, so playVideo reuses it.
     */
    public void destroy() {
        VLog.v(TAG, "destory");
        removeEventHandler();
        playLoadView.setVisibility(View.GONE);

        if (player != null) {
            player.stop();
            player.setSurfaceView(null);
        }
        proxyDownListener = null;

        if (proxy != null) {
            proxy.onStop();
            proxy = null;
        }
    }

    /**
     * Passes the time to the proxy's onSeek and drops the reference without calling onStop; with
     * no proxy it does nothing.
     */
    public void stopDownFile(long time) {
        if(proxy != null) {
            VLog.v(TAG,"stopDownFile:" + time);
            proxy.onSeek(time);
            proxy = null;
        }
        
    }

    /**
     * Empty URLs are ignored. Playback restarts unless the same URL is requested while the player
     * is paused; in that case only the seek applies. A negative seekTo skips seeking, so
     * playVideo(url, -1, null) on the same paused URL changes nothing but the stored listener.
     */
    public void playVideo(String videoUrl, long seekTo, ProxyDownListener listener) {
        VLog.v(TAG,"playVideo--videoUrl:" + videoUrl
                + ",seekTo:" + seekTo + ",listener:" + listener);
        if (StringUtils.isEmpty(videoUrl)) {
            VLog.w(TAG, "playVideo url is empty");
            return;
        }
        // Stored even when null, which replaces any earlier listener.
        proxyDownListener = listener;
        initPlayer();
        addEventHandler();

        if (!videoUrl.equals(playingUrl) || !player.isPaused()) {
            playingUrl = videoUrl;

            // 开始播放
            if (listener != null) {
                playProxy(videoUrl, listener);
            } else {
                playLocalFile(videoUrl);
            }
        }
        if (seekTo >= 0) {
            player.seekTo(seekTo);
        }
    }

    /**
     * Messages 259 and 265 carry a Bundle in msg.obj; other fields of the message are only logged.
     */
    protected WeakOwnerHandler<CropVideoView> handler = new WeakOwnerHandler<CropVideoView>(this) {
        @Override
        public void handleMessage(Message msg) {
            VLog.v(TAG, "handleMessage msg=" + msg.arg1 + " " + msg.arg2 + " " + msg.toString() );
            switch (msg.what) {
                // buffering progress
                case 259:
                    if (firstPlay) {
                        firstPlay = false;
                        setSurfaceLayout();
                    }
                    if (msg.obj != null) {
                        Bundle data = (Bundle) msg.obj;
                        // Example: a cache_value of 40 during playback shows the spinner and
                        // disables the download button. A later 100 queues message 515, which
                        // hides the spinner and re-enables the button 1.5 s later. Several 100s
                        // while the spinner is up queue several 515s, and the later ones do
                        // nothing because 515 checks visibility first.
                        if (data.getInt("cache_value") >= 100) {
                            if (waitProgress.getVisibility() == View.VISIBLE) {
                                if (cropVideoDownHandler.isPlayback()) {
                                    loadingPending =true;
                                } 
                                sendEmptyMessageDelayed(515, 1500);
                            }
                        } else {
                            if (waitProgress.getVisibility() != View.VISIBLE && cropVideoDownHandler.isPlayback()) {
                                waitProgress.setVisibility(View.VISIBLE);
                                if (!loadingPending) {
                                    cropVideoDownHandler.downBtnLayout.setEnabled(false);
                                }
                            }
                        }
                    }
                    break;
                // file cached
                case 260:
                    // Only acts once the HandlerView reports the file as downloaded.
                    if (cropVideoDownHandler != null && cropVideoDownHandler.isDownloaded()) {
                        cropVideoDownHandler.requestPlayerTick();
                    }
                   break;

                // next episode
                case 265:
                    if (msg.obj != null) {
                        // The Bundle's "url" value is used as the episode name to look up in the
                        // device list, not as an address to play.
                        if (((Bundle) msg.obj).getString("url") != null) {
                            playNextEpisode(((Bundle) msg.obj).getString("url"));
                        }
                    }
                    break;

                // lay out the surface
                case 274:
                    setSurfaceLayout();
                    break;

                // hide the buffering progress
                case 515:
                    if (waitProgress.getVisibility() == View.VISIBLE) {
                        waitProgress.setVisibility(View.GONE);
                        cropVideoDownHandler.downBtnLayout.setEnabled(true);
                    }
                    break;
            }
        }
    };
    
    /**
     * Turns a proxy error into message 266, posted to handler.
     */
    private ProxyDownCallback proxyListener = new ProxyDownCallback() {
        @Override
        public void onError() {
            Message msg = Message.obtain();
            msg.what = 266;
            handler.sendMessage(msg);
        }
    };

    /**
     * While a HandlerView exists and reports the file as not downloaded, the play button stays
     * hidden whatever the status. Otherwise idle, pause, end and error show it, prepared and
     * playing hide it, and a null status changes nothing.
     */
    public void onPlayerStatusChanged(PlayerState playerStatus) {
        Log.v(TAG, "playerStatus:" + playerStatus);
        if (cropVideoDownHandler != null && !cropVideoDownHandler.isDownloaded()) {
            playLoadView.setVisibility(View.GONE);
            return;
        }
        if (playerStatus == null) {
            return;
        }
        switch (playerStatus) {
            case PLAYER_IDLE:
            case PLAYER_PAUSE:
            case PLAYER_END:
            case PLAYER_ERR:
                playLoadView.setVisibility(View.VISIBLE);
                break;
            case PLAYER_PREPARED:
            case PLAYER_PLAYING:
                playLoadView.setVisibility(View.GONE);
            default:
                break;
        }
    }

    /**
     * True after the surface area is tapped, false after the play button is tapped.
     */
    private boolean playClicked;

    public boolean isPlayClicked() {
        return playClicked;
    }

    /**
     * Releases the player and stops the proxy but, unlike destroy, leaves the event handler
     * registered; it also hides the spinner and clears loadingPending, so the next buffering dip
     * disables the download button again.
     */
    public void stop() {
        if (player != null) {
            player.release();
        }
        if (proxy != null) {
            proxy.onStop();
            proxy = null;
        }

        waitProgress.setVisibility(View.GONE);
        loadingPending = false;
    }
    
    public String getPlayingUrl() {
        return playingUrl;
    }

    public ProxyDownloader getProxy() {
        return proxy;
    }

    public ProxyDownListener getProxyDownListener() {
        return proxyDownListener;
    }

	@Override
	public void onClick(View v) {
        // The play button does nothing until the file is downloaded. A paused player gets
        // player.pause(); otherwise playingUrl is played again from 0 on the direct route. A tap
        // on the surface area stops the player and shows the play button.
        if (v.getId() == R.id.paly_load_view) {
            playClicked = false;
            if (cropVideoDownHandler != null && !cropVideoDownHandler.isDownloaded()) {
                return;
            }
            if (player != null && player.getState() == PlayerState.PLAYER_PAUSE) {
                player.pause();
            } else {
                playVideo(playingUrl, 0, null);
            }
        } else if (v.getId() == R.id.surface_parent_layout) {
            if (cropVideoDownHandler != null && !cropVideoDownHandler.isDownloaded()) {
                return;
            }
            if (player != null) {
                player.stop();
            }
		    playClicked = true;
	        playLoadView.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * onClick and onPlayerStatusChanged treat a null HandlerView as if the file were downloaded.
	 */
	public void setCropVideoDownHanler(HandlerView cropVideoDownHanler) {
		this.cropVideoDownHandler = cropVideoDownHanler;
		
	}

	/**
	 * The device whose top device supplies the file list and URLs used by playNextEpisode.
	 */
	public void setcurrentDev(Device currentDev) {
	       this.currentDev = currentDev;
	        
	    }
}
