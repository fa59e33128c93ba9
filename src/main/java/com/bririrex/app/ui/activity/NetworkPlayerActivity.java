/*
 * Plays one video, either from a network URL or from a local file, and can show a sport-track
 * overlay beside it. initMpLib reads the intent extras and builds the player, and initOsd builds
 * the control bar. onResume picks the source: a network URL goes to playVideoUrl, which plays a
 * cached copy when one exists and otherwise starts a TrackedTask and hands a ProxyStarter to
 * netMgr. A local path is turned into a file URI and looked up in VideoOperateMgr. messageHandler
 * drives the AudioPlayer singleton from EventHandler messages, and savedPosition carries the
 * playback position from onPause to the next onResume.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.NetworkMediaController;

import media.cache.ProxyDownloader;
import dialog.FlowRemindDialog;
import app.ui3.WeakOwnerHandler;
import app.media.VideoItem;
import app.operate.TrackedTask;
import app.operate.VideoOperateMgr;
import app.player.AbsMediaPlayer;
import app.player.AudioPlayer;
import app.player.PlayerException;
import app.player.PlayerFactory2;
import sport.SportHandlerMgr;
import app.status.StorageManager;
import app.welneria.ScreenUtils;

import java.io.File;

import org.videolan.libvlc.EventHandler;

/**
 * 网络播放器
 */
public class NetworkPlayerActivity  extends AbsPlayerActivity  {
	private String coverUrl;
	private String coverImageAverage;
	private int  coverWidth;
	private int coverHeight;
	/**
	 * -1 means no position has been saved; onPause sets it and onResume seeks only when it differs
	 * from -1.
	 */
	private long savedPosition=-1;
	/**
	 * Set only on the local-file branch of onResume; the handler plays or stops audio only while
	 * it is non-null.
	 */
	private VideoOperateMgr.MediaInfo videoInfo;
    String localPath;
	private FlowRemindDialog loadingDialog;
	/**
	 * The loader for the current network URL; playVideoUrl replaces it, onDestroy stops it, and
	 * ProxyStarter copies it when constructed.
	 */
	TrackedTask urlLoader;
	/**
	 * Selects the value passed to playUrlAt once the proxy is up: 3000 when true, 4000 otherwise.
	 */
	boolean compressed;

	private AudioPlayer playerHelper;
	/**
	 * Registered with EventHandler in onCreate and removed in onDestroy; it maps message codes
	 * onto play, pause and stop of the AudioPlayer singleton.
	 */
	private WeakOwnerHandler<NetworkPlayerActivity>  messageHandler = new WeakOwnerHandler<NetworkPlayerActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 260:
				case 274:
					if (videoInfo != null) {
						NetworkPlayerActivity.this.playerHelper.play(videoInfo.localPath, true);
					}
					// Only 274 queues 515 after 200 ms, and 515 calls showVideoCover with false.
					if (msg.what == 274) {
						NetworkPlayerActivity.this.messageHandler.sendEmptyMessageDelayed(515, 200L);
					}
					break;
				case 515:
					showVideoCover(false, NetworkPlayerActivity.this.coverUrl, NetworkPlayerActivity.this.coverImageAverage, NetworkPlayerActivity.this.coverWidth, NetworkPlayerActivity.this.coverHeight);
					break;
				case 259:
				case 261:
					NetworkPlayerActivity.this.playerHelper.pause();
					break;
				case 262:
				case 265:
				case 266:
					// Stops audio only when a MediaInfo was found, that is, on local-file
					// playback.
					if (videoInfo != null) {
						NetworkPlayerActivity.this.playerHelper.stop();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Shows the cover with true, using the cover fields read from the intent extras.
		showVideoCover(true, coverUrl, coverImageAverage, coverWidth, coverHeight);
		playerHelper = AudioPlayer.getInstance();
		EventHandler.getInstance().addHandler(messageHandler);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			if(StringUtils.isNetworkUrl(strVideoPath)){
				playVideoUrl(strVideoPath);
			}else{
        		if(strVideoPath != null && !strVideoPath.startsWith("file://")){
        			strVideoPath = "file://"+strVideoPath;
        		}
				mLib.getIntOption(strVideoPath,2);
				// The lookup uses the prefixed path, so MediaInfo is found by file URI.
				videoInfo = VideoOperateMgr.getInstance().findMediaInfo(strVideoPath);
				localPath = strVideoPath;
			}
            if(-1!=savedPosition){
            	mLib.seekTo(savedPosition);
            }
		} 
		catch (PlayerException e) {
			// onResume cannot declare PlayerException, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}
		//恢复运动解析
		if(((NetworkMediaController)mediaCtrl).reviewEnabled){
			if(sportHandlerView!=null){
				sportHandlerView.setVisibility(View.VISIBLE);
			}
		}
	}
	private void playVideoUrl(String url){
		// Stops any previous loader first, so at most one TrackedTask belongs to this activity at
		// a time.
		if(this.urlLoader != null) {
			this.urlLoader.onStop();
			this.urlLoader = null;
		}

		// The cache name is the MD5 of the URL, joined to videoCacheDir by plain concatenation, so
		// any separator has to come from videoCacheDir.
		File file = new File(StorageManager.videoCacheDir+ StringUtils.md5hash(url));
		if (file.exists()) {
			localPath = VideoItem.toFileUri(file.getAbsolutePath());
            mediaCtrl.playUrl(localPath,2);
		} else {
			// The loader must be assigned before the ProxyStarter is built, because ProxyStarter
			// copies owner.urlLoader in its constructor.
			urlLoader = new TrackedTask(url,connectionListener);
			netMgr.checkInternetAsync(new ProxyStarter(this, url));
		}
	}

