package com.bririrex.app.ui.widget.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A horizontal strip of thumbnails that centres the selected one. Every touch on it is reported to
 * the action listener (the player keeps its controls up while the strip is used).
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {
    public interface ActionListener {
        void onAction();
    }

    public ActionListener actionListener;
    private boolean scrollEnabled = true;
    private float unselectedScale = 1f;

    public CoverFlow(Context context) {
        super(context);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Items other than the selected one are drawn at this scale. */
    public void setUnselectedScale(float scale) {
        unselectedScale = scale;
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        if (child != getSelectedView()) {
            t.getMatrix().setScale(unselectedScale, unselectedScale, child.getWidth() / 2f, child.getHeight() / 2f);
        }
        return true;
    }

    /** While a cut downloads the strip holds still. */
    public void setScrollEnable(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (actionListener != null) {
            actionListener.onAction();
        }
        return scrollEnabled && super.onTouchEvent(event);
    }
}
