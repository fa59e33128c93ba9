package com.bririrex.app.ui.widget.photoviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The photo pager: it takes a swipe from the photo only toward an edge the photo shows, so a zoomed
 * photo pans instead of turning the page.
 */
public class PhotoViewPager extends ViewPager {
    public enum TouchRegion {
        NONE, LEFT, RIGHT, BOTH
    }

    public interface OnInterceptTouchListener {
        TouchRegion getTouchRegion(float x, float y);
    }

    private OnInterceptTouchListener interceptListener;
    private TouchRegion region = TouchRegion.BOTH;
    private float downX;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
        interceptListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            region = interceptListener != null ? interceptListener.getTouchRegion(ev.getX(), ev.getY()) : TouchRegion.BOTH;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            if (region == TouchRegion.NONE
                    || (region == TouchRegion.LEFT && dx < 0)
                    || (region == TouchRegion.RIGHT && dx > 0)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
