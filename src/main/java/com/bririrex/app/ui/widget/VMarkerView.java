/*
 * Draws a location marker bitmap at the centre of the view, rotated to the heading of a GPS fix.
 * updatePosition builds a matrix that rotates the bitmap about its own centre and then moves that
 * centre to the view centre, then posts an invalidate to an application-wide handler. onDraw only
 * paints the bitmap with that matrix. setTrackView must be called before updatePosition; until the
 * track view reports ready, the update is deferred through its callback.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;

import app.callback.ResultCallback;
import gps.GpsRmcInfo;

public class VMarkerView extends View{
    private BitmapDrawable mBitmapDrawable;
    private Bitmap mCurrentBmp;
    private Paint mPaint;
    private Point offset = new Point();
    private int viewWidth, viewHeight;
    private VTrackView trackView;
    /**
     * Half the marker bitmap's width and height. Like offset, they are set in onLayout, so a
     * matrix built before the first layout uses zeros.
     */
    private int markerCenterX = 0, markerCenterY = 0;
    private Matrix matrix = new Matrix();

    public VMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        loadMarker(context);
    }

    private void loadMarker(Context context)
    {
        mBitmapDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.widget_location_marker);
    }

    public void updatePosition(final GpsRmcInfo info){
        if(!trackView.isTrackReady()){
            // The callback calls updatePosition again with the same fix when it receives true; any
            // other Boolean drops the fix.
            trackView.setCallback(new ResultCallback() {

                @Override
                public Object callBack(Object object) {
                    if((Boolean)object)
                        updatePosition(info);
                    return null;
                }
            });
            return;
        }

        // A null fix clears the bitmap, so nothing is drawn. An invalid fix leaves the bitmap and
        // matrix as they were, but an invalidate is still posted.
        if(info == null)
            mCurrentBmp = null;
        else if(info.valid){
            if(mCurrentBmp == null)
                mCurrentBmp = mBitmapDrawable.getBitmap();
            matrix.reset();
            // For example, a 40x60 bitmap in a 300x200 view is rotated by direction degrees about
            // (20,30) and then shifted by (130,70), which puts its centre at (150,100).
            matrix.postRotate(info.direction, markerCenterX, markerCenterY);
            matrix.postTranslate(offset.x - markerCenterX, offset.y - markerCenterY);
        }
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {

            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mCurrentBmp != null){
            canvas.drawBitmap(mCurrentBmp, matrix, mPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(viewWidth != getWidth() || viewHeight != getHeight()){
            viewWidth = getWidth();
            viewHeight = getHeight();
            markerCenterX = mBitmapDrawable.getBitmap().getWidth()/2;
            markerCenterY = mBitmapDrawable.getBitmap().getHeight()/2;
            offset.set(viewWidth/2, viewHeight/2);
        }
    }

    public void setTrackView(VTrackView view){
        this.trackView = view;
    }
}
