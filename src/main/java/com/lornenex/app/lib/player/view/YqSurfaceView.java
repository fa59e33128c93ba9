/*
 * SurfaceView that forwards its holder's create, size-change and destroy events, each with the
 * holder's Surface, to one listener.
 */
package com.lornenex.app.lib.player.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class YqSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceListener mSurfaceListener;

    public YqSurfaceView(Context context) {
        super(context);
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        // The callback is registered here rather than in the constructor, so no events arrive
        // before a listener is set, and a surface created before this call is not reported.
        getHolder().addCallback(this);
        this.mSurfaceListener = surfaceListener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(mSurfaceListener != null) {
            // width and height are the surface's new size in pixels, as given by the holder.
            mSurfaceListener.onSurfaceSizeChanged(holder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(mSurfaceListener != null) {
            mSurfaceListener.onSurfaceAvailable(holder.getSurface());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mSurfaceListener != null) {
            mSurfaceListener.onSurfaceDestroyed(holder.getSurface());
        }
    }

}
