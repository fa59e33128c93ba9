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
 * The video widget's centre button: a ring that fills as the video loads (0 to 100), and a play
 * mark once the video can be resumed.
 */
public class CircleLoadPlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final Path play = new Path();
    /** -1 shows the play mark. */
    private int progress = -1;

    public CircleLoadPlayView(Context context) {
        this(context, null);
    }

    public CircleLoadPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLoadPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(6);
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
        ring.set(cx - r, cy - r, cx + r, cy + r);
        if (progress < 0) {
            paint.setStyle(Paint.Style.FILL);
            play.reset();
            play.moveTo(cx - r / 3, cy - r / 2);
            play.lineTo(cx + r / 2, cy);
            play.lineTo(cx - r / 3, cy + r / 2);
            play.close();
            canvas.drawPath(play, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(ring, -90, progress * 360 / 100f, false, paint);
        }
    }
}
