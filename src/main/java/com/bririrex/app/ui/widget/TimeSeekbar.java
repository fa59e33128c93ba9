/*
 * Shows playback files as one seek range, with a drawn time ruler and pinch zoom. setDataSource
 * sorts the files, gives each a contiguous block of progress steps, sums their durations per day
 * key for the ruler and sets max. getProgressForTime, getProgressForTimeBounded and
 * getTimeForProgress convert between timestamps and progress through those blocks. onDraw paints
 * the ruler from the shared duration maps under the same instance lock as setDataSource.
 * onTouchEvent hands single-finger events to SeekBar, passing a DOWN only when it lands on the
 * thumb; a two-finger pinch widens the view's layout width through updateZoom and updateWidth. An
 * optional TouchAllowListener can refuse touches.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.core.AppConfig;
import app.locale.TimeFormat;
import app.welneria.ToastUtils;
import app.playback.PlaybackFileInfo;
import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;
import format.TimePatterns;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimeSeekbar extends SeekBar {

    private Drawable thumbDrawable;
    private float maxZoom = 3;

    public int dateLevel = 5;
    /**
     * Width before any zoom; it stays 0 until the first pinch, when updateWidth captures it and
     * sets maxZoom.
     */
    private int originalWidth = 0;

    // 1：双指缩放中，-1：无缩放操作
    private int touchMode = -1;
    /**
     * Set when a second finger goes down and cleared only on ACTION_UP, so once a gesture has been
     * a pinch it stays out of SeekBar dragging.
     */
    private boolean multiTouch = false;
    private boolean touchOnThumb = false;
    private float lastTouchSpace = 0;

    private List<PlaybackFileInfo> timeRanges = new CopyOnWriteArrayList<PlaybackFileInfo>();
    private int labelY;// 高度的四分之一，用于确定刻度与标签的位置
    /**
     * Set in drawTimeRuler from the summed day durations times 1000 over the usable width; ruler x
     * positions divide elapsed milliseconds by it.
     */
    private float msPerPixel = 0;// 每像素的时间长度(毫秒)
    private HashMap<String, Long> durations = new HashMap<String, Long>();// 标签、文件回放时长(秒)
    /**
     * Display text per day key, filled only for the first file of each day and only when
     * TimeFormat.getCurrent() is non-null; drawTimeRuler falls back to the key.
     */
    private HashMap<String, String> labelMap = new HashMap<String, String>();
    private Paint dialPaint = new Paint();
    private Paint textPaint = new Paint();

    private float zoomScale = 1.0f;
    /**当前是否有按下屏幕*/
    public  boolean touching   = false;

    /**
     * Scales zoomScale by the ratio of the new finger spacing to the previous one and remembers
     * the new spacing: at scale 1, a spacing change from 200 to 300 gives 1.5. Only the returned
     * value is capped at maxZoom, while zoomScale itself keeps accumulating; updateWidth stops the
     * width going below 1x.
     */
    private float updateZoom(float lastSpace, float newDist) {
        zoomScale *= (newDist / lastSpace);
        lastTouchSpace = newDist;
        VLog.v("TimeSeekbar", "lastTouchSpace:" + lastSpace + ",newDist:" + newDist + ",scale:" + zoomScale);

        return zoomScale > maxZoom ? maxZoom : zoomScale;
    }

    private void initPaints() {
        int dialColor = getResources().getColor(R.color.widget_seekbar_dial);
        int textColor = getResources().getColor(R.color.widget_seekbar_text);

        dialPaint.setColor(dialColor);
        dialPaint.setStrokeWidth(2);
        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
    }

    /**
     * Applies a zoom factor by resizing the layout width. The first call records the unzoomed
     * width and derives maxZoom as ten times the last scaleEnd per pixel, with a floor of 1: a
     * last scaleEnd of 7199 on a 720 px view gives about 99.99. The new width is never narrower
     * than the original.
     */
    private void updateWidth(float scale) {
        ViewGroup.LayoutParams para = getLayoutParams();

        if (originalWidth == 0) {
            originalWidth = getWidth();
            maxZoom = timeRanges.size() > 0 ? (float) timeRanges.get(timeRanges.size() - 1).scaleEnd / originalWidth * 10
                    : 0;
            if (maxZoom < 1) {
                maxZoom = 1;
            }
        }

        int newWidth = (int) (scale * originalWidth);
        para.width = newWidth < originalWidth ? originalWidth : newWidth;
        VLog.v("TimeSeekbar", "mOrginalWidth:" + originalWidth
                + ",WIDTH:" + para.width
                  + ",HEIGHT:" + para.height);
        setLayoutParams(para);
        getLeft();
        requestLayout();
    }

    public TimeSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public TimeSeekbar(Context context) {
        super(context);
        initPaints();
    }

    public TimeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Draws one long dial per day key at the x where that day's seconds start, then a tick every
     * ten minutes. With days of 3600 and 1800 seconds on 540 usable pixels, msPerPixel is 10000,
     * so the first day's dial is at x 0 and the second at 3600000 / 10000 = 360.
     */
    private void drawTimeRuler(Canvas canvas) {
        canvas.translate(getPaddingLeft(), 0);
        long totalMillis = 0;

        for (Long duration : durations.values()) {
            totalMillis += duration;
        }

        if (totalMillis == 0) {
            return;
        }

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight();

        labelY = height / 4;
        // 以毫秒为单位
        msPerPixel = totalMillis * 1000.0f / availableWidth;
        long stop = 0;
        float curX = 0;
        long remainingMillis = 0;
        ArrayList<String> labels = new ArrayList<String>();

        labels.addAll(durations.keySet());
        Collections.sort(labels);

        for (String label : labels) {
            curX = stop / msPerPixel; // 标签所在像素位置根据时间戳位置换算得出
            canvas.drawLine(curX, 0, curX, height, dialPaint);
            remainingMillis = durations.get(label) * 1000;
            stop += remainingMillis;

            // 时长超过20分钟或只有一个标签时绘制标签
            if (remainingMillis > 1000 * 20 * 60 || durations.size() == 1) {
                // In the China locale the raw key is drawn near the top at labelY; elsewhere the
                // mapped label, or the key when there is none, is drawn along the bottom edge.
                if (AppConfig.isChinaLocale()) {
                    canvas.drawText(label, curX + 2, labelY, textPaint);
                } else {
                    String imgLabel = labelMap.get(label);
                    if (imgLabel != null) {
                        canvas.drawText(imgLabel, curX + 2, height - 2, textPaint);
                    } else {
                        canvas.drawText(label, curX + 2, height - 2, textPaint);
                    }
                }
            }

            // Each pass covers one hour, and x carries over between passes. A full hour gets six
            // ticks ten minutes apart, the sixth one taller; a shorter remainder gets
            // floor(remaining * 6 / 3600000) ticks. For 5400000 ms that means six ticks, then
            // three, then the loop ends.
            for (float i = curX; remainingMillis >= 0;) {
                int divisor = 6;
                int divided = divisor;

                if (remainingMillis < 3600000) { // < 1小时
                    divided = (int) (remainingMillis * divisor / 3600000);
                }
                for (int j = 0; j < divided; j++) {// 6等分
                    i = i + 3600000 / divisor / msPerPixel;

                    if (j < 5) {// 前5个为短刻度，第6个为长刻度
                        canvas.drawLine(i, labelY * 2, i, height - labelY, dialPaint);
                    } else {
                        canvas.drawLine(i, labelY, i, height - labelY, dialPaint);
                    }
                }
                remainingMillis -= 3600000; // 1小时的毫秒数
            }
        }
    }

    /**
     * 判断是否点中滑块.
     *
     * @param event 事件
     * @return true: 点中 <br>false: 未点中
     */
    private boolean isThumbTouched(MotionEvent event) {

        if (isInside(thumbDrawable.getBounds(), (int) event.getX(), (int) event.getY())) {
            return true;
        }
        return false;
    }

    /**
     * 多指操作时，判断手指之间的距离.
     *
     * @param event 事件
     * @return 手指间距
     */
    public static float getPointerSpacing(MotionEvent event) {
        if (event.getPointerCount() <= 1) {
            return 0;
        } else {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
    }

    /**
     * Interpolates linearly within the covering file: for a file starting at 1000 with duration
     * 600 and block 0-599, time 1300 maps to 300 * 599 / 600 = 299 after truncation. Times in no
     * file snap to the last scaleEnd, to the first scaleStart, or to the scaleStart of the first
     * file starting at or after the time.
     */
    public int getProgressForTime(long time) {
        if (timeRanges == null || timeRanges.size() <= 0) {
            return 0;
        }

        for (PlaybackFileInfo playbackFileInfo : timeRanges) {
            // 查找范围前后各留10ms误差
            if (playbackFileInfo.startTime - 10 <= time && playbackFileInfo.endTime + 10 >= time) {
                int scaleEnd = playbackFileInfo.scaleEnd;
                int scaleStart = playbackFileInfo.scaleStart;

                return scaleStart + (int) ((time - playbackFileInfo.startTime) * (scaleEnd - scaleStart) / playbackFileInfo.duration);
            }
        }

        // 该时间为无文件时间，即时间轴上的空白区
        PlaybackFileInfo end = timeRanges.get(timeRanges.size() - 1);
        PlaybackFileInfo start = timeRanges.get(0);

        if (time >= end.endTime) {// 比最后一个文件结尾时间都大，刻度直接对齐到End的时间上
            return end.scaleEnd;
        } else if (time <= start.startTime) {// 比第一个文件开始时间都小
            return start.scaleStart;
        } else {// 在空白区域，返回其后第一个文件的起始刻度
            for (PlaybackFileInfo playbackFileInfo : timeRanges) {
                if (playbackFileInfo.startTime >= time && playbackFileInfo.endTime >= time) {
                    return playbackFileInfo.scaleStart;
                }
            }
        }
        return end.scaleEnd;
    }

    /**
     * Inverse of getProgressForTime, dividing by the block size rather than its span: progress 299
     * in block 0-599 of a 600-second file starting at 1000 gives 1000 + 299 * 600 / 600 = 1299.
     * With blocks laid end to end from 0, only progress above the last scaleEnd (such as max) or
     * below 0 reaches the fallbacks.
     */
    public long getTimeForProgress(int progress) {
        if (timeRanges == null || timeRanges.size() <= 0) {
            return 0;
        }

        PlaybackFileInfo playbackFileInfo = null;

        for (PlaybackFileInfo _playbackFileInfo : timeRanges) {
            if (_playbackFileInfo.scaleStart <= progress && progress <= _playbackFileInfo.scaleEnd) {
                playbackFileInfo = _playbackFileInfo;
                break;
            }
        }

        if (playbackFileInfo != null) {
            // startTime = fileStartTime + (progress - fileScaleStart) * fileDuration / scaleOfThisFile
            return playbackFileInfo.startTime + (progress - playbackFileInfo.scaleStart) * playbackFileInfo.duration
                    / (playbackFileInfo.scaleEnd - playbackFileInfo.scaleStart + 1);
        }

        PlaybackFileInfo end = timeRanges.get(timeRanges.size() - 1);
        if (progress > end.scaleEnd) {// 超过最后一个文件的结束刻度，对齐到其结束时间
            return end.endTime;
        } else {// 否则对齐到第一个文件的开始时间
            return timeRanges.get(0).startTime;
        }
    }

    /**
     * Accepts points within 1.5 rect heights above or below and 3 rect widths either side of a
     * non-empty rect: for a 20 by 20 thumb with left 100, x is accepted from 40 up to but not
     * including 180.
     */
    public boolean isInside(Rect rect, int x, int y) {
        int offY = (int) ((rect.bottom - rect.top) * 1.5);
        int offX = (int) ((rect.right - rect.left) * 3.0);

        return rect.left < rect.right && rect.top < rect.bottom // check for empty first
                && x >= rect.left - offX && x < rect.right + offX && y >= rect.top - offY && y < rect.bottom + offY;
    }

    /**
     * 获取指定时间的滑块位置
     * 
     * @return int
     */
    public int getProgressForTimeBounded(long time) {
        // Unlike getProgressForTime, gaps are not snapped: a time outside every file, or one whose
        // interpolated progress falls outside 0 to getMax(), gives -1.
        if (timeRanges == null || timeRanges.size() <= 0) {
            return 0;
        }

        for (PlaybackFileInfo playbackFileInfo : timeRanges) {
            // 查找范围前后各留10ms误差
            if (playbackFileInfo.startTime - 10 <= time && playbackFileInfo.endTime + 10 >= time) {
                int scaleEnd = playbackFileInfo.scaleEnd;
                int scaleStart = playbackFileInfo.scaleStart;

                int progress = scaleStart + (int) ((time - playbackFileInfo.startTime) * (scaleEnd - scaleStart) / playbackFileInfo.duration);

                if (progress >= 0 && progress <= getMax()) {
                    return progress;
                }
            }
        }
        return -1;
    }

    public long getCurDate() {
        return getTimeForProgress(getProgress());
    }

    public long getDatePrec() {
        switch (dateLevel) {
        case 1:
            return 1;
        case 2:
            return 3600;
        case 3:
            return 60 * 1;
        case 4:
            return 10 * 1;
        default:
            return 1;
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After the SeekBar's own drawing, the ruler is painted and then the thumb drawable is
        // drawn again, so the thumb stays above the ruler.
        super.onDraw(canvas);

        canvas.save();
        drawTimeRuler(canvas);
        canvas.restore();

        if (thumbDrawable != null) {
            canvas.save();
            // Translate the padding. For the x, we need to allow the thumb to draw
            // in its extra space
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            thumbDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A veto returns false; on ACTION_DOWN that means the rest of the gesture is not delivered
        // to this view.
        if(touchListener != null && !touchListener.isTouchAllowed())
            return false;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
            VLog.v("TimeSeekbar", "ACTION_POINTER_DOWN");
            touching = true;

            // A second finger starts a pinch: the spacing baseline is taken and any thumb drag is
            // dropped.
            lastTouchSpace = getPointerSpacing(event);
            touchMode = 1;
            multiTouch = true;
            touchOnThumb = false;
            break;

        case MotionEvent.ACTION_POINTER_UP:
            VLog.v("TimeSeekbar", "ACTION_POINTER_UP");
            //双指松开，视为没有操作,有可能只松开了一指
            touching = false;

            // Applies the final zoom once and leaves pinch mode, so remaining moves no longer
            // zoom, though multiTouch stays set until ACTION_UP.
            if (touchMode == 1) {
                float nowSpace = getPointerSpacing(event);

                updateWidth(updateZoom(lastTouchSpace, nowSpace));
                touchMode = -1;
            }
            break;

        case MotionEvent.ACTION_DOWN:
            VLog.v("TimeSeekbar", "ACTION_DOWN");

            touching = true;

            if (!isEnabled() || timeRanges.size() <= 0) {
                ToastUtils.showLong(R.string.camera_no_playback_files_tip);
            }

            if (isThumbTouched(event)) {
                touchOnThumb = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (touchMode == 1) {
                float nowSpace = getPointerSpacing(event);
                updateWidth(updateZoom(lastTouchSpace, nowSpace));
            }
            break;
        case MotionEvent.ACTION_UP:
            touching = false;
            break;
        default:
            break;
        }

        // A single-finger gesture that began on the thumb goes entirely to SeekBar; on ACTION_UP
        // the parent may intercept again.
        if (!multiTouch && touchOnThumb) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                touchOnThumb = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return super.onTouchEvent(event);
        }

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            VLog.v("TimeSeekbar", "ACTION_UP");
            touchMode = -1;
            multiTouch = false;
        }
        // Outside a pinch, every other event except ACTION_DOWN reaches SeekBar; a DOWN away from
        // the thumb is consumed here so that the later events still arrive.
        if (!multiTouch && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }
        return true;
    }


    /**
     * The files in time order, side by side over the progress range, one step a second of each
     * (scaleStart to scaleEnd); the max is one past the last file, where live begins. The ruler
     * gets the files' seconds summed per day, labelled with the day's first file.
     */
    public synchronized void setDataSource(List<PlaybackFileInfo> itemList) {
        timeRanges.clear();
        durations.clear();
        labelMap.clear();
        if (itemList != null) {
            timeRanges.addAll(itemList);
        }
        Collections.sort(timeRanges);
        SimpleDateFormat keyFormat = new SimpleDateFormat(TimePatterns.getKeyPattern(), AppConfig.currentLocale);
        // Keys and labels are formatted in GMT+0, so grouping files by key does not depend on the
        // device time zone.
        keyFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        int scale = 0;
        for (PlaybackFileInfo file : timeRanges) {
            file.scaleStart = scale;
            // Each file takes at least one step: durations 600, 0 and 300 give blocks 0-599,
            // 600-600 and 601-900, and max becomes 901.
            scale += Math.max(1, (int) file.duration);
            file.scaleEnd = scale - 1;
            // startTime is multiplied by 1000 before formatting, so it is held in seconds while
            // SimpleDateFormat takes milliseconds.
            String key = keyFormat.format(file.startTime * 1000);
            Long seconds = durations.get(key);
            durations.put(key, (seconds == null ? 0 : seconds) + file.duration);
            if (seconds == null && TimeFormat.getCurrent() != null) {
                SimpleDateFormat labelFormat = new SimpleDateFormat(TimePatterns.getLabelPattern(), AppConfig.currentLocale);
                labelFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                labelMap.put(key, labelFormat.format(file.startTime * 1000));
            }
        }
        setMax(scale);
        invalidate();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    public synchronized void setProgressByDate(long time) {
        setProgress(getProgressForTimeBounded(time));
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumbDrawable = thumb;
    }

    public TouchAllowListener touchListener;
    public void setAllowTouchListener(TouchAllowListener listener){
        this.touchListener = listener;
    }

    /**
     * 触摸控制回调
     */
    public interface TouchAllowListener {
        public boolean isTouchAllowed();
    }

}
