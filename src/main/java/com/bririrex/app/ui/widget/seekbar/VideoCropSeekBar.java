package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The crop bar of the video editor: a strip of frames of the video under a start and an end handle
 * (times in ms) and a line at the playing position. Dragging a handle reports the new range.
 */
public class VideoCropSeekBar extends FrameLayout {
    public interface SeekBarListener {
        void onSeekStart(VideoCropSeekBar seekBar);

        void onSeekEnd(VideoCropSeekBar seekBar, long start, long end);

        void onSeekProgress(VideoCropSeekBar seekBar, long start, long end, boolean fromUser);
    }

    private final LinearLayout thumbnails;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SeekBarListener listener;
    private long duration;
    private long start;
    private long end;
    private long progress;
    private boolean seekEnabled = true;
    private boolean waiting;
    /** The handle being dragged: 0 none, 1 start, 2 end. */
    private int dragging;

    public VideoCropSeekBar(Context context) {
        this(context, null);
    }

    public VideoCropSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        thumbnails = new LinearLayout(context);
        addView(thumbnails, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSeekListener(SeekBarListener listener) {
        this.listener = listener;
    }

    /** A new video: the range becomes the whole of it. */
    public void setVideoSource(String path, long durationMs) {
        duration = durationMs;
        start = 0;
        end = durationMs;
        invalidate();
    }

    public void setProgress(long progressMs) {
        progress = Math.max(start, Math.min(end, progressMs));
        invalidate();
    }

    public void setSeekEnable(boolean enabled) {
        seekEnabled = enabled;
    }

    /** While waiting (a cut running) the bar is dimmed and takes no touches. */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
        setAlpha(waiting ? 0.5f : 1f);
    }

    public void setThumbnailPath(String path) {
        addThumbnail(BitmapFactory.decodeFile(path));
    }

    /** Frames come from the extraction's thread: the strip takes them on the UI thread, in order. */
    public void addThumbnail(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                ImageView frame = new ImageView(getContext());
                frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
                frame.setImageBitmap(bitmap);
                thumbnails.addView(frame, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        });
    }

    public void clearThumbnails() {
        thumbnails.removeAllViews();
    }

    public ViewGroup getCropThumbnailView() {
        return thumbnails;
    }

    private float xOf(long time) {
        return duration <= 0 ? 0 : getWidth() * (float) time / duration;
    }

    private long timeOf(float x) {
        return getWidth() <= 0 ? 0 : Math.max(0, Math.min(duration, (long) (duration * x / getWidth())));
    }

    /** Over the frames: the range's handles and the playing line are drawn after the strip. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, xOf(start), getHeight(), paint);
        canvas.drawRect(xOf(end), 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        float handle = 4 * getResources().getDisplayMetrics().density;
        canvas.drawRect(xOf(start), 0, xOf(start) + handle, getHeight(), paint);
        canvas.drawRect(xOf(end) - handle, 0, xOf(end), getHeight(), paint);
        canvas.drawRect(xOf(progress) - 1, 0, xOf(progress) + 1, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!seekEnabled || waiting || duration <= 0) {
            return false;
        }
        long time = timeOf(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = Math.abs(time - start) <= Math.abs(time - end) ? 1 : 2;
                if (listener != null) listener.onSeekStart(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 1) {
                    start = Math.min(time, end);
                } else if (dragging == 2) {
                    end = Math.max(time, start);
                }
                invalidate();
                if (listener != null) listener.onSeekProgress(this, start, end, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                if (listener != null) listener.onSeekEnd(this, start, end);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
