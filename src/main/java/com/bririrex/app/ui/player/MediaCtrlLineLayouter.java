package com.bririrex.app.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.player3.RemoteMediaController;

/**
 * The player's control layer, laid over the video frame. Touches on its controls go to them; a
 * touch anywhere on it restarts the shown controller's auto-hide count, so the controls stay up
 * while they are being used, and reaches the dashboard's camera switch, which lies under it.
 * Touches on its empty parts fall through to the frame below.
 */
public class MediaCtrlLineLayouter extends LinearLayout {
    private MediaControllerBase mediaCtrl;
    private OsdController simpleMediaCtrl;
    private RemoteMediaController remoteMediaCtrl;
    private FrameHorizontalShowView horizontalShowView;

    public MediaCtrlLineLayouter(Context context) {
        super(context);
    }

    public MediaCtrlLineLayouter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaCtrlLineLayouter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMediaCtrl(MediaControllerBase mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    public void setSimpleMediaCtrl(OsdController simpleMediaCtrl) {
        this.simpleMediaCtrl = simpleMediaCtrl;
    }

    public void setRemtoteMediaCtr(RemoteMediaController remoteMediaCtrl) {
        this.remoteMediaCtrl = remoteMediaCtrl;
    }

    public void setmFrameSurfaceView(FrameSurfaceView surfaceView, FrameVerticalShowView verticalShowView,
                                     FrameHorizontalShowView horizontalShowView) {
        this.horizontalShowView = horizontalShowView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mediaCtrl != null && mediaCtrl.isShowing()) {
                mediaCtrl.refreshCount = 0;
            }
            if (simpleMediaCtrl != null && simpleMediaCtrl.isShowing()) {
                simpleMediaCtrl.show();
            }
            if (remoteMediaCtrl != null && remoteMediaCtrl.isShowing()) {
                remoteMediaCtrl.show();
            }
            if (horizontalShowView != null) {
                horizontalShowView.dispatchTouch(ev);
            }
        }
        return false;
    }
}
