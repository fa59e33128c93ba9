// Stand-in for GSYVideoPlayer's GSYSurfaceView (the library is not served; a renderer): a plain
// view that, once attached, hands its listener a Surface on a SurfaceTexture and takes it back
// when detached. Nothing is drawn into it.
package com.shuyu.gsyvideoplayer.render.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import com.shuyu.gsyvideoplayer.render.view.listener.IGSYSurfaceListener;
import com.shuyu.gsyvideoplayer.utils.MeasureHelper;

public class GSYSurfaceView extends View {
    private IGSYSurfaceListener mListener;
    private MeasureHelper.MeasureFormVideoParamsListener mParamsListener;
    private SurfaceTexture mTexture;
    private Surface mSurface;

    public GSYSurfaceView(Context context) {
        super(context);
    }

    public void setIGSYSurfaceListener(IGSYSurfaceListener listener) {
        mListener = listener;
    }

    public void setVideoParamsListener(MeasureHelper.MeasureFormVideoParamsListener listener) {
        mParamsListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mTexture = new SurfaceTexture(0);
        mSurface = new Surface(mTexture);
        if (mListener != null) {
            mListener.onSurfaceAvailable(mSurface);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null && mSurface != null) {
            mListener.onSurfaceSizeChanged(mSurface, w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mListener != null && mSurface != null) {
            mListener.onSurfaceDestroyed(mSurface);
        }
        if (mSurface != null) {
            mSurface.release();
            mTexture.release();
            mSurface = null;
        }
        super.onDetachedFromWindow();
    }
}
