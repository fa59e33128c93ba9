/*
 * Hosts the player's child views and arranges them by frame mode, orientation and current frame
 * state. Child views are looked up on the first onLayout (initViews), guarded by inited.
 * setFrameMode and updateFrameView store their inputs before that point, and initViews reapplies
 * them. updateFrameView splits the surface and map views between full and half layouts and chooses
 * which child fits the system windows. It then pushes the frame state to the map, the show views,
 * the media controller and the surface. setOsdShow and setFrameMode check the current device's
 * model mode from DeviceSupport to decide whether the overlays are shown.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cam.pelnoren_app.R;
import app.config2.DeviceSupport;
import app.core.AppServices;
import app.device.Device;
import com.bririrex.app.sdk.utils.VLog;
import app.ui3.WeakOwnerHandler;
import gps.IntHolder;

import java.util.HashSet;

import org.videolan.libvlc.Util;

public class PlayerFrameLayout extends FrameLayout {
    /**
     * Only mode 2 lets updateFrameView keep the frame holder; modes 0 and 1 turn the GPS info off.
     */
    private int frameMode;
    public FrameSurfaceView surfaceView;
    /**地图界面*/
    private FrameMapView mapView;
    /**水平状态及信息显示*/
    private FrameHorizontalShowView horizontalShowView;
    private MediaCtrlLineLayouter controlLineLayouter;
    /**竖直状态及信息显示*/
    public FrameVerticalShowView verticalShowView;
    // 当前帧的状态
    private IntHolder currentFrame;
    private MediaControllerBase mediaCtrl;
    private HashSet<Object> addedViews = new HashSet<>();
    //UI初始化结束标志
    private boolean isLandscape = true, osdShow = false, inited = false;
    // 当前操作的设备
	private Device curOprDevice;
	
	/**
	 * Carries posted frame updates from updateFrameViewPosted, and is cancelled in release.
	 */
	public WeakOwnerHandler<PlayerFrameLayout> weakHandler = new WeakOwnerHandler<PlayerFrameLayout>(this){};
    

    public PlayerFrameLayout(Context context) {
        super(context);
    }

    public PlayerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs on every onLayout but returns at once after the first complete pass.
     */
    private void initViews(Context context) {
        if (inited) {
            return;
        }
        Resources                   res        = context.getResources();
        Configuration               cfg        = res.getConfiguration();
        isLandscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        surfaceView = findViewById(R.id.surface_view_lay);
        mapView = findViewById(R.id.map_view_lay);
        horizontalShowView = findViewById(R.id.horizontal_show_view);
        verticalShowView = findViewById(R.id.vertical_show_view);
        PlayerStatusRelativeLayout statusView = findViewById(R.id.status_view);
        controlLineLayouter = findViewById(R.id.control_surface_view);
        addedViews.add(surfaceView);
        addedViews.add(mapView);
        // Set before the calls below, because both return early while inited is false.
        inited = true;
        setFrameMode(frameMode);
        updateFrameView(currentFrame);
    }

    //更新各种插入状态
    private void applySystemWindowsFit() {
        // Skipped before init because controlLineLayouter and verticalShowView are still null
        // then.
        if (Util.isICSOrLater() && inited) {
            //找到需要保持在状态栏以下的view
            View needFitStatusBarView = controlLineLayouter;
            // The control line normally fits under the status bar. With frame value 1 or 2 in
            // portrait, verticalShowView fits instead: with value 2 in portrait, only that child
            // gets fitsSystemWindows(true), and every other child is set false with its padding
            // zeroed.
            if (null != currentFrame) {
                switch (currentFrame.value) {
                    case 1:
                    case 2: {
                        if(!isLandscape){
                            needFitStatusBarView = verticalShowView;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            for(int i = 0, size = getChildCount(); i < size; i ++){
                View view = getChildAt(i);
                if(view.equals(needFitStatusBarView)){
                    view.setFitsSystemWindows(true);
                } else{
                    view.setFitsSystemWindows(false);
                    // Zero padding clears any inset padding left from a time when this child was
                    // the fitting view.
                    view.setPadding(0,0,0,0);
                }
            }
        }
    }

    /** 释放资源 */
    public void release() {
		// The child views are still null before init, so nothing is released.
		if(!inited)
			return;
		// 清除handler消息
		weakHandler.cancelAll();
        surfaceView.dispatchStart();
        mapView.dispatchStart();
		horizontalShowView.release();
        verticalShowView.release();
    }

    public void updateOrientation(Configuration config){
        boolean lp = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Re-lays out only when the orientation actually flips, not on every configuration change.
        if(isLandscape != lp){
            isLandscape = lp;
            updateFrameView(currentFrame);
        }

    }

    public void onViewAttached(View v) {
    	
    }
    
    public void updateFrameView(IntHolder holder) {
    	if(null != holder) {
			VLog.v("PlayerFrameLayout", "updateFrameView " + frameMode + " " + inited + " " + holder.value);
    	}
        // Outside frame mode 2 the holder is dropped, so every child below receives null state.
        currentFrame = frameMode != 2 ? null : holder;
        applySystemWindowsFit();
        if(!inited) {
            return;
        }
        // Values 1 and 2 pick a layout. For value 1 in portrait the map is visible with
        // half_bottom under a half_top surface; in landscape the map is GONE and the surface is
        // full. Other values except 0 and 3 leave the layout as it was. Null, 0 and 3 take the
        // else branch.
        if(null != currentFrame && currentFrame.value != 0 && currentFrame.value != 3) {
            if (currentFrame.value == 1 || currentFrame.value == 2) {
                if(isLandscape){
                    mapView.setVisibility(View.GONE);
                    surfaceView.setContentMode(AbsFrameView.ContentMode.full);
                } else{
                    mapView.setVisibility(View.VISIBLE);
                    surfaceView.setContentMode(AbsFrameView.ContentMode.half_top);
                    mapView.setContentMode(AbsFrameView.ContentMode.half_bottom);
                }
            }
        } else {
            // In portrait the map is INVISIBLE rather than GONE, so it still holds its half while
            // the surface stays half_top.
            mapView.setVisibility(isLandscape ? View.GONE : View.INVISIBLE);
            surfaceView.setContentMode(isLandscape ? AbsFrameView.ContentMode.full : AbsFrameView.ContentMode.half_top);
        }
        mapView.updateGpsStatus(currentFrame);
        horizontalShowView.updateGpsStatus(currentFrame);
        if(null != mediaCtrl) {
        	mediaCtrl.onMediaInfo(currentFrame, isLandscape);
        }
        verticalShowView.updateState(currentFrame,isLandscape);
        horizontalShowView.onGpsChanged(currentFrame,isLandscape);
        surfaceView.setPlayState(currentFrame,isLandscape);
    }

    /**
     * With post true, the update runs later through weakHandler instead of now; the holder is
     * captured as passed.
     */
    public void updateFrameViewPosted(final IntHolder holder, boolean post) {
        if(post){
            weakHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateFrameView(holder);
                }
            });
        } else{
            updateFrameView(holder);
        }
    }

    public void setOsdShow(boolean show) {
    	osdShow = show;
		VLog.v("PlayerFrameLayout", "updateFrameOsdShow:" + show + " " + curOprDevice);
		// For a device whose top model maps to mode 1, both overlays are forced shown whatever the
		// flag says; otherwise they are hidden when show is true.
		if(null != curOprDevice && DeviceSupport.getModeForModel(curOprDevice.getTopDev().model) == 1) {
			if(null != horizontalShowView) {
				horizontalShowView.setHidden(false);
			}
			if(null != surfaceView) {
				surfaceView.setSportSpeedHidden(false);
			}
		} else {
			if(null != horizontalShowView) {
				horizontalShowView.setHidden(osdShow);
			}
			if(null != surfaceView) {
				surfaceView.setSportSpeedHidden(osdShow);
			}
		}
    }

    public void refreshMap() {
    	if(null != mapView) {
    		mapView.onDataChanged();
    	}
    }
    /**
     * Pairs with reloadFrame: onBeforeModeChange here, then onAfterModeChange after the frame is
     * reapplied.
     */
    public void hideMap() {
        if(null != mapView) {
            mapView.setVisibility(View.GONE);
            mapView.onBeforeModeChange();
        }
    }

    public void reloadFrame() {
        updateFrameView(currentFrame);
        if(null != mapView) {
            mapView.onAfterModeChange();
        }
    }
    
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(null != mediaCtrl) {
			mediaCtrl.onConfigChanged(newConfig);
		}
		// Only a PlayerMediaController also relays out for its mode after the config change is
		// forwarded.
		if(mediaCtrl instanceof PlayerMediaController) {
			((PlayerMediaController)mediaCtrl).updateLayoutForMode();
		}
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Lazy init happens here because the inflated children can be found by the first layout
        // pass.
        initViews(getContext());
    }

    public void setCurOprDevice(Device device) {
		this.curOprDevice = device;
	}

    public void setFrameMode(int frameMode) {
        this.frameMode = frameMode;
        if(!inited){
            return;
        }
        switch (frameMode) {
            case 0:
            case 1: {
                horizontalShowView.setGpsInfoVisibility(false);
                surfaceView.setGpsInfoVisibility(false);
                break;
            }
            case 2: {
                // A mode-1 device model hides GPS info even in frame mode 2; otherwise the
                // showPlayerDial setting decides for both views.
                if(null != curOprDevice && DeviceSupport.getModeForModel(curOprDevice.model) == 1){
                        horizontalShowView.setGpsInfoVisibility(false);
                        surfaceView.setGpsInfoVisibility(false);
                        break;
                }
                horizontalShowView.setGpsInfoVisibility(AppServices.getInstance().configManager.config.showPlayerDial);
                surfaceView.setGpsInfoVisibility(AppServices.getInstance().configManager.config.showPlayerDial);
                break;
            }
            default:
                break;
        }
    }

	public void setMediaCtrl(MediaControllerBase mediaCtrl) {
		this.mediaCtrl = mediaCtrl;
		// Sets the back-reference on the controller; a null argument throws here.
		mediaCtrl.setFrameLayout(this);
	}

	
}
