package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pitch curve: the pitch angle of every frame (points of frame index and pitch) as a line, with a
 * marker on the current frame.
 */
public class SportPicthAngleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private List<PointF> points = new ArrayList<>();
    private float maxWScale = 1f;
    private float bend;
    private float pitch;
    private int position;

    public SportPicthAngleView(Context context) {
        super(context);
    }

    public SportPicthAngleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SportPicthAngleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPointList(List<PointF> points) {
        this.points = points == null ? new ArrayList<PointF>() : points;
        invalidate();
    }

    public void setProgress(float bend, float pitch, int position) {
        this.bend = bend;
        this.pitch = pitch;
        this.position = position;
        invalidate();
    }

    public void setMaxWScale(float scale) {
        maxWScale = scale;
        invalidate();
    }

    public void reset() {
        points = new ArrayList<>();
        bend = 0;
        pitch = 0;
        position = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = points.size();
        if (size < 2) {
            return;
        }
        float maxPitch = 1f;
        for (PointF p : points) {
            maxPitch = Math.max(maxPitch, Math.abs(p.y));
        }
        float stepX = getWidth() / (float) (size - 1);
        float midY = getHeight() / 2f;
        float scaleY = midY / maxPitch;
        path.reset();
        for (int i = 0; i < size; i++) {
            float px = i * stepX;
            float py = midY - points.get(i).y * scaleY;
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * maxWScale);
        paint.setColor(0xCCFFFFFF);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bend < 0 ? 0xFF2DB7F5 : 0xFFFFC400);
        canvas.drawCircle(Math.min(position, size - 1) * stepX, midY - pitch * scaleY, 5 * maxWScale, paint);
    }
}
