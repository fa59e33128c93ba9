package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Landscape compass dial: a ring with a needle turned to the heading (degrees from north,
 * clockwise) and the heading as text.
 */
public class LandscapeCompassDialView extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float appliedScale = 1f;
    private float strokeWidth = 4f;
    private float rotate;

    public LandscapeCompassDialView(Context context) {
        super(context);
        initViews();
    }

    public LandscapeCompassDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LandscapeCompassDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        setRotate(0);
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
        setText(Math.round(rotate) + "°");
        invalidate();
    }

    public void setMaxWScale(float maxWScale) {
        float scale = maxWScale / appliedScale;
        appliedScale = maxWScale;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * scale);
        strokeWidth = strokeWidth * scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0x66FFFFFF);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(0xFFFF5A3C);
        canvas.save();
        canvas.rotate(rotate, cx, cy);
        canvas.drawLine(cx, cy - radius, cx, cy - radius / 2, paint);
        canvas.restore();
        super.onDraw(canvas);
    }
}
