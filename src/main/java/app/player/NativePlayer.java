/*
 * Plays media through Android's MediaPlayer for the AbsMediaPlayer contract and reports progress
 * to the app as numbered events on the EventHandler singleton. getIntOption creates or resets the
 * player, sets the path and starts asynchronous preparation. The listener callbacks then move the
 * shared state field and start playback once both preparation and the video size have been
 * reported, in whichever order they arrive. The surface callback attaches the display when the
 * surface appears and tears the player down when it goes. The static PlayerConfig.cacheSize
 * decides up front whether a local file may be played: -1 means untested, 1 means it has a video
 * thumbnail, and 0 means it fails at once.
 */
package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;

import org.videolan.libvlc.EventHandler;

import app.player2.PlayerUtils;

public class NativePlayer extends AbsMediaPlayer {
	/**
	 * Null until getIntOption calls initPlayer, and null again after release(true), which is why
	 * nearly every method checks it first.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Holds a holder only while its surface is usable, as set in initPlayer or surfaceCreated;
	 * release(true) removes surfaceCallback2 from it before clearing it.
	 */
	protected SurfaceHolder surfaceHolder;

	/**
	 * Playback starts only when this and readyToPlay are both true; both are cleared for each new
	 * source, on completion and on release.
	 */
	protected boolean videoSizeKnown = false;
	private boolean readyToPlay = false;
	/**
	 * Seek target in milliseconds, kept when seekTo arrives in a state that cannot seek and
	 * applied in onPrepared; 0 means none, so a pending seek to 0 is dropped, and release does not
	 * clear it.
	 */
	public int pendingSeekPos = 0;
	
	/**
	 * Receives, from onPrepared, whether the video size was already known at that moment.
	 */
	private VCallBack preparedCallBack;
	/**
	 * False for the software player that plays what the phone's own decoding can't (MediaPlayerWrapper):
	 * it makes no native-support check, and its failure is a playing error (266), not "unsupported" again.
	 */
	protected boolean nativeDecode = true;
	
