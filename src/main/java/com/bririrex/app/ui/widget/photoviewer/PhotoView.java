package com.bririrex.app.ui.widget.photoviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * A zoomable photo in the photo pager. The pager asks it whether the photo shows its left or right
 * edge, so that a swipe there turns the page instead of panning.
 */
public class PhotoView extends ImageViewTouch {
    private Bitmap photo;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the zoom view takes every touch and calls no click: a single tap is the photo's click
        setSingleTapListener(this::performClick);
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap bitmap) {
        photo = bitmap;
        setImageBitmap(bitmap);
    }

    /** Not enlarged past this scale when first shown. */
    public void setMaxInitialScale(float scale) {
        setDisplayType(scale <= 1f ? DisplayType.FIT_IF_BIGGER : DisplayType.FIT_TO_SCREEN);
    }

    public void setZoomable(boolean zoomable) {
        setScaleEnabled(zoomable);
        setDoubleTapEnabled(zoomable);
    }

    public void resetZoom() {
        if (getDrawable() != null) {
            resetDisplay();
        }
    }

    /** Drops the photo (its bitmap is recycled by the caller). */
    public void release() {
        photo = null;
        clear();
    }

    public boolean inLeftRegion(float x, float y) {
        RectF rect = getBitmapRect();
        return rect == null || rect.left >= -1;
    }

    public boolean inRightRegion(float x, float y) {
        RectF rect = getBitmapRect();
        return rect == null || rect.right <= getWidth() + 1;
    }
}
