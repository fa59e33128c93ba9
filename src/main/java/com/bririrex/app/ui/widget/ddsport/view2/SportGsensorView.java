package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * G-sensor ball: a ring with cross hairs and a dot moved by the lateral (x) and longitudinal (y)
 * acceleration, given in milli-g, and both values in g as text. The ring's edge is 2 g.
 */
public class SportGsensorView extends TextView {
    private static final float MAX_MG = 2000f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxWScale = 1f;
    private float x;
    private float y;
    private int sportType;

    public SportGsensorView(Context context) {
        super(context);
        initViews();
    }

    public SportGsensorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SportGsensorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setTextColor(Color.WHITE);
        setProgress(0, 0);
    }

    public void setProgress(float x, float y) {
        this.x = x;
        this.y = y;
        setText(String.format(Locale.US, "%.2f  %.2f", x / 1000f, y / 1000f));
        invalidate();
    }

    /**
     * 1: event mode (SR data), the dot is drawn larger; any other value: normal mode.
     */
    public void setSportType(int type) {
        sportType = type;
        invalidate();
    }

    public void setMaxWScale(float scale) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * scale / maxWScale);
        maxWScale = scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 2 * maxWScale;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * maxWScale);
        paint.setColor(0x66FFFFFF);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFC400);
        float dx = Math.max(-1f, Math.min(1f, x / MAX_MG)) * radius;
        float dy = Math.max(-1f, Math.min(1f, y / MAX_MG)) * radius;
        canvas.drawCircle(cx + dx, cy - dy, (sportType == 1 ? 8 : 6) * maxWScale, paint);
        super.onDraw(canvas);
    }
}
