/*
 * Lists a camera's playback videos in an AlbumListDisplay and reloads that list whenever a source
 * reports a change. onCreate builds the list before initListener, because every listener that
 * initListener registers calls into albumList. The camera Device is found from the "extra_uuid"
 * and "extra_bssid" extras. When it is found, the activity also listens to that camera's
 * live-video events and thumb cache. The activity finishes when that camera disconnects, on the
 * home button, on back, or on a left-to-right swipe outside selection mode. onDestroy removes each
 * listener that initListener added.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;

import app.device3.DataListener;
import app.core.AppServices;
import app.device.Device;
import app.security.PlaybackListener;
import app.device4.VNetworkInfo;
import app.livevideo.EventListener;
import app.livevideo.ThumbCache;
import app.welneria.ToastUtils;

import java.text.MessageFormat;
import java.util.List;

/**
 * 回放视频列表界面
 */
public class PlaybackVideoListActivity  extends AbsActionbarActivity implements PlaybackListener, ThumbCache.ThumbListener {
	private static final String TAG=PlaybackVideoListActivity.class.getSimpleName();

	private AlbumListDisplay albumList;
	private Device cameraDevice;
	/**
	 * Kept in a field so onDestroy can remove the same instance from statManager.
	 */
	private DataListener wifiListener;
	/**
	 * Stays null when no camera is found or it has no thumb cache; both users check for null.
	 */
	private ThumbCache playbackManager;

	private void initAlbumList() {
		albumList = new AlbumListDisplay(this);
		LinearLayout albumListContainer = (LinearLayout) findViewById(R.id.ll_playback_video_list);
		// -1 is MATCH_PARENT in both directions, so the list fills its container.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
		albumList.setLayoutParams(params);
		albumListContainer.addView(albumList);
	}
	
	private void initListener(){
		// 注册消息监听
		AppServices.getInstance().mediaScanManager.registerListener(197635, this);
		AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
		Bundle extras = getIntent().getExtras();
		// Without extras, cameraDevice stays null, no camera listeners are added, and
		// isAutoRestoreAPDeviceWifi returns false.
		if (extras != null) {
			String uuid = extras.getString("extra_uuid");
			String bssid = extras.getString("extra_bssid");
			cameraDevice = AppServices.getInstance().deviceManager.findByGroupAndId(uuid, bssid);
			if(cameraDevice != null){
				AppServices.getInstance().liveVideoService.addListener(cameraDevice.sessionId, new EventListener() {
					
					@Override
					public void onEvent(int eventType, Object eventData) {
						// Only event type 0 triggers a reload; all other types are ignored.
						if(eventType == 0){
							VLog.v(TAG, "receive playback video list changed");
							albumList.loadDataAsync(false);
						}
					}
				});
				playbackManager = AppServices.getInstance().liveVideoService.getThumbCache(cameraDevice);
				if(playbackManager != null){
					VLog.v(TAG, "playbackMgr.registerUpdateThumbListener(this, true);");
                    // Registers this activity for onThumbsChanged, which redraws thumbnails.
                    playbackManager.registerListener(this, true);
				}
			}
		}
		wifiListener = new DataListener(){
			@Override
			public void onEntryUpdate(Device entry) {
				// Callbacks can arrive while the screen is closing, so they are dropped then.
				if(isFinishing() ||albumList == null){
					return;
				}
				VLog.v(TAG, "onCameraWifiConnected initData");
				albumList.loadDataAsync(false);
			}

			@Override
			public void onStateChanged(boolean isEmpty) {

			}

			@Override
			public void onTaskUpdate(VNetworkInfo data) {

			}
		};
		AppServices.getInstance().phoneManager.statManager.addListener(wifiListener);
	}

	@Override
	public void onDeviceDisconnected(Device entry) {
		if(isFinishing()){
			return;
		}
		// The UUIDs are compared ignoring case, so "AB12" matches "ab12"; a disconnect of any
		// other device is ignored.
		if(cameraDevice != null && entry.devUuid.equalsIgnoreCase(cameraDevice.devUuid)){
			ToastUtils.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet),
					entry.getConnectAddress()));
			finish();
		}
	}
	
	@Override
	protected boolean isAutoRestoreAPDeviceWifi() {
		// Returns true only for a known camera whose devType is 1.
		if(cameraDevice != null && cameraDevice.devType == 1){
			return true;
		}
		return false;
	}
	
	@Override
	public void onStop2(Device entry) {

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_playback_video_list);

		getSupportActionBar().setTitle(getString(R.string.playback_video_list));
		setTitleCenter(getSupportActionBar(), getString(R.string.playback_video_list));

        // Must run before initListener, because the listeners registered there call albumList.
        initAlbumList();
		initListener();
		albumList.readIntentArgs(getIntent());
	}

	@Override
	protected void onDestroy() {
		// refresh is called before the listeners are removed, and super.onDestroy runs last, after
		// all listeners are gone.
		albumList.refresh();
		AppServices.getInstance().mediaScanManager.unregisterListener(this);
		AppServices.getInstance().deviceManager.removeListener((PlaybackListener) this);
		if(cameraDevice != null){
			// The live-video listener is removed by session id, matching how it was added.
			AppServices.getInstance().liveVideoService.removeListener(cameraDevice.sessionId);
		}
		AppServices.getInstance().phoneManager.statManager.removeListener(wifiListener);
		if (playbackManager != null) {
            VLog.v(TAG, "playbackMgr.registerUpdateThumbListener(this, true);");
            playbackManager.unregisterListener(this);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onHorizentalSlide(boolean leftToRight, int dealtX) {
        // A left-to-right swipe closes the screen only outside selection mode.
        if (albumList != null && !albumList.isSelectMode() && leftToRight) {
            finish();
            return true;
        }
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		// The home button finishes the screen, but super still handles the item.
		if (itemID == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// No null check here; onCreate always sets albumList before any pause.
		albumList.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		VLog.v(TAG, "onResume");
		if(albumList != null) {
            albumList.onResume();
            // The list is reloaded on every resume, including the first one after onCreate.
            albumList.loadDataAsync(false);
		}
	}

	@Override
	public void onThumbsChanged(List<ThumbCache.ThumbInfo> cacheItems) {
        VLog.v(TAG,"updateThumb notify");
        if(albumList != null) {
            // Whatever thread delivers the callback, the list is updated on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    albumList.notifyUpdateThumb();
                }
            });
        }
	}
}
