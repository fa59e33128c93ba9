/*
 * Base class for the players: it holds the surface, player state, option hooks and display
 * settings, and sizes the SurfaceView to fit the video. Subclasses supply playback through the
 * abstract methods and fill in the video and visible sizes, while most setters and getters here
 * only store a value or return a default. A layout starts with requestRefresh, which posts a
 * message to the handler; the handler then calls layoutSurface with the current mode and parent
 * size. layoutSurface sets the surface's layout params, margins and fixed buffer size.
 * giveLayoutTo copies the layout settings to another player that takes over the same surface.
 */
package app.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.bririrex.app.sdk.utils.VLog;

import config.Constants;
import app.player2.PlayerUtils;
import app.ui3.WeakOwnerHandler;

public abstract class AbsMediaPlayer{
    /**
     * Margins set through setMargins; a nonzero value replaces the margin that layoutSurface
     * computes, while zero leaves the computed one in place.
     */
    private int leftMargin = 0;
    private int topMargin = 0;
    private int rightMargin = 0;
    private int bottomMargin = 0;
    public SurfaceView surfaceView;
    protected SurfaceHolder.Callback surfaceCallback;
    protected boolean prepared = false;
    /**
     * Preview frame period in milliseconds, 33 by default; setPreviewFrameRate derives it from a
     * rate in frames per second.
     */
    protected int frameInterval=33;

    public boolean refreshPending = false;
    protected int rotation = 0;
    /**
     * Pixel aspect as width over height; 1:1 leaves the visible width as it is, and any other
     * ratio scales it in layoutSurface.
     */
    protected int aspectWidth = 1;
    protected int aspectHeight = 1;
    /**
     * Alignment mask used only for the alignedWidth value that layoutSurface logs.
     */
    protected int alignment = 4;
    protected boolean released = false;
    protected boolean isTcpSocketMode;
    public boolean autoPlay;
    protected Context context;
    protected int displayMode = Constants.DEFAULT_DISPLAY_MODE;
    protected int defaultAspectWidth =4;
    protected int defaultAspectHeight=3;
    /**
     * Video and visible sizes come from subclasses; videoFixed* holds the buffer size passed to
     * setFixedSize, and parent* is the area to lay out in, where zero means the screen is used
     * instead.
     */
    protected int videoHeight,videoWidth, visibleHeight,visibleWidth,videoFixedHeight,videoFixedWidth,parentHeight,parentWidth;
    /**
     * In mode 2, moves a surface that is taller than the capped height up by half of the excess.
     */
    private boolean showSurfaceBottom;
    
    /**
     * Changed only through setState; the base class does not move between states by itself.
     */
    protected PlayerState state=PlayerState.PLAYER_IDLE;
    public static enum PlayerState{
      PLAYER_IDLE,

      PLAYER_INITED,
      PLAYER_PREPARED,
      PLAYER_PREPARING,
      PLAYER_LOADING,
      PLAYER_PLAYING,
      PLAYER_PAUSE,
      PLAYER_PLAYBACK_END,
      PLAYER_STOP,
      PLAYER_ERR,

      PLAYER_END,

      PLAYER_UNCONNECT,
    }
    
    public AbsMediaPlayer(SurfaceView surfaceView, Context context){
        super();
        this.context = context;
        this.surfaceView = surfaceView;
    }
    
    
    /**
     * This and the other empty or constant-returning methods below do nothing in the base class
     * unless a subclass overrides them.
     */
    public void setBufferSize(int bufferSize) {
    }
    
    public void setSoftwareDecode(boolean softDecode) {
    }
    
    public void setModeType(int type) {
        this.modeType = type;
    }
    
    public void setDefaultAspect(int aspectWidth,int aspectHeight) {
        this.defaultAspectWidth =aspectWidth;
        this.defaultAspectHeight =aspectHeight;
    }
    
    public int getBufferPercent() {
        return 0;
    }
    
    public void setMargins(int left, int top, int right, int bottom) {
        this.leftMargin = left;
        this.topMargin = top;
        this.rightMargin = right;
        this.bottomMargin = bottom;
    }
    
    public void setMuted(boolean bMute) {
    }
    
    public void setState(PlayerState state) {
        this.state = state;
    }
    
    public PlayerState getState() {
        return state;
    }
    
