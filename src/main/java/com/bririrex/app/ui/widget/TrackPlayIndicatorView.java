/*
 * Draws the moving playback marker for a recorded track: a vertical line at the current point's
 * time, a dot at its charted value, and speed and elevation labels above it. setValue loads the
 * track points and calls getDrawValueAndMaxValue. That method fills pointValues index-for-index
 * with trackPoints, sets the time window (startTime, timeSpan), and sets the value scale
 * (maxValue, minValue, valueRange) through updateRange. setCurNedTranIndex picks a point and
 * requests a redraw. onDraw recomputes the chart width from the view width and draws only after an
 * index has been set.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import gps.GpsRmcInfo;
import app.welneria.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackPlayIndicatorView extends View {

    private Context context;
    private int dataType = 1; //现在默认使用1海拔值，不用0速度值  // 0|1
    private int marginLeft; // 表格左边距.
    private int marginRight; // 表格右边距.
    private int chartHeight; // 表格完整区域高度.
    private int lineDistance; // 表格两条横线间的距离
    private int valueRange; // 最大值和最小值之间的护具范围.
    private int maxValue; // 最大数值.
    private int minValue; // 最小数值
    private int firstLineTop; // 第一条横线的坐标.
    private double chartWidth; // 表格的宽度.
    private long timeSpan; // 整个记录的时间轴总共多长时间;轨迹点时间截最小最大差值
    private long startTime; // 轨迹点开始时间戳
    private int currentIndex; //当前轨迹点索引
    private int lineColor; // 表格线的颜色.
    private int lineCount; // 表格分割横线的数量.
    private int textSize; // 表格周边文字大小.
    private int circleRadius; // 圆点半径.
    private int viewWidth; // 控件的宽度.

    private List<Integer> pointValues = new ArrayList<Integer>(); // 记录状态采样点的值列表
    private List<GpsRmcInfo> trackPoints = new ArrayList<GpsRmcInfo>(); // 记录轨迹点，计算最值
    private Paint linePaint;

    private Paint circlePaint;
    private Paint speedLabelPaint;
    private Paint elevationLabelPaint;
    private Paint textPaint;
    
    /**
     * Stays 1 until setCurNedTranIndex first runs, then becomes 0; onDraw draws the marker only at
     * 0, so nothing appears before a point is chosen.
     */
    private int drawPending = 1;
    public TrackPlayIndicatorView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public TrackPlayIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public TrackPlayIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * 初始化货控件.
     */
    private void initView() {
        // Dimensions and colors must be read before the paints are built, because initPaints
        // copies lineColor and textSize into linePaint and textPaint.
        initDimens();
        initPaints();
    }

    /**
     * Sets the vertical scale used to place the dot. The range starts at max, and only dataType 1
     * stores minValue and subtracts a non-positive min. For example, max 120 with min -30 gives
     * 150, while max 120 with min 40 leaves 120, so the scale then runs from zero to max.
     */
    private void updateRange(int max, int min) {
        maxValue = max;
        int range = maxValue;
        if (dataType == 1) {
            minValue = min;
            if (min <= 0) {
                range -= minValue;
            }
        }
        valueRange = range;
    }

    private void drawCurrentPoint(Canvas canvas) {
        // The bound is checked against pointValues, which holds one entry per track point, so the
        // same index is then used on trackPoints.
        if (currentIndex>=0&&currentIndex < pointValues.size()) {
            // Maps elapsed time linearly onto the chart width. With startTime 1000, timeSpan 2000,
            // a point at 2000, marginLeft 20 and chartWidth 300, x is 20 + 0.5 × 300 = 170. The
            // cast truncates to whole pixels.
            int currentX = (int) (marginLeft + (double) (trackPoints.get(currentIndex).time - startTime)
                    / timeSpan * chartWidth);
            // The line runs from the top of the view down to the last of the lineCount horizontal
            // lines, which is firstLineTop + lineDistance × 3 with four lines.
            canvas.drawLine(currentX, 0, currentX, firstLineTop + lineDistance * (lineCount - 1),
                    linePaint);

            Integer value = pointValues.get(currentIndex);
            // Null marks a point without a usable value; the dot is skipped, but the speed label
            // is still drawn.
            if (value != null) {
                // Larger values sit higher. With maxValue 120, valueRange 150, value 45,
                // chartHeight 90 and firstLineTop 10, y is 75 / 150 × 90 + 10 = 55.
                int yTop = (int) ((double) (maxValue - value) / valueRange
                        * chartHeight + firstLineTop);
                canvas.drawCircle(currentX, yTop, circleRadius, circlePaint);
            }

            String text = String.format(
                    getResources().getString(R.string.track_detail_auto_play_speed_show), StringUtils
                            .getOnePointNum(trackPoints.get(currentIndex).getFloorSpeed()));
            // The measured text bounds size a filled background box centered on currentX;
            // textPaint is center-aligned, so the text shares that center.
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            int strWidth = bounds.width();
            int strHeigh = bounds.height();
            int padding = ScreenUtils.dpToPx(context, 1.0f);
            canvas.drawRect(currentX - strWidth / 2 - padding, firstLineTop - strHeigh,
                    currentX + strWidth / 2 + padding, firstLineTop + strHeigh / 2 + padding, speedLabelPaint);
            canvas.drawText(text, currentX, firstLineTop + padding, textPaint);

            // An altitude of exactly 10000 gets no elevation label, matching the null value it
            // gets in pointValues.
            if (Double.compare(trackPoints.get(currentIndex).altitude, 10000) != 0) {
                text = String.format(
                        getResources()
                                .getString(R.string.track_detail_auto_play_elevation_show),
                        trackPoints.get(currentIndex).altitude);
                bounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                strWidth = bounds.width();
                strHeigh = bounds.height();
                // Same box layout as the speed label, placed at three times firstLineTop.
                canvas.drawRect(currentX - strWidth / 2 - padding, firstLineTop * 3 - strHeigh,
                        currentX + strWidth / 2 + padding, firstLineTop * 3 + strHeigh / 2
                                + padding, elevationLabelPaint);
                canvas.drawText(text, currentX, firstLineTop * 3 + padding, textPaint);
            }
        }
    }

    /**
     * 初始化画笔.
     */
    private void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ScreenUtils.dpToPx(context, 2.0f));
        linePaint.setColor(lineColor);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(getResources().getColor(R.color.white_full));

        speedLabelPaint = new Paint();
        speedLabelPaint.setAntiAlias(true);
        speedLabelPaint.setStyle(Paint.Style.FILL);
        speedLabelPaint.setColor(getResources().getColor(R.color.color_blue_18869f));

        elevationLabelPaint = new Paint();
        elevationLabelPaint.setAntiAlias(true);
        elevationLabelPaint.setStyle(Paint.Style.FILL);
        elevationLabelPaint.setColor(getResources().getColor(R.color.color_green_29a662));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setColor(getResources().getColor(R.color.white_full));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 初始化已经使用了的尺寸.
     */
    private void initDimens() {
        lineCount = 4;
        maxValue = 100;
        marginLeft = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_left);
        marginRight = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_right);
        lineDistance = getResources().getDimensionPixelSize(
                R.dimen.track_point_statics_line_distance);
        firstLineTop = getResources().getDimensionPixelSize(R.dimen.track_point_statics_first_line_margin_top);
        chartHeight = lineDistance * (lineCount - 1);

        textSize = getResources().getDimensionPixelSize(R.dimen.font_size_10);
        circleRadius = getResources().getDimensionPixelSize(R.dimen.track_point_auto_circle_radius);

        lineColor = getResources().getColor(R.color.color_blue_0bd5fe);
    }

    /**
     * Rebuilds pointValues from trackPoints. Points without speed (type 0) or with altitude
     * exactly 10000 (type 1) get a null entry, so pointValues stays aligned with trackPoints. Speeds
     * are rounded up, and type 0 leaves min at Integer.MAX_VALUE, which updateRange ignores for
     * that type.
     */
    private void getDrawValueAndMaxValue() {
        // Cleared first, so the list is rebuilt and never keeps entries from an earlier load.
        pointValues.clear();

        // Seeds that any real value replaces; they stay as seeds if every point is skipped.
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        if (dataType == 0) {
            int v;
            for (GpsRmcInfo item : trackPoints) {
                if(!item.hasSpeed){
                    pointValues.add(null);
                    continue;
                }
                v = (int) Math.ceil(LengthUtils.getKmOrMile(item.getFloorSpeed()));
                max = Math.max(v, max);
                pointValues.add(v);
            }
            lineColor = getResources().getColor(R.color.color_blue_0bd5fe);
        } else if (dataType == 1) {
            int v;
            for (GpsRmcInfo item : trackPoints) {
                if(Double.compare(item.altitude, 10000) == 0) {
                    pointValues.add(null);
                    continue;
                }
                // The cast truncates the converted altitude toward zero, so 123.9 becomes 123.
                v = (int) LengthUtils.getMeterOrFoot(item.altitude);
                max = Math.max(v, max);
                min = Math.min(v, min);
                pointValues.add(v);
            }
            lineColor = getResources().getColor(R.color.color_green_16e09b);
        }
        // The paint was built with the earlier lineColor, so changing the field alone would not
        // recolor the marker line.
        linePaint.setColor(lineColor);
        // With fewer than two points, timeSpan keeps its previous value, which starts at 0.
        if(trackPoints.size() > 1) {
            timeSpan = trackPoints.get(trackPoints.size() - 1).time
                    - trackPoints.get(0).time;
        }
        if (trackPoints.size() > 0) {
            startTime = trackPoints.get(0).time;
        }
        updateRange(max, min);
    }

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read on every draw, so the x mapping follows the current layout width.
        viewWidth = getWidth();
        chartWidth = viewWidth - marginLeft - marginRight;
        if(drawPending == 0){
        	drawCurrentPoint(canvas);
        }
    }
    
    /**
     * Sets the index and requests a redraw; postInvalidate may be called from any thread. An
     * out-of-range index is accepted here and simply not drawn.
     */
    public void setCurNedTranIndex(int progress){
        currentIndex = progress;
        drawPending = 0;
        postInvalidate();
    }
    
    public void setValue(List<GpsRmcInfo> trackP, int type) {
        // Reloads only when no points are loaded yet or when every computed value is null, which
        // includes an empty pointValues. Otherwise the passed list and type are ignored.
        if(trackPoints.size() == 0 || Collections.frequency(pointValues, null) == pointValues.size()){
            trackPoints = trackP;
            dataType = type;
            getDrawValueAndMaxValue();
        }

        // Afterwards dataType reads 1 whatever type was passed; values already computed keep the
        // type used when they were built.
        dataType = 1;
    }
}
