package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The play button over a network video: a ring filling with the cached part (0 to 100) while the
 * video loads, or a play triangle once it can resume.
 */
public class CircleLoadPlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final Path triangle = new Path();
    /** -1 shows the play triangle. */
    private int progress = -1;

    public CircleLoadPlayView(Context context) {
        super(context);
    }

    public CircleLoadPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setResume() {
        progress = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 4f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 8);
        ring.set(cx - r, cy - r, cx + r, cy + r);
        if (progress < 0) {
            canvas.drawOval(ring, paint);
            paint.setStyle(Paint.Style.FILL);
            triangle.reset();
            triangle.moveTo(cx - r / 3, cy - r / 2);
            triangle.lineTo(cx + r / 2, cy);
            triangle.lineTo(cx - r / 3, cy + r / 2);
            triangle.close();
            canvas.drawPath(triangle, paint);
        } else {
            canvas.drawArc(ring, -90, progress * 3.6f, false, paint);
        }
    }
}
