/*
 * Adds fullscreen and orientation handling to the live view. resolveFullVideoShow makes a target
 * player fill its FrameLayout parent and marks both views fullscreen. It also gives one new
 * OrientationUtils2 to both views, so a later call can switch off whichever helper either view
 * held before. autoAdaptation adds status-bar padding for vertical video, which isVerticalVideo
 * decides from the reported video size and mRotate.
 */
package com.lornenex.app.lib.player.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.lornenex.app.lib.player.utils.OrientationUtils2;

public class LivePlayer extends YQLiveVideoView {

    /**
     * Only isVerticalVideo reads this, where 90 and 270 swap the width and height test; no method
     * in this class sets it, so it stays 0 here.
     */
    protected int mRotate;//图像旋转角度，0,90,180,270

    protected boolean mIfCurrentIsFullscreen = false;//当前是否全屏，默认否

    /**
     * Copied, with mIsOnlyRotateLand, into each new orientation helper in resolveFullVideoShow.
     */
    protected boolean mRotateWithSystem = true;//是否跟随系统旋转

    private boolean mIsOnlyRotateLand = false;//是否只旋转横屏

    //横竖屏切换工具
    private OrientationUtils2 mOrientationUtils;

    public LivePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LivePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LivePlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * 竖屏自适应
     */
    protected void autoAdaptation() {
        Context context = getContext();
        //如果是竖屏
        if (isVerticalVideo()) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // location[1] is the view's top edge on screen; 0 means the layout starts under the
            // status bar, so padding by the bar's height pushes content below it.
            if (location[1] == 0) {
                setPadding(0, CommonUtil.getStatusBarHeight(context), 0, 0);
                Debuger.printfLog("竖屏，系统未将布局下移");
            } else {
                Debuger.printfLog("竖屏，系统将布局下移；y:" + location[1]);
            }
        }
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    /**
     * The base class reports 1920x1080. At mRotate 0 the test 1080 > 1920 fails, so the result is
     * false; at 90 or 270 it becomes 1920 > 1080, so the result is true. A zero or negative size
     * gives false.
     */
    protected boolean isVerticalVideo() {
        int videoHeight = getCurrentVideoHeight();
        int videoWidth = getCurrentVideoWidth();
        Debuger.printfLog("GSYVideoBase isVerticalVideo  videoHeight " + videoHeight + " videoWidth " + videoWidth);
        Debuger.printfLog("GSYVideoBase isVerticalVideo  mRotate " + mRotate);
        boolean isVertical = false;
        if (videoHeight > 0 && videoWidth > 0) {
            if (mRotate != 90 && mRotate != 270) {
                if (videoHeight > videoWidth) {
                    isVertical = true;
                }
            } else {
                if (videoWidth > videoHeight) {
                    isVertical = true;
                }
            }
        }
        return isVertical;
    }

    public void resolveFullVideoShow(Context context, final LivePlayer gsyVideoPlayer, FrameLayout temp) {
        // The target must sit in a FrameLayout or the cast throws ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gsyVideoPlayer.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;

        gsyVideoPlayer.setLayoutParams(lp);
        gsyVideoPlayer.setIfCurrentIsFullscreen(true);
        // The helpers both views held before are disabled before the replacement is built, so they
        // stop switching orientation.
        if (mOrientationUtils != null) {
            mOrientationUtils.setEnable(false);
        }
        if (gsyVideoPlayer.mOrientationUtils != null) {
            gsyVideoPlayer.mOrientationUtils.setEnable(false);
        }
        // The context must be an Activity or this cast throws.
        mOrientationUtils = new OrientationUtils2((Activity) context, gsyVideoPlayer);
        mOrientationUtils.setEnable(true);//是否开启横屏或竖屏的重力感应切换

        mOrientationUtils.setRotateWithSystem(mRotateWithSystem);//是否跟随系统
        mOrientationUtils.setOnlyRotateLand(mIsOnlyRotateLand);//是否只旋转横屏

        // Both views now hold the same helper, so a later call that disables either one's helper
        // affects both.
        gsyVideoPlayer.mOrientationUtils = mOrientationUtils;

        if (mOrientationUtils != null) {
            mOrientationUtils.init();//启动横竖屏切换
        }

        gsyVideoPlayer.setVisibility(VISIBLE);
        temp.setVisibility(VISIBLE);
        mIfCurrentIsFullscreen = true;
    }


    /**
     * 设置全屏保存
     */
    public void setIfCurrentIsFullscreen(boolean ifCurrentIsFullscreen) {
        this.mIfCurrentIsFullscreen = ifCurrentIsFullscreen;
    }

}