	private PlayerState lastState = PlayerState.PLAYER_IDLE;
	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer player, int εrr, int extra) {
        	VLog.e("NativeMediaPlayerLib", "player err:"+εrr+",extra:"+extra);
        	// In the branch with a user listener, release() later moves this ERR on to STOP and
        	// then IDLE.
        	lastState = state = PlayerState.PLAYER_ERR;
        	if(userErrorListener != null) {
        		release();
        		userErrorListener.onError(player, εrr, extra);
        	}else {
        		release(true);
        		VLog.e("NativeMediaPlayerLib", "player err:"+εrr+",extra:"+extra);
    			// Zeroing this makes every later local, natively decoded getIntOption fail at once
    			// with 4097 until something sets it back to -1.
    			PlayerConfig.cacheSize=0;
    			EventHandler.getInstance().callback(nativeDecode ? 4097 : 266, null);
        	}
            return false;
        }
    };

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        public void onPrepared(MediaPlayer mp) {
        	VLog.v("NativeMediaPlayerLib", "player onPrepared:");
        	readyToPlay = true;
            // Playback starts here only if the size is already known; otherwise videoSizeListener
            // starts it when the size arrives.
            state = PlayerState.PLAYER_PREPARED;
        	
            // 恢复开始Seek的位置
            if(pendingSeekPos != 0) {
                VLog.v("NativeMediaPlayerLib", "seek to:"+pendingSeekPos);
            	mediaPlayer.seekTo(pendingSeekPos);
            	pendingSeekPos = 0;
            }

            VLog.v("NativeMediaPlayerLib", "onPrepared && isVideoSizeKnown = " + videoSizeKnown);

            if(preparedCallBack != null) {
            	preparedCallBack.callBack(videoSizeKnown);
            }
            // 如果已经知道视频大小，直接播放
            if(readyToPlay && videoSizeKnown) {
                VLog.v("NativeMediaPlayerLib", "player start...");
                mediaPlayer.start();
                state = PlayerState.PLAYER_PLAYING;
                EventHandler.getInstance().callback(260, null);
            }
        }
    };
	
    MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		
		public void onBufferingUpdate(MediaPlayer mediaPlayer,
				int bufferProgress) {
			// 缓冲好的时候开始播放
            if (readyToPlay && videoSizeKnown) {
            	// Below 2 percent buffered, a playing player is paused and the progress is
            	// reported. At 2 or more, progress is reported as 100 and play resumes unless the user paused.
            	if (bufferProgress >= 2) {
            		
            		// The pause below leaves state at PLAYING, and that is what lets this branch
            		// restart playback on a later update; stop() sets PAUSE, which keeps it from
            		// restarting.
            		layoutWithParent(100);
            		// 得到video参数，开始播放
                    if(null!=mediaPlayer && !mediaPlayer.isPlaying() && state != PlayerState.PLAYER_PAUSE)
                    	mediaPlayer.start();
            	} else {
            		if(null!=mediaPlayer && mediaPlayer.isPlaying()) {
                		layoutWithParent(bufferProgress);
                        mediaPlayer.pause();
            		}
            	}
            }
            VLog.v("NativeMediaPlayerLib", "player --onBufferingUpdate--" + bufferProgress+" mIsVideoReadyToBePlayed="+readyToPlay);
		}
	};
	
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
    	public void onVideoSizeChanged(MediaPlayer mMediaPlayer, int sw, int sh) {
    		
    		// Zero dimensions leave the old sizes in place, but the size still counts as known, so
    		// playback still starts.
    		if(sw == 0 || sh == 0) {
        		Log.e("NativeMediaPlayerLib", "player invalid video width(" + sw + ") or height(" + sh + ")");
    		}else {
        		Log.v("NativeMediaPlayerLib", "player vvideo width(" + sw + ") or height(" + sh + ")");
        		videoWidth = sw;
        		videoHeight = sh;
            	visibleWidth = sw;
            	visibleHeight = sh;
    		}

    		videoSizeKnown = true;
        	requestRefresh();
        	// the picture's size is known and the surface laid out for it: the screens lay out
        	// around it and take their cover away (274, the players' video-out event)
        	EventHandler.getInstance().callback(274, null);
    		
            // 如果视频准备好，则播放
            if (readyToPlay && videoSizeKnown) {
            	
            	mediaPlayer.start();
                VLog.v("NativeMediaPlayerLib", "player start...");
                state = PlayerState.PLAYER_PLAYING;
                EventHandler.getInstance().callback(260, null);
            	// Clearing this means a further size change only updates the sizes; when playback
            	// started from onPrepared instead, readyToPlay stays true and a later size change
            	// calls start again.
            	readyToPlay = false;
            }
    	}
	};
	
	
	MediaPlayer.OnCompletionListener completionListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
            lastState = state = PlayerState.PLAYER_END;
            VLog.v("NativeMediaPlayerLib", "player --onCompletioned--");
            
            // Clearing both flags means nothing restarts until a new source has been prepared and
            // sized.
            videoSizeKnown = false;
            readyToPlay = false;
        	if(userCompletionListener != null) {
        		release();
        		userCompletionListener.onCompletion(player);
        	}else {
        		EventHandler.getInstance().callback(265, null);
        	}
		}
	};
	
	
    public NativePlayer(final SurfaceView surfaceView, Context context) {
		super(surfaceView, context);
	}
    
    /**
     * True only once the holder has finished creating and its surface is valid, so setDisplay
     * never gets a surface that is still being built; otherwise surfaceCreated attaches it later.
     */
    private boolean isSurfaceValid() {
		if (surfaceView != null && surfaceView.getHolder() != null) {
			if(!surfaceView.getHolder().isCreating()) {
				if (surfaceView.getHolder().getSurface().isValid()) {
					return true;
				}
			}
		}
    	return false;
    }
    
    /**
     * Posts event 259 with a percentage under "cache_value": getIntOption sends 0, 5 and 10 during
     * setup, buffering sends its percent or 100.
     */
    private void layoutWithParent(int cacheValue) {
		Bundle data = new Bundle();
		data.putInt("cache_value", cacheValue);
		EventHandler.getInstance().callback(259, data);
	}

	/**
	 * Case-insensitive prefix test; a null path throws NullPointerException from toLowerCase.
	 */
	private boolean isHttpUrl(String mediaPath) {
		if(mediaPath.toLowerCase().startsWith("http://") || mediaPath.toLowerCase().startsWith("https://")) {
			return true;
		}
		return false;
	}

	private synchronized void release(boolean force) {
		VLog.v("NativeMediaPlayerLib", "release:"+force);
    	if(null!=surfaceHolder) {
			surfaceHolder.removeCallback(surfaceCallback2);
    		surfaceHolder = null;
		}
    	if (mediaPlayer != null) {
			try{
				// reset before release stops any playback first; a failure in either call is
				// logged and the field is still cleared.
				mediaPlayer.reset();
				mediaPlayer.release();
			} catch (Exception e) {
				VLog.e("NativeMediaPlayerLib", e);
			}
			mediaPlayer = null;
		}
		// Leaves the object reusable: the next getIntOption sees a null player and builds a new
		// one.
		state = PlayerState.PLAYER_IDLE;
		videoSizeKnown = false;
		readyToPlay = false;
		videoWidth = 0;
		videoHeight = 0;
	}

	private void initPlayer() {
    	VLog.v("NativeMediaPlayerLib", "init media player.");
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The callback is added before the validity check so that a surface not ready yet is
		// attached later by surfaceCreated.
		surfaceView.getHolder().addCallback(surfaceCallback2);

		if (isSurfaceValid()) {
			VLog.v("NativeMediaPlayerLib", "set display.");
			surfaceHolder = surfaceView.getHolder();
			mediaPlayer.setDisplay(surfaceHolder);
		}

    	// All listeners are in place before getIntOption calls prepareAsync, so no preparation
    	// event can be missed.
    	mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnInfoListener(infoListener);
		state = PlayerState.PLAYER_IDLE;
	}
    
	/**
	 * IDLE, PREPARING and ERR are excluded, so seekTo stores the target in pendingSeekPos instead.
	 */
	private boolean isSeekAllowed(){
		if(null != mediaPlayer) {
            if(this.state == PlayerState.PLAYER_STOP
            || this.state == PlayerState.PLAYER_END
            || this.state == PlayerState.PLAYER_PAUSE
            || this.state == PlayerState.PLAYER_PREPARED
            || this.state == PlayerState.PLAYER_PLAYING
				) {
                return true;
			}
		}
		return false;
	}

    private boolean isPositionReadable(){
        if(null != mediaPlayer) {
            if(this.state == PlayerState.PLAYER_END
                    || this.state == PlayerState.PLAYER_STOP
                    || this.state == PlayerState.PLAYER_PAUSE
                    || this.state == PlayerState.PLAYER_PREPARED
                    || this.state == PlayerState.PLAYER_PLAYING) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * PLAYING is excluded, so a repeated start request neither calls start again nor posts 260
     * twice.
     */
    private boolean isStartAllowed(){
		if(null != mediaPlayer) {
            if(this.state == PlayerState.PLAYER_END
                    || this.state == PlayerState.PLAYER_PAUSE
                    || this.state == PlayerState.PLAYER_PREPARED) {
                return true;
            }
		}
		return false;
    }
    
	/**
	 * 设置媒体路径并开始异步准备
	 */
	@Override
	public synchronized int getIntOption(String mediaPath, int mediaType) {
		// Same as the three-argument form with the 0, 5 and 10 progress events turned on.
		return getIntOption(mediaPath, mediaType, true);
	}
	
	/**
	 * 设置媒体路径并开始异步准备
	 */
	@Override
	public synchronized int getIntOption(String mediaPath, int mediaType, boolean sendCache) {
		if(sendCache)
			layoutWithParent(0);
		if(!isHttpUrl(mediaPath) && nativeDecode) {// 本地文件
			if(PlayerConfig.cacheSize == -1) {
				if(PlayerUtils.hasVideoThumbnail(mediaPath)) {
					PlayerConfig.cacheSize = 1;// 设置为有视频头
				} else {
	    			VLog.e("NativeMediaPlayerLib",
						"extract thumbnail failed, not support native play.");
	    			PlayerConfig.cacheSize=0;
	    			EventHandler.getInstance().callback(4097, null);
	    			return -1;
				}
				
			} else if(PlayerConfig.cacheSize == 0) {
    			EventHandler.getInstance().callback(4097, null);
				return -1;
			}
		}

		VLog.v("NativeMediaPlayerLib", "setMediaPath:" + mediaPath+",type:"+mediaType);
		if (null == mediaPlayer) {
			initPlayer();
		} else {
			// reset returns a used MediaPlayer to its idle state, the only state in which
			// setDataSource is accepted.
			mediaPlayer.reset();
		}
		if(sendCache)
			layoutWithParent(5);

		// Cleared so that start waits for both events from this source, not stale ones.
		readyToPlay = false;
		videoSizeKnown = false;
		try {
			mediaPlayer.setDataSource(mediaPath);
			mediaPlayer.prepareAsync();
            PlayerState next = PlayerState.PLAYER_PLAYING;
            state = PlayerState.PLAYER_PREPARING;
            VLog.v("NativeMediaPlayerLib", "PLAYER_PREPARING,next  to start.");

            // 首次播放通知缓存已完成启动播放
            EventHandler.getInstance().callback(276, null);
            if(sendCache)
    			layoutWithParent(10);
		} catch (Exception e) {
			VLog.e("NativeMediaPlayerLib", e);
			state = PlayerState.PLAYER_ERR;
			release(true);
			PlayerConfig.cacheSize=0;
			EventHandler.getInstance().callback(nativeDecode ? 4097 : 266, null);
			return -1;
		}

		return 0;
	}

    OnInfoListener infoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            VLog.i("NativeMediaPlayerLib", "onInfo:what:"+what+",extra:"+extra);
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                VLog.i("NativeMediaPlayerLib", "media buffering start.......");
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                // End of a stall reports full buffering so the UI drops its progress display.
                layoutWithParent(100);
                VLog.i("NativeMediaPlayerLib", "media buffering end.......");
            }
            return false;
        }
    };
    
	@Override
	public void seekTo(long time) {
		// Example: during PREPARING, seekTo(30000) is stored, and onPrepared then seeks to 30000.
		// The long is narrowed to int, so values above Integer.MAX_VALUE wrap around.
		if(isSeekAllowed()) {
			VLog.v("NativeMediaPlayerLib", "seekTo:"+time);
			mediaPlayer.seekTo((int) time);
		} else {
			pendingSeekPos = (int) time;
			VLog.v("NativeMediaPlayerLib", "current is not allowed seek:"+this.state);
		}
	}
	
	/**
	 * When either user listener is set, completion or error releases the player and hands the
	 * event over instead of posting an event number.
	 */
	private OnCompletionListener userCompletionListener;
	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		this.userCompletionListener = listener;
	}
	private OnErrorListener userErrorListener;
	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		this.userErrorListener = listener;
	}
	
	public void setPreparedCallBack(VCallBack preparedCallBack) {
		this.preparedCallBack = preparedCallBack;
	}

	/**
	 * Releases the whole player when one exists, leaving state IDLE; otherwise nothing happens.
	 */
	@Override
	public void play() {
    	VLog.v("NativeMediaPlayerLib", "destory");
		if(null != mediaPlayer) {
			release(true);
		}
	}
	
	/**
	 * Draws the SurfaceView into an ARGB_8888 bitmap of the video size and saves it to path. It
	 * returns false when no size is known, for example after release zeroed it, or when saving
	 * fails.
	 */
	@Override
	public boolean setDataSource(String path) {
		VLog.d("NativeMediaPlayerLib", "Snapshot:"+path+",surfaceview:"+surfaceView);
		Bitmap bitmap = null;
		if(null != surfaceView && getVideoWidth()>0 && getVideoHeight()>0) {
			bitmap = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Config.ARGB_8888); 
			Canvas canvas = new Canvas(bitmap); 
			surfaceView.draw(canvas);
			if(null != bitmap) {
				VLog.d("NativeMediaPlayerLib", "Snapshot return");
				if(PlayerUtils.saveBitmap(bitmap, path)) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/** Its snapshot is the frame grab above, written under setDataSource's name. */
	@Override
	public boolean snapshot(String path) {
		return setDataSource(path);
	}

	/**
	 * Returns the MediaPlayer's current position when the state allows reading, and 0 otherwise.
	 */
	@Override
	public long getDuration() {
		long duration = 0;
		if(isPositionReadable()) {
			duration=mediaPlayer.getCurrentPosition();
		}
		return duration;
	}

	/**
	 * Returns the MediaPlayer's duration when readable; a negative value passes through unchanged.
	 */
	@Override
	public long getCurrentPosition() {
		long curPosition = 0;
		if(isPositionReadable()) {
			int tempPositon = mediaPlayer.getDuration();
			//0是不靠谱的数据，干脆找个大点的来糊弄
			curPosition = tempPositon == 0 ? 9000 : tempPositon;
		}
		return curPosition;
	}

	/**
	 * Only resets the state and registers the surface callback; no MediaPlayer is created until
	 * getIntOption.
	 */
	@Override
	public void prepare() {
		state = PlayerState.PLAYER_IDLE;
		surfaceView.getHolder().addCallback(surfaceCallback2);
	}

	/**
	 * True only in the PAUSE state.
	 */
	@Override
	public boolean isPlaying() {
		if (this.state == PlayerState.PLAYER_PAUSE) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the MediaPlayer directly and, when it is playing, corrects state to PLAYING, for
	 * example after a buffering restart.
	 */
	@Override
	public boolean isPaused() {
		boolean mediaPlaying = null != mediaPlayer && mediaPlayer.isPlaying();
		if(mediaPlaying) {
			VLog.v("NativeMediaPlayerLib", "null != nativePlayer?:"+(mediaPlayer==null?false:true)+"|nativePlayer.isPlaying()" +
							(mediaPlayer==null?"xxxx":mediaPlayer.isPlaying()));
			this.state = PlayerState.PLAYER_PLAYING;
		}
		return mediaPlaying;
	}

	@Override
	public synchronized void stop() {
		// Acts only on a player that is actually running; the PAUSE it sets also keeps buffering
		// updates from restarting playback.
		if (null != mediaPlayer && mediaPlayer.isPlaying()) {
	        PlayerState next = PlayerState.PLAYER_PAUSE;
			mediaPlayer.pause();
	        state = next;
	        EventHandler.getInstance().callback(261, null);
		}
	}

	@Override
	public synchronized void pause() {
		// In PREPARED it also needs both ready flags, so playback cannot start before the video
		// size is known.
		if(this.isStartAllowed() && (this.state != PlayerState.PLAYER_PREPARED || (readyToPlay && videoSizeKnown))) {
			PlayerState next = PlayerState.PLAYER_PLAYING;
			mediaPlayer.start();
			state = next;
			EventHandler.getInstance().callback(260, null);
		} else {
			VLog.v("NativeMediaPlayerLib", "current is not allowed start:"+this.state);
		}
	}

	@Override
	public synchronized void release() {
		VLog.v("NativeMediaPlayerLib", "stop,cur status:"+state);
		// Without a player the state stays STOP; with one, release(true) then moves it on to IDLE.
		state = PlayerState.PLAYER_STOP;
		if (mediaPlayer != null) {
			release(true);
		}
	}

	protected final SurfaceHolder.Callback surfaceCallback2 = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			VLog.v("NativeMediaPlayerLib", "--surfaceChanged--:width-"+width+",height-"+height+",format:"+format);
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			VLog.v("NativeMediaPlayerLib", "--surfaceCreated--,is hold valid:"+holder.getSurface().isValid());
			surfaceReady = true;
			surfaceHolder = holder;
			if (null != mediaPlayer) {
				mediaPlayer.setDisplay(surfaceHolder);
			}
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			VLog.v("NativeMediaPlayerLib", "--surfaceDestroyed--");
			surfaceReady = false;
			release(true);
		}
	};
	/**
	 * Set true when the surface is created and false when it is destroyed.
	 */
	public boolean surfaceReady;
}