    /**
     * Converts frames per second to a period in whole milliseconds, e.g. 30 gives 1000/30 = 33 and
     * 25 gives 40; a zero or negative rate is logged and leaves the period unchanged, which also
     * avoids a division by zero.
     */
    public void setPreviewFrameRate(int preViewFrameView){
        if(preViewFrameView<=0){
            Log.v("AbsMediaPlayerLib", "preViewFrameView = "+preViewFrameView+", invalid data.");
            return;
        }
        Log.v("AbsMediaPlayerLib", "preViewFrameView = "+preViewFrameView);
        frameInterval = 1000/preViewFrameView;
    }
    
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
    
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }
    
    public int getFrameRate() {
        return 0;
    }
    public void setFrameRate(int frameRate) {
    }
    
    public void setShowSurfaceBottom(boolean showSurfaceBottom){
        this.showSurfaceBottom = showSurfaceBottom;
    }

    /** Lays out a player that takes over this one's surface, such as a soft-decode replacement, as this one is. */
    protected void giveLayoutTo(AbsMediaPlayer player) {
        player.setDisplayMode(displayMode);
        player.setModeType(modeType);
        player.setShowSurfaceBottom(showSurfaceBottom);
        player.setParentWidth(parentWidth);
        player.setParentHeight(parentHeight);
    }
    
    public int getParentHeight() {
        return parentHeight;
    }
    
    public void setParentHeight(int parentHeight) {
        this.parentHeight = parentHeight;
    }
    
    public int getParentWidth() {
        return parentWidth;
    }
    
    public void setParentWidth(int parentWidth) {
        this.parentWidth = parentWidth;
    }
    
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
    }
    
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
    }
    
    public abstract boolean setDataSource(String path);
    public abstract long getCurrentPosition();
    public abstract long getDuration();
    
    public float getVolume() {
        return 0.0F;
    }
    
    public float getBalance() {
        return 0.0F;
    }
    
    public int getVisibleHeight() {
        return visibleHeight;
    }
    
    public int getVisibleWidth() {
        return visibleWidth;
    }
    
    public int getVideoHeight() {
        return videoHeight;
    }
    
    public int getVideoWidth() {
        return videoWidth;
    }
    
    /**
     * Passing the same SurfaceView does nothing; a different one is stored and the subclass's
     * prepare runs again.
     */
    public void changeSurface(SurfaceView newSurfaceView) {
        if(surfaceView == newSurfaceView)
            return;
        setSurfaceView(newSurfaceView);
        prepare();
    }

    public abstract void play();
    public abstract void prepare();
    public abstract void pause();
    public abstract void stop();
    public abstract void seekTo(long pos);
    public abstract boolean isPlaying();
    public abstract boolean isPaused();
    public abstract void release();
    
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setView(View view) {
    }
    
    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }
    
    /** Saves the frame on screen to path; a player that cannot grab frames says false. */
    public boolean snapshot(String path) {
        return false;
    }

    /**
     * Both fps getters fall back to getFrameRate, which reports 0 unless it is overridden.
     */
    public float getOutputFps() {
        return getFrameRate();
    }

    public float getDecodeFps() {
        return getFrameRate();
    }

    public void setOption(String name, int category, long value) {
    }
    
    public abstract int getIntOption(String name, int defValue);
    
    /**
     * The extra argument is ignored in both overloads; each one delegates to the two-argument
     * form.
     */
    public int getIntOption(String name, int defValue, boolean type) {
        return this.getIntOption(name, defValue);
    }
    public int getIntOption(String name, int defValue, int category) {
        return this.getIntOption(name, defValue);
    }
    
    /**
     * No layout happens here; the handler does it when it handles MSG_NOTIFY_LAYOUT_CHANGE, using
     * the mode type and parent size current at that moment.
     */
    public void requestRefresh(){
        refreshPending = true;
        Message msg = handler.obtainMessage(MSG_NOTIFY_LAYOUT_CHANGE);
        handler.sendMessage(msg);
    }
    
    protected static final int MSG_NOTIFY_LAYOUT_CHANGE = 0x01;
    /**
     * Current layout mode, 2 by default; layoutSurface writes back the mode it used, with a
     * request for 8 resolved to the previous mode.
     */
    protected int modeType = 2;
    public WeakOwnerHandler<AbsMediaPlayer> handler = new WeakOwnerHandler<AbsMediaPlayer>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_LAYOUT_CHANGE:
                    layoutWithParent(modeType);
                    break;

                default:
                    break;
            }
        }
    };
    
    /**
     * Uses the stored parent size; a zero width or height makes layoutSurface fall back to the
     * screen.
     */
    private void layoutWithParent(int modetype) {
        layoutSurface(modetype, parentWidth, parentHeight);
    }
    
    /**
     * Works in four stages: pick a target width and height for the mode, scale them into layout
     * sizes by the video-to-visible ratio, pin the buffer with setFixedSize, then set margins. The
     * surface's layout params must be LinearLayout.LayoutParams, because they are cast without a
     * check.
     */
    private void layoutSurface(int modetype,int tmpParentWidth,int tmpParentHeight) {
        DisplayMetrics metrics = PlayerUtils.getRealDisplayMetrics(context);
        int maxHeight;
        boolean isNeedTransfrom;
        // With a known parent size, the parent height is the cap used for margins and the width is
        // used as it is.
        if(tmpParentWidth!=0 && tmpParentHeight!=0){
            maxHeight = tmpParentHeight;
            isNeedTransfrom = false;
        }else{
            // no parent size yet: lay out against the screen, limited to a 16:9 height
            tmpParentWidth = metrics.widthPixels;
            tmpParentHeight = metrics.heightPixels;
            VLog.v("AbsMediaPlayerLib", "screen.width:" + tmpParentWidth +",screen.height :" +tmpParentHeight);
            // For example, a screen 1080 pixels wide gives a cap of 1080*9/16 = 607.
            maxHeight = tmpParentWidth*9/16;
            isNeedTransfrom = true;
        }
        
        // No layout is attempted until both the area and the visible video size are nonzero, which
        // also keeps the ratios below from dividing by zero.
        if (tmpParentWidth * tmpParentHeight == 0 || getVisibleWidth() * getVisibleHeight() == 0) {
            VLog.w("AbsMediaPlayerLib", "Invalid surface size");
            return;
        }
        if (surfaceView == null) {
            VLog.w("AbsMediaPlayerLib", "Invalid surfaceView, return.");
            return;
        }
        // Ratios are width over height; a 1920x1080 visible area with aspect 1 gives a
        // visible_ratio of 1.778.
        double aspect = (double)aspectWidth/aspectHeight;
        double visible_width;
        double visible_ratio;
        if(aspect == 1){
            visible_width = getVisibleWidth();
            visible_ratio = (double)getVisibleWidth() / getVisibleHeight();
        }else{
            visible_width = aspect * getVisibleWidth();
            visible_ratio = visible_width / getVisibleHeight();
        }
        double parent_width = tmpParentWidth;
        double parent_height = tmpParentHeight;
        double surface_ratio = parent_width / parent_height;
        // mode 8 keeps the current mode
        if (modetype == 8) {
            modetype = modeType;
        }
        int width = tmpParentWidth;
        int height = tmpParentHeight;
        // Mode 1 fits inside the area, 2 matches its width, 3 matches its height, 5 and 9 fit a
        // 16:9 box, 6 fits a 4:3 box, and 7 keeps the original size when it fits; any other mode
        // fills the whole area. Example for mode 1: an area of 1080x1920 has ratio 0.5625, below
        // 1.778, so height becomes ceil(1080/1.778) = 608 and width stays 1080.
        switch (modetype) {
            case 1:
                if(surface_ratio<visible_ratio){
                    height = (int)Math.ceil(parent_width / visible_ratio);
                }else{
                    width = (int)Math.ceil(parent_height * visible_ratio);
                }
                break;
            case 2:
                height = (int)Math.ceil(parent_width / visible_ratio);
                break;
            case 3:
                width = (int)Math.ceil(parent_height * visible_ratio);
                break;
            case 5:
            case 9:
                // fixed 16:9
                if(surface_ratio<1.7777777777777777){
                    height = (int)Math.ceil(parent_width / 1.7777777777777777);
                }else{
                    width = (int)Math.ceil(parent_height * 1.7777777777777777);
                }
                break;
            case 6:
                // fixed 4:3
                if(surface_ratio<1.3333333333333333){
                    height = (int)Math.ceil(parent_width / 1.3333333333333333);
                }else{
                    width = (int)Math.ceil(parent_height * 1.3333333333333333);
                }
                break;
            case 7:
                // original size if it fits, otherwise fit into the parent
                if(getVisibleHeight() <= tmpParentHeight && !(visible_width > parent_width)){
                    height = getVisibleHeight();
                    width = (int)visible_width;
                }else if(surface_ratio<visible_ratio){
                    height = (int)Math.ceil(parent_width / visible_ratio);
                }else{
                    width = (int)Math.ceil(parent_height * visible_ratio);
                }
                break;
            default:
                break;
        }
        int alignedWidth = (getVisibleWidth() + alignment) & ~alignment;
        
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) surfaceView.getLayoutParams();
        // The layout size is the target scaled by video size over visible size, so rows or columns
        // beyond the visible area fall outside the target; the width is scaled only when laying
        // out against the screen. With a 1920x1088 video, a 1920x1080 visible area and a parent
        // target of 1080x608, height becomes 1088*608/1080 = 612.
        lp.width = isNeedTransfrom ? (int)Math.ceil(getVideoWidth() * width / getVisibleWidth()) : width;
        lp.height = (int)Math.ceil(getVideoHeight() * height / getVisibleHeight());
        
        // The smaller side is then grown to restore the target ratio: 1080/612 is below 1080/608,
        // so width becomes ceil(612*1.7763) = 1088.
        double targetRatio = (double)width / height;
        double lpWidth = lp.width;
        double lpHeight = lp.height;
        if (lpWidth / lpHeight > targetRatio) {
            lp.height = (int)(lpWidth / targetRatio);
        } else {
            lp.width = (int)Math.ceil(lpHeight * targetRatio);
        }
        // grow by the overflow beyond the target area
        lp.height = lp.height + (lp.height - height);
        lp.width = lp.width + (lp.width - width);
        // Mode 9 adds 7 dp of width on top of its 16:9 box.
        if (modetype == 9) {
            int padding = PlayerUtils.dipToPx(context, 7.0F);
            lp.width += padding;
        }
        
        lp.leftMargin = 0;
        lp.topMargin = 0;
        // The buffer size is set on the first layout and replaced whenever the visible width
        // differs from the stored one.
        if (videoFixedHeight == 0 || videoFixedWidth == 0) {
            videoFixedWidth = getVisibleWidth() > 0 ? getVisibleWidth() : lp.width;
            videoFixedHeight = getVisibleHeight() > 0 ? getVisibleHeight() : lp.height;
        }
        if (getVisibleWidth() != 0 && videoFixedWidth != getVisibleWidth()) {
            videoFixedWidth = getVisibleWidth();
            videoFixedHeight = getVisibleHeight();
        }
        surfaceView.getHolder().setFixedSize(videoFixedWidth, videoFixedHeight);
        
        // With showSurfaceBottom, h is the smaller of the screen height and maxHeight, and a
        // surface taller than h gets a negative top margin of half the excess; 616 against 607
        // gives -9/2 = -4.
        if (modetype == 2) {
            if(showSurfaceBottom){
                int h = metrics.heightPixels;
                if(maxHeight<h){
                    h = maxHeight;
                }
                
                if(h != 0 && (lp.height - h)>0){
                    lp.topMargin = -(lp.height - h) / 2;
                }
            }
        }else if (modetype == 1) {
            if (lp.width < metrics.widthPixels) {
                lp.leftMargin = (metrics.widthPixels - lp.width) / 2;
            }
            int h = metrics.heightPixels;
            if(maxHeight<h){
                h = maxHeight;
            }
            if (lp.height < h) {
                lp.topMargin = h - lp.height;
            }
        }
        // Explicit nonzero margins win over the computed ones; right and bottom margins otherwise
        // keep whatever the params already held.
        if (leftMargin != 0) {
            lp.leftMargin = leftMargin;
        }
        if (topMargin != 0) {
            lp.topMargin = topMargin;
        }
        if (rightMargin != 0) {
            lp.rightMargin = rightMargin;
        }
        if (bottomMargin != 0) {
            lp.bottomMargin = bottomMargin;
        }
            
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();
        // Stores the mode actually used, so a later request for mode 8 repeats it.
        modeType = modetype;
        
        VLog.v("AbsMediaPlayerLib", "mSurfaceView size,mVideoVisibleWidth:" + getVisibleWidth() +"-mVideoVisibleHeight"+getVisibleHeight()+",video.width:"
                    + getVideoWidth() + ",video.height :" + getVideoHeight() + ",lp.width:" + lp.width + "," +
                    "lp.height :" + lp.height+",alignedWidth:" + alignedWidth + ",lp.leftMargin:" + lp.leftMargin
                    + ",lp.topMargin:" + lp.topMargin +  ",isShowSurfaceViewBottom:"
            + showSurfaceBottom + ",tmpParentWidth:"+tmpParentWidth+",tmpParentHeight:"+maxHeight+", modeType = "+modetype);
        VLog.v("AbsMediaPlayerLib", "mSurfaceView size,leftMargin:" + leftMargin + " topMargin:"
                    + topMargin + " rightMargin:" + rightMargin + " bottomMargin:" + bottomMargin
                + " ,setFixedSize ,videoWidth:" + videoFixedWidth+" videoHeight:" + videoFixedHeight);
    }
}
