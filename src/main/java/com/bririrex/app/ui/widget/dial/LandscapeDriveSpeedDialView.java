package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Landscape speed dial: an arc filled in proportion to the speed, with the speed in km/h as text
 * in its middle.
 */
public class LandscapeDriveSpeedDialView extends TextView {
    private static final float MAX_SPEED = 260f;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float appliedScale = 1f;
    private float strokeWidth = 12f;
    private float speed;

    public LandscapeDriveSpeedDialView(Context context) {
        super(context);
        initViews();
    }

    public LandscapeDriveSpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LandscapeDriveSpeedDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        setSpeed(0);
    }

    /**
     * speed in km/h; the arc stops at MAX_SPEED while the text shows the whole value.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        setText(String.valueOf(Math.round(speed)));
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
        float half = strokeWidth / 2;
        arcRect.set(half, half, getWidth() - half, getHeight() - half);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(0x66FFFFFF);
        canvas.drawArc(arcRect, 135, 270, false, arcPaint);
        arcPaint.setColor(0xFF2DB7F5);
        canvas.drawArc(arcRect, 135, 270 * Math.min(Math.max(speed, 0), MAX_SPEED) / MAX_SPEED, false, arcPaint);
        super.onDraw(canvas);
    }
}
