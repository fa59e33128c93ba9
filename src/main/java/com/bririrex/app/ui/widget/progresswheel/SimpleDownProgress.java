package com.bririrex.app.ui.widget.progresswheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small download ring on an album cell: -1 idle (nothing drawn), 0 to 99 the part downloaded,
 * 100 done (nothing drawn).
 */
public class SimpleDownProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = -1;

    public SimpleDownProgress(Context context) {
        this(context, null);
    }

    public SimpleDownProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress < 0 || progress >= 100) {
            return;
        }
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setAlpha(80);
        canvas.drawOval(oval, paint);
        paint.setAlpha(255);
        canvas.drawArc(oval, -90, progress * 360f / 100, false, paint);
    }
}