	/**代理下载器就绪监听*/
	private ProxyDownloader.ProxyDownCallback connectionListener = new ProxyDownloader.ProxyDownCallback(){
		@Override
		public void onError() {
			// Reports a proxy download failure by posting 266 to uiHandler, not to messageHandler.
			uiHandler.sendEmptyMessage(266);
		}
	};
	
	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // The position is saved only while playing; otherwise the earlier savedPosition stays in
        // place.
        if( mLib.getState()== AbsMediaPlayer.PlayerState.PLAYER_PLAYING){
            // NativePlayer's getDuration is the played time (getCurrentPosition the length).
            savedPosition=mLib.getDuration();
            mLib.stop();
        }
	}

    public String getLocalPath() {
        return localPath;
    }
    public String getVideoPath() {
        return strVideoPath;
    }

	@Override
	protected void initMpLib() {
		strVideoPath = getIntent().getStringExtra("extra_video_URL");
		compressed=getIntent().getBooleanExtra("extra_video_is_compress", false);
        mLib = PlayerFactory2.createPlayer(this.mSurfaceView,this,4,false);
        mLib.prepare();
        mLib.setPrepared(true);
        mLib.setShowSurfaceBottom(true);
		coverUrl = getIntent().getStringExtra("extra_video_cover_URL");
		coverImageAverage = getIntent().getStringExtra("extra_video_cover_ImageAve");
		// Without these extras the cover size defaults to 1920 by 1080.
		coverWidth = getIntent().getIntExtra("extra_video_cover_coverW", 1920);
		coverHeight = getIntent().getIntExtra("extra_video_cover_coverH", 1080);
	}
	
	@Override
	protected void initOsd() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mediaCtrlView = (LinearLayout)findViewById(R.id.control_surface_view);
		mediaCtrlView.removeAllViews();
		View mediaController = null;
		try{
			// On OutOfMemoryError the inflate is retried once after System.gc(), and a second
			// failure propagates; any other exception is logged and leaves mediaController null.
			mediaController = inflater.inflate(R.layout.player_network_osd, null);
		}catch(OutOfMemoryError e){
			System.gc();
			mediaController = inflater.inflate(R.layout.player_network_osd, null);
		}
		catch(Exception e){
			VLog.e("NetworkPlayerActivity", e);
		}
		// With no control layout the screen cannot work, so the activity finishes.
		if(mediaController == null){
			finish();
			return;
		}
		mediaCtrlView.addView(mediaController);
		mediaCtrl = new NetworkMediaController(this, mLib, mediaCtrlView);
		mediaCtrl.init();
		mediaCtrl.setTitle(strVideoPath);
		((MediaCtrlLineLayouter)mediaCtrlView).setMediaCtrl(mediaCtrl);
		//运动轨迹
		String extraSportUrl = getIntent().getStringExtra("extra_sport_URL");
		long sprotDuration = getIntent().getLongExtra("extra_sport_duration", 0);
		// When this extra is absent the default is true, so the sport view is set up.
		boolean isNeedSport = getIntent().getBooleanExtra("extra_video_not_need_sport", true);
		boolean titleVisibi = getIntent().getBooleanExtra("extra_video__title_visibi", true);
		VLog.v("NetworkPlayerActivity", "isNeedSport:"+isNeedSport+" sportUrl:"+extraSportUrl+" duration:"+sprotDuration);
		if(isNeedSport){
			((NetworkMediaController) mediaCtrl).setFileInfo(extraSportUrl, sprotDuration);
			((NetworkMediaController)mediaCtrl).reviewEnabled = true;
			initSportView((NetworkMediaController) mediaCtrl);
		}
		mediaCtrl.setTitleVisible(titleVisibi);
		playBtn.setVisibility(View.VISIBLE);
		playBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mediaCtrl.onPlayerClick(arg0, null);
			}
		});
		// its controls are on the screen from the start: shown, they refresh and hide in time
		mediaCtrl.show();
	}
	
	private void initSportView(NetworkMediaController  mediaController){
		// The stub is replaced by its layout on inflate, and sport_view_lay is then looked up in
		// the new content.
		ViewStub stub = (ViewStub) findViewById(R.id.sport_view_lay_stub);
		stub.inflate();
		sportHandlerView = (SportHandlerView) findViewById(R.id.sport_view_lay);
		DisplayMetrics dm = ScreenUtils.getDisplayMetrics(getContext());
		// Sizes the overlay to the full display in pixels.
		sportHandlerView.setViewWidthAndHight(dm.widthPixels, dm.heightPixels);
		sportHandlerView.setFixationView(true);
		// Gives the controller a SportHandlerMgr tied to the same player, keyed by strVideoPath.
		mediaController.attachDownloader(new SportHandlerMgr(sportHandlerView, null, mLib), strVideoPath);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters before the player is released, so no queued event reaches a released player
		// through this handler.
		EventHandler.getInstance().removeHandler(messageHandler);
		if(messageHandler != null){
			messageHandler.cancelAll();
		}
		try{
			if(mLib != null) {
				mLib.release();
				mLib = null;
			}
			if(urlLoader != null){
				urlLoader.onStop();
				urlLoader =null;
			}
		}catch(Exception e){}
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}
	}
}
