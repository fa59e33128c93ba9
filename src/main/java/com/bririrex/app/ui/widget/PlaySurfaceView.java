/*
 * Hosts a video SurfaceView inside a FrameLayout, with a load overlay, a wait spinner, a cover
 * image and a pause button, and drives one AbsMediaPlayer. playVideo and playVideoAtSavedPosition
 * choose a source: a local file, a cached copy of an http URL, or an http URL routed through a
 * TrackedTask on a loopback port. Once registerHandler runs, player events from the EventHandler
 * singleton reach messageHandler, which switches overlays and sizes the surface. destroy
 * unregisters the handler, detaches the surface and stops any download, and the next play call
 * reattaches the surface through initMediaPlayer. Proxy errors are posted as message 266, which
 * shows the load view.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;

import org.videolan.libvlc.EventHandler;

import media.cache.ProxyDownloader;
import media.cache.ProxyDownloader.ProxyDownCallback;
import media.cache.ProxyDownloader.ProxyDownListener;
import app.media.VideoItem;
import app.operate.TrackedTask;
import app.player.AbsMediaPlayer;
import app.player.AbsMediaPlayer.PlayerState;
import app.player.PlayerFactory2;
import app.status.StorageManager;
import app.ui3.WeakOwnerHandler;

public class PlaySurfaceView	extends FrameLayout implements View.OnClickListener{

	public LinearLayout surfaceParentLayout;
	public SurfaceView surfaceView;
	public ImageView loadView;
	public ProgressBar waitProgress;
	public AbsMediaPlayer mediaPlayer;
	private EventHandler eventHandler;

	private VNetworkImageView coverView;
	private Context context;
	protected View playPauseBtn;
	private View cacheBtnLayout;
	/**
	 * Set by the pause button and cleared by a load-view click; while set, the replay drops the
	 * listener, so playback goes straight to playLocalOrProxy.
	 */
	private boolean pausedByUser;

	private String playingUrl;
	private ProxyDownListener proxyDownListener;
	private TrackedTask downloadTask;
	/**
	 * The first 259 message applies the surface size once; nothing shown resets it.
	 */
	private boolean firstPrepare = true;
	private PlayClickListener onPlayClickListener;
	private boolean supportPause = true;
	private boolean playLoop = true;
	/**
	 * Both stay zero until applySurfaceSize copies the view's size; setSurfaceViewSize does not
	 * store into them.
	 */
	private int surfaceWidth, surfaceHeight;
	/**
	 * Only setPlayVideoParameters writes it, so it stays 0 until that is called.
	 */
	private long seekPosition;
	/**
	 * Set by destroy after clearing the surface, so that initMediaPlayer knows to reattach it.
	 */
	private boolean surfaceDetached;

	public interface PlayClickListener{
		public void onLoadViewClick(View view, PlaySurfaceView playSurfaceView);
		public void onParentClick(View view, PlaySurfaceView playSurfaceView);
		public void onPauseClick(View view, PlaySurfaceView playSurfaceView);
	}
	/**
	 * The log line calls mediaPlayer.getState(), so every message relies on the player that
	 * initView created.
	 */
	protected WeakOwnerHandler<PlaySurfaceView> messageHandler = new WeakOwnerHandler<PlaySurfaceView>(this) {
		@Override
		public void handleMessage(Message msg) {
			VLog.v("PlaySurfaceView","handleMessage:" + msg.what+"----"+mediaPlayer.getState()+" "+msg);
			switch (msg.what) {
				// These codes only re-sync the load overlay with the current player state.
				case 260:
				case 261:
				case 265:
					refreshLoadingView();
					break;

				// carries the cache progress in "cache_value"
				case 259:
					if(firstPrepare) {
						firstPrepare = false;
						applySurfaceSize();
					}
					Bundle data = (Bundle) msg.obj;
					if(data == null)
						return;

					int cacheValue = data.getInt("cache_value");
					// Example: cache_value 100 with the spinner visible posts 515, which hides it
					// 1500 ms later; cache_value 40 shows the spinner.
					if (cacheValue >= 100) {
						if (waitProgress.getVisibility() == View.VISIBLE) {
							messageHandler.sendEmptyMessageDelayed(515, 1500);
						}
					} else {
						if (waitProgress.getVisibility() != View.VISIBLE) {
							waitProgress.setVisibility(View.VISIBLE);
						}
					}
					break;
				// proxy download failed
				case 266:
					waitProgress.setVisibility(View.GONE);
					loadView.setVisibility(View.VISIBLE);
					break;
				// hides the wait progress
				case 515:
					if (waitProgress.getVisibility() == View.VISIBLE) {
						waitProgress.setVisibility(View.GONE);
					}
					break;
				// Sizes the surface and hides the cover, then falls into the default break.
				case 274:
					applySurfaceSize();
					coverView.setVisibility(GONE);
				default:
					break;
			}

		}

	};
	/**
	 * Handed to every TrackedTask; it posts 266 instead of touching views, so the overlay change
	 * runs on messageHandler's thread.
	 */
	private ProxyDownCallback proxyCallback = new ProxyDownCallback() {

		@Override
		public void onError() {
			Message message = Message.obtain();
			message.what = 266;
			messageHandler.sendMessage(message);
		}
	};

	public PlaySurfaceView(Context context) {
		super(context);
		initView(context);
	}

	public PlaySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
    }

    public PlaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * The inflated layout must contain every ID looked up here, and the player is created last so
	 * that surfaceView already exists.
	 */
	private void initView(Context context) {
		this.context = context;
		View view = inflate(context, R.layout.play_surface_video_view_layout, this);
		surfaceParentLayout = (LinearLayout) view.findViewById(R.id.surface_parent_layout);
		surfaceView = (SurfaceView) view.findViewById(R.id.surface_view);
		loadView = (ImageView) view.findViewById(R.id.paly_load_view);
		waitProgress = (ProgressBar) view.findViewById(R.id.wait_progress);
		playPauseBtn = findViewById(R.id.play_pause);
		coverView = (VNetworkImageView) view.findViewById(R.id.iv_playback_cover);
		cacheBtnLayout = findViewById(R.id.play_cache_btn_layout);

		surfaceParentLayout.setOnClickListener(this);
		loadView.setOnClickListener(this);
		playPauseBtn.setOnClickListener(this);
		initMediaPlayer();
	}

	/**
	 * Http URLs are passed unchanged with mode 1 and a loop flag of false. Any other path must
	 * exist on disk, otherwise the method returns without touching the player. Example: an
	 * existing "/sdcard/a.mp4" becomes a file URI passed with mode 2, and the field playLoop is
	 * passed to setMuted.
	 */
	private synchronized void playLocalOrProxy(String videoUrl) {
		boolean localFile = false;
		// This local shadows the field and stays false for http URLs.
		boolean playLoop = false;
		if (videoUrl.startsWith("http")) {
		} else {
			localFile = true;
			File file = new File(videoUrl);
			if (!file.exists()) {
				VLog.v("PlaySurfaceView","localFile don't exist:" + videoUrl);
				return ;
			}
			playLoop = this.playLoop;
			videoUrl = VideoItem.toFileUri(file.getAbsolutePath());
		}
		try {
			// release runs before every new source; any exception is logged and swallowed, leaving
			// the player as it was.
			mediaPlayer.release();
			mediaPlayer.getIntOption(videoUrl, localFile ? 2 : 1);
			mediaPlayer.setMuted(playLoop);
		} catch (Exception e) {
			VLog.e("PlaySurfaceView",e);
		}
	}

	/**
	 * Any previous download task is stopped first. An http URL whose cache file (VIDEO_CACHE_DIR
	 * plus md5hash of the URL) exists plays from that file. A non-http URL plays directly. In both
	 * cases the listener gets onFinish at once with true.
	 */
	private synchronized void startPlayUrl(String videoUrl, ProxyDownListener listener, boolean play) {
		if (downloadTask != null) {
			downloadTask.onStop();
			downloadTask = null;
		}
		if (videoUrl.startsWith("http")) {
			File file = new File(StorageManager.videoCacheDir+StringUtils.md5hash(videoUrl));
			if (file.exists()) {
				playLocalOrProxy(file.getAbsolutePath());
				if(listener != null) {
					listener.onFinish(videoUrl, file.getAbsolutePath(), true);
				}
				return;
			}
		} else {
			playLocalOrProxy(videoUrl);
			if(listener != null) {
				listener.onFinish(videoUrl, videoUrl, true);
			}
			return;
		}
		mediaPlayer.release();
		downloadTask = new TrackedTask(videoUrl, proxyCallback);
		downloadTask.setListener(listener);
		try {
			mediaPlayer.setMuted(false);
			mediaPlayer.getIntOption(String.format("http://127.0.0.1:%s/%s", downloadTask.getPort(), videoUrl),
					3);
			// With play false the player is released again right away, but the download task keeps
			// running.
			if(!play) {
				mediaPlayer.release();
			}
		} catch (Exception e) {
			VLog.e("PlaySurfaceView",e);
		}
	}

	private void initMediaPlayer() {
		// Created once per view; destroy does not null it, so later calls reuse the same player
		// and reattach the surface that destroy cleared.
		if (mediaPlayer != null) {
			if (surfaceDetached) {
				mediaPlayer.setSurfaceView(surfaceView);
				surfaceDetached = false;
			}
			return;
		}
		// setHwDecodeMode later passes its flag to setPrepared, so this starts that setting as
		// true.
		mediaPlayer = PlayerFactory2.createPlayer(surfaceView, VApplication.getContext(), 4, false);
		mediaPlayer.setPrepared(true);
		mediaPlayer.setFrameRate(5);
		mediaPlayer.setBufferSize(3000);
		mediaPlayer.setAutoPlay(true);
		VLog.v("PlaySurfaceView"," mediaPlayer.getPercent2Start() : "+mediaPlayer.getFrameRate());
	}

	/**
	 * While either overlay is shown, the pause button is ignored.
	 */
	private boolean isLoading() {
		return loadView.getVisibility() == VISIBLE
				|| waitProgress.getVisibility() == VISIBLE;
	}

	private void registerHandler() {
		// The null check means repeated play calls add messageHandler only once; unregisterHandler
		// clears it so that a later play can add it again.
		if(eventHandler == null) {
			eventHandler = EventHandler.getInstance();
			eventHandler.addHandler(messageHandler);
		}
	}

	private void unregisterHandler() {
		if(eventHandler != null) {
			eventHandler.removeHandler(messageHandler);
			eventHandler = null;
		}
	}

	private void applySurfaceSize() {
		mediaPlayer.setModeType(2);
		mediaPlayer.setShowSurfaceBottom(true);
		// The size is read from the view only while a stored dimension is zero. A view not yet
		// laid out yields zeros and is read again next time, but once stored, later resizes are
		// not picked up.
		if(surfaceWidth == 0 || surfaceHeight == 0) {
			surfaceWidth = getWidth();
			surfaceHeight = getHeight();
		}
		mediaPlayer.setParentWidth(surfaceWidth);
		mediaPlayer.setParentHeight(surfaceHeight);
		mediaPlayer.requestRefresh();
		VLog.v("PlaySurfaceView","sufaceLayout width="+mediaPlayer.getParentWidth()
				+" height="+mediaPlayer.getParentHeight());

	}

	public void destroy() {
		VLog.v("PlaySurfaceView","destory");
		unregisterHandler();
		loadView.setVisibility(View.GONE);
		if (mediaPlayer != null) {
			mediaPlayer.play();
			mediaPlayer.setSurfaceView(null);
			surfaceDetached = true;
		}
		// The player itself is kept for reuse, but the listener and the download task are dropped.
		proxyDownListener = null;
		if (downloadTask != null) {
			downloadTask.onStop();
			downloadTask = null;
		}
	}

	public void stopDownload(long begin) {
		if(downloadTask != null) {
			VLog.v("PlaySurfaceView","stopDownFile:" + begin);
			// The task is told to seek and then forgotten, without onStop.
			downloadTask.onSeek(begin);
			downloadTask = null;
		}
	}

	public void playVideo(String videoUrl, long seekTo, ProxyDownListener listener) {
		VLog.v("PlaySurfaceView","playVideo--videoUrl:" + videoUrl + ",seekTo:"
				+ seekTo + ",listener:" + listener);
		if (StringUtils.isEmpty(videoUrl)) {
			return;
		}
		proxyDownListener = listener;
		initMediaPlayer();
		registerHandler();
		// A paused player on the same URL is not reloaded; only the seek below runs. A different
		// URL, or a player that is not paused, reloads the source.
		if (!videoUrl.equals(playingUrl) || !mediaPlayer.isPaused()) {
			playingUrl = videoUrl;
			// Without a listener, playback skips the cache lookup and the proxy.
			if (listener == null) {
				playLocalOrProxy(videoUrl);
			} else {
				startPlayUrl(videoUrl, listener, true);
			}
		}
		// A negative seekTo skips seeking.
		if (seekTo >= 0) {
			mediaPlayer.seekTo(seekTo);
		}
	}

	/**
	 * Same as playVideo, but it seeks to the stored seekPosition and passes play=false to
	 * startPlayUrl.
	 */
	public void playVideoAtSavedPosition(String videoUrl, ProxyDownListener listener) {
		VLog.v("PlaySurfaceView","playVideo--videoUrl:" + videoUrl + ",seekTo:"
				+ seekPosition + ",listener:" + listener);
		if (StringUtils.isEmpty(videoUrl)) {
			return;
		}
		proxyDownListener = listener;
		initMediaPlayer();
		registerHandler();
		if (!videoUrl.equals(playingUrl) || !mediaPlayer.isPaused()) {
			playingUrl = videoUrl;
			if (listener == null) {
				playLocalOrProxy(videoUrl);
			} else {
				startPlayUrl(videoUrl, listener, false);
			}
		}
		if (seekPosition >= 0) {
			mediaPlayer.seekTo(seekPosition);
		}
	}

	/**
	 * Does not unregister the handler, so player events still update the overlays afterwards.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (downloadTask != null) {
			downloadTask.onStop();
			downloadTask = null;
		}
		waitProgress.setVisibility(View.GONE);
	}

	/**
	 * PREPARED and PLAYING hide the load view if it is visible. PAUSE, END, ERR, IDLE and
	 * PLAYBACK_END show it only when it is GONE, so an INVISIBLE view stays as it is. A null state
	 * changes nothing.
	 */
	public void refreshLoadingView() {
		PlayerState state = mediaPlayer.getState();
		if (state == null) {
			return;
		}
		switch (state) {
			case PLAYER_PREPARED:
				if(loadView.getVisibility() != View.VISIBLE){
					return;
				}
				loadView.setVisibility(View.GONE);
				break;
			case PLAYER_PLAYING:
				if(loadView.getVisibility() != View.VISIBLE){
					return;
				}
				loadView.setVisibility(View.GONE);
				break;
			case PLAYER_PAUSE:
				if(loadView.getVisibility() != View.GONE){
					return;
				}
				loadView.setVisibility(View.VISIBLE);
				break;
			case PLAYER_END:
				if(loadView.getVisibility() != View.GONE){
					return;
				}
				loadView.setVisibility(View.VISIBLE);
				break;
			case PLAYER_ERR:
				if(loadView.getVisibility() != View.GONE){
					return;
				}
				loadView.setVisibility(View.VISIBLE);
				break;
			case PLAYER_IDLE:
				if(loadView.getVisibility() != View.GONE){
					return;
				}
				loadView.setVisibility(View.VISIBLE);
				break;
			case PLAYER_PLAYBACK_END:
				if(loadView.getVisibility() != View.GONE){
					return;
				}
				loadView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	public AbsMediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public String getPlayingUrl() {
		return playingUrl;
	}

	/**
	 * downloadTask is a TrackedTask returned as its ProxyDownloader type.
	 */
	public ProxyDownloader getProxy() {
		return downloadTask;
	}

	public ProxyDownListener getProxyDownListener() {
		return proxyDownListener;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.paly_load_view) {
			// A paused player gets pause(); any other state replays playingUrl at seekPosition.
			if (mediaPlayer != null && mediaPlayer.getState() == PlayerState.PLAYER_PAUSE) {
				mediaPlayer.pause();
			} else {
				playVideo(pausedByUser ? playingUrl : playingUrl, seekPosition,
						pausedByUser ? null : proxyDownListener);
			}
			pausedByUser = false;
			loadView.setVisibility(GONE);
			if (onPlayClickListener != null) {
				onPlayClickListener.onLoadViewClick(view, this);
			}
		} else if (view.getId() == R.id.surface_parent_layout) {
			if (onPlayClickListener != null) {
				onPlayClickListener.onParentClick(view, this);
			}
		} else if (view.getId() == R.id.play_pause
				&& supportPause
				&& !isLoading()) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
			pausedByUser = true;
			loadView.setVisibility(VISIBLE);
			if (onPlayClickListener != null) {
				onPlayClickListener.onPauseClick(view, this);
			}
		}
	}

	public void setCacheWaitLayout(boolean showCache) {
		cacheBtnLayout.setVisibility(showCache ? VISIBLE : GONE);
	}

	public void setHwDecodeMode(boolean hardwareDecode) {
		mediaPlayer.setPrepared(hardwareDecode);
	}

	public void setOnPlayClickListener(PlayClickListener playClickListener) {
		onPlayClickListener = playClickListener;
	}

	public void setPlayCacheBtnBackground(int resource) {
		loadView.setBackgroundResource(resource);
	}

	public void setPlayLoop(boolean playLoop){
		this.playLoop = playLoop;
	}

	/**
	 * Stores the values without playing; the load-view click and playVideoAtSavedPosition use them
	 * later.
	 */
	public void setPlayVideoParameters(String videoUrl, long seekTo, ProxyDownListener listener) {
		proxyDownListener = listener;
		playingUrl = videoUrl;
		seekPosition = seekTo;
	}

	/**
	 * The image is loaded only when it will be shown; message 274 hides the cover again later.
	 */
	public void setPlaybackCover(String coverUrl, boolean showCover) {
		if (showCover) {
			RequestOptions options = new RequestOptions();
			options.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
			Glide.with(context).load(coverUrl).apply(options).into(coverView);
		}
		coverView.setVisibility(showCover ? VISIBLE : GONE);
	}

	public void setSupportPause(boolean supportPause) {
		this.supportPause = supportPause;
		playPauseBtn.setVisibility(supportPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Unlike applySurfaceSize, it does not store the size, so a later 259 or 274 message reapplies
	 * the stored or measured size.
	 */
	public void setSurfaceViewSize(int width, int height) {
		mediaPlayer.setModeType(2);
		mediaPlayer.setShowSurfaceBottom(true);
		mediaPlayer.setParentWidth(width);
		mediaPlayer.setParentHeight(height);
		mediaPlayer.requestRefresh();
	}
}
