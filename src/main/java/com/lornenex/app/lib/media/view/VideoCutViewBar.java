package com.lornenex.app.lib.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The trimmer's time bar: the whole video spans the bar and a window of RANGE_MS marks the part
 * to keep. Dragging moves the window; the listener hears the touch, each new start and, on
 * release, the start and the range.
 */
public class VideoCutViewBar extends View {
    public static final long RANGE_MS = 15000L;

    public interface OnVideoCropViewBarListener {
        void onError(String error);

        void onTouchDown();

        void onTouchUp();

        void onRangeChange(long time, long range);

        void onTouchChange(long time);
    }

    private final Paint mBarPaint = new Paint();
    private final Paint mWindowPaint = new Paint();
    private OnVideoCropViewBarListener mListener;
    private String mVideoPath;
    private long mDuration;
    private long mStart;
    private float mDownX;
    private long mDownStart;

    public VideoCutViewBar(Context context) {
        this(context, null);
    }

    public VideoCutViewBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint.setColor(Color.DKGRAY);
        mWindowPaint.setColor(Color.YELLOW);
        mWindowPaint.setStyle(Paint.Style.STROKE);
        mWindowPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    /** Readies the bar for a new video: the window goes back to the start. */
    public void load() {
        mStart = 0;
        mDuration = 0;
    }

    /** Reads the video's length; a file that can't be read is reported through onError. */
    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mDuration = d == null ? 0 : Long.parseLong(d);
        } catch (RuntimeException e) {
            mDuration = 0;
            if (mListener != null) {
                mListener.onError(String.valueOf(e.getMessage()));
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        invalidate();
    }

    public void setOnVideoCropViewBarListener(OnVideoCropViewBarListener listener) {
        mListener = listener;
    }

    public void release() {
        mListener = null;
        mVideoPath = null;
    }

    public long getDuration() {
        return mDuration;
    }

    private long maxStart() {
        return Math.max(0, mDuration - RANGE_MS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBarPaint);
        if (mDuration > 0) {
            float left = getWidth() * (float) mStart / mDuration;
            float right = getWidth() * (float) Math.min(mDuration, mStart + RANGE_MS) / mDuration;
            canvas.drawRect(left, 0, right, getHeight(), mWindowPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDuration <= 0 || getWidth() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownStart = mStart;
                if (mListener != null) {
                    mListener.onTouchDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                long moved = (long) ((event.getX() - mDownX) / getWidth() * mDuration);
                mStart = Math.max(0, Math.min(maxStart(), mDownStart + moved));
                invalidate();
                if (mListener != null) {
                    mListener.onTouchChange(mStart);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onTouchUp();
                    mListener.onRangeChange(mStart, Math.min(RANGE_MS, mDuration));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
