/*
 * Plots speed or altitude from a list of GPS fixes as a time-based line chart over lineNum
 * labelled horizontal grid lines. setType picks the chart kind and curve colour. setValue stores
 * the points, and getDrawValueAndMaxValue filters them into index-aligned value and point lists,
 * records the time span and start time, and calls computeScale before a redraw is posted. onDraw
 * uses those cached fields to draw the grid and labels, map each kept point's time to x and its
 * value to y, stroke the curve, and fill beneath it with a gradient built on the first draw.
 * setType therefore has to run before the first draw for the fill gradient to match the chart
 * type.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.welneria.ScreenUtils;
import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.utils.LengthUtils;
import gps.GpsRmcInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单折线图
 * 1.根据GPS消息的 最大值 来给刻度大小，刻度宽所以是根据个数平分
 */
public class SimpleLineChartView extends View {

    /**线条数量*/
    private int lineNum;
    /**轴线左右间距*/
    private int marginLeft, marginRight;
    /**坐标轴宽度*/
    private int lineStrokeWidth;
    /**坐标轴颜色*/
    private int gridColor;
    /**轴线之间的距离*/
    private int lineDistance;
    /**第一根轴线到上方距离*/
    private int firstLineMarginTop;
    /**坐标轴画笔*/
    private Paint gridPaint;

    /**最小值、最大值、时间跨度、起始时间*/
    private int fixedValue;
    /**
     * Value at the top grid line; every y position is measured down from it, scaled by valueRange
     * over chartHeight.
     */
    private int maxValue;
    private long timeSpan;
    private long firstTime;

    /**画布宽高*/
    private int viewWidth ;
    private int chartWidth ;
    private int chartHeight;

    /**每格刻度值*/
    private int valueStep;
    /**图表类型*/
    private int chartType;

    private Paint labelTextPaint;
    private int textSize;
    private int textColor;

    /**0：速度图 1：海拔图*/
    public static final int CHART_TYPE_SPEED = 0;
    public static final int CHART_TYPE_HEIGHT = 1;

    /**曲线宽度*/
    private int curveStrokeWidth;

    /**曲线颜色*/
    private int curveColor;
    /**填充颜色*/
    private int fillColor;

    /**
     * Reused across draws and reset before each rebuild; linePath is stroked as the curve, while
     * fillPath follows it and then closes along the bottom grid line to be filled.
     */
    private Path linePath;
    private Path fillPath;
    /**画笔*/
    private Paint curvePaint;
    private Paint outlinePaint;
    private Paint fillAreaPaint;

    private List<GpsRmcInfo> dataPoints = new ArrayList<GpsRmcInfo>();
    /**
     * Kept index-aligned with drawPoints: entry i is the converted speed or altitude of drawPoints
     * entry i, so onDraw reads a point's value and time by the same index.
     */
    private List<Integer> drawValues = new ArrayList<Integer>();
    private List<GpsRmcInfo> drawPoints = new ArrayList<GpsRmcInfo>();

    /**
     * Created lazily on the first draw and reused afterwards, so its span and colours follow the
     * size and chart type current at that moment.
     */
    private Shader gradientShader = null;

    /**白色填充画笔*/
    private Paint pointFillPaint;
    private Paint blueFillPaint, greenFillPaint, labelPaint;

    private Context context;

    public SimpleLineChartView(Context context) {
        this(context, null);
    }

    public SimpleLineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.SimpleLineChartAttrsStyle);
    }

    public SimpleLineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stored before initDefaults runs, because initDefaults converts dp to pixels with it.
        this.context = context;
        initDefaults();
        // Defaults are set first so that any attribute missing from the layout or style keeps
        // them, since readAttributes passes each current value as the fallback.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.SimpleLineChartAttrs,defStyleAttr,defStyleAttr);
        readAttributes(a);
        a.recycle();
        initPaints();
    }

    private void initPaints() {
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(gridColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(lineStrokeWidth);
        
        labelTextPaint = new Paint();
        labelTextPaint.setAntiAlias(true);
        labelTextPaint.setColor(textColor);
        labelTextPaint.setTextSize(textSize);
        labelTextPaint.setTextAlign(Paint.Align.CENTER);

        curvePaint = new Paint();
        curvePaint.setAntiAlias(true);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(curveStrokeWidth);
        curvePaint.setColor(curveColor);

        fillAreaPaint = new Paint();
        fillAreaPaint.setAntiAlias(true);
        fillAreaPaint.setStyle(Paint.Style.FILL);
        fillAreaPaint.setColor(fillColor);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(ScreenUtils.dp2px(context, 2.0F));
        outlinePaint.setColor(curveColor);

        pointFillPaint = new Paint();
        pointFillPaint.setAntiAlias(true);
        pointFillPaint.setStyle(Paint.Style.FILL);
        pointFillPaint.setColor(getResources().getColor(R.color.white_full));

        blueFillPaint = new Paint();
        blueFillPaint.setAntiAlias(true);
        blueFillPaint.setStyle(Paint.Style.FILL);
        blueFillPaint.setColor(getResources().getColor(R.color.color_blue_18869f));

        greenFillPaint = new Paint();
        greenFillPaint.setAntiAlias(true);
        greenFillPaint.setStyle(Paint.Style.FILL);
        greenFillPaint.setColor(getResources().getColor(R.color.color_green_29a662));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(getResources().getColor(R.color.white_full));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        linePath = new Path();
        fillPath = new Path();
    }

    /**
     * Sets the value scale from the data's extremes. For an altitude chart whose min is zero or
     * below, the bottom grid line takes min and the range becomes max - min. Otherwise the bottom
     * reads 0 and the range equals max. With lineNum 4, max 120 and min -30 this gives range 150,
     * step 50 and grid labels 120, 70, 20 and then -30. With lineNum 4 and max 126 it gives step
     * 42 and range 126.
     */
    private void computeScale(int max, int min) {
        maxValue = max;

        if (chartType == CHART_TYPE_HEIGHT) {
            fixedValue = min;
            if (min <= 0) {
                valueRange = maxValue - fixedValue;
                valueStep = valueRange / (lineNum - 1);
                return;
            }
        }
        // Integer division can leave the step short of an even split: max 100 with lineNum 4 gives
        // step 33, so the labels read 100, 67 and 34 while the bottom line still reads 0.
        valueStep = maxValue / (lineNum - 1);
        valueRange = maxValue;
    }

    /**
     * Text is centred in the left margin. Lines above the bottom one get maxValue - i * valueStep,
     * drawn half a top margin below the line; the bottom line is labelled "0" and drawn level with
     * it.
     */
    private void drawAxisLabel(int i, Canvas canvas) {
        String tempStr = String.valueOf(maxValue - valueStep * i);

        if (i < lineNum - 1) {
            canvas.drawText(tempStr,  marginLeft / 2,
                    firstLineMarginTop + lineDistance * i + firstLineMarginTop / 2, labelTextPaint);
        } else {
            canvas.drawText("0",  marginLeft / 2,
                    firstLineMarginTop + lineDistance * i, labelTextPaint);
        }

    }

    private void readAttributes(TypedArray a) {
        lineNum = a.getInt(R.styleable.SimpleLineChartAttrs_line_num, lineNum);
        marginLeft = a.getDimensionPixelSize(R.styleable.SimpleLineChartAttrs_margin_left, marginLeft);
        marginRight = a.getDimensionPixelSize(R.styleable.SimpleLineChartAttrs_margin_right, marginRight);
        lineDistance = a.getDimensionPixelSize(R.styleable.SimpleLineChartAttrs_line_distan, lineDistance);
    }

    private void initDefaults() {
        lineNum = 4;
        maxValue = 100;
        valueStep = 33;
        marginLeft = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_left);
        marginRight = getResources().getDimensionPixelSize(R.dimen.track_point_statics_margin_right);
        lineStrokeWidth = 1;
        gridColor = getResources().getColor(R.color.color_gray_cc9ca8b6);
        lineDistance = getResources().getDimensionPixelSize(R.dimen.track_point_statics_line_distance);
        firstLineMarginTop = getResources().getDimensionPixelSize(R.dimen.track_point_statics_first_line_margin_top);
        textSize = getResources().getDimensionPixelSize(R.dimen.font_size_10);
        textColor = getResources().getColor(R.color.color_gray_9ca8b6);
        curveStrokeWidth = ScreenUtils.dp2px(context, 1.0F);
        curveColor = getResources().getColor(R.color.color_blue_0bd5fe);
        fillColor = getResources().getColor(R.color.color_green_16e09b);
    }

    /**
     * The gradient runs vertically from the top grid line to the bottom one at the chart's
     * horizontal centre. For a chart type other than the two constants it stays null, and the fill
     * then uses fillColor without a shader.
     */
    private Shader createGradient() {
        if (gradientShader != null) {
            return gradientShader;
        }

        if (chartType == CHART_TYPE_SPEED) {
            gradientShader = new LinearGradient(marginLeft + chartWidth / 2, firstLineMarginTop,
                    marginLeft + chartWidth / 2, firstLineMarginTop + chartHeight,
                    new int[] { getResources().getColor(R.color.color_blue_660bd5fe),
                            getResources().getColor(R.color.color_blue_000bd5fe) }, null, Shader.TileMode.CLAMP);
        } else if (chartType == CHART_TYPE_HEIGHT) {
            gradientShader = new LinearGradient(marginLeft + chartWidth / 2, firstLineMarginTop,
                    marginLeft + chartWidth / 2, firstLineMarginTop + chartHeight,
                    new int[] { getResources().getColor(R.color.color_green_6616e09b),
                            getResources().getColor(R.color.color_green_0016e09b) }, null, Shader.TileMode.CLAMP);
        }
        return gradientShader;
    }

    /**
     * Rebuilds drawValues and drawPoints from dataPoints, then the scale. Both max and min start
     * at 0, so min drops below zero only for negative altitudes, and max is never below zero.
     */
    private void getDrawValueAndMaxValue() {
        drawValues.clear();
        drawPoints.clear();
        int min = 0;
        int max = 0;

        if (chartType == CHART_TYPE_SPEED) {
            for (GpsRmcInfo gpsInfo : dataPoints) {
                if (!gpsInfo.valid) {
                    continue;
                }
                // Rounded up after unit conversion, so a reading of 12.1 plots as 13.
                int value = (int)Math.ceil(LengthUtils.getKmOrMile(gpsInfo.getSpeed()));
                if (value > max) {
                    max = value;
                }
                drawValues.add(value);
                drawPoints.add(gpsInfo);
            }
            if (drawValues.isEmpty()) {
                // With no valid fix the scale falls back to 126, which computeScale splits into
                // steps of 42 on the default 4 lines; the altitude branch falls back to 10000 the
                // same way.
                max = 126;
            }

        } else if (chartType == CHART_TYPE_HEIGHT) {
            for (GpsRmcInfo gpsInfo : dataPoints) {
                if (gpsInfo.altitude == 10000) {
                    continue;
                }
                int value = (int) LengthUtils.getMeterOrFoot(gpsInfo.altitude);
                if (max < value) {
                    max = value;
                }
                if (min > value) {
                    min = value;
                }
                drawValues.add(value);
                drawPoints.add(gpsInfo);
            }
            if (drawValues.isEmpty()) {
                max = 10000;
            }
        }

        // timeSpan is only recomputed for two or more points; otherwise the previous value
        // stays.
        if (dataPoints.size() > 1) {
            timeSpan = dataPoints.get(dataPoints.size()-1).time - dataPoints.get(0).time;
        }
        // Both timeSpan and firstTime come from the raw list, so a first or last fix that was
        // filtered out still sets where x starts and how wide the time axis is.
        if (dataPoints.size() > 0) {
            firstTime = dataPoints.get(0).time;
        }

        computeScale(max, min);
    }

    /**
     * Distance in value units from the top grid line to the bottom one; onDraw treats 0 as a flat
     * chart and puts every point on the bottom line instead of dividing.
     */
    private int valueRange;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        viewWidth = getWidth();
        getHeight();
        chartWidth = viewWidth - marginRight - marginLeft;
        chartHeight = lineDistance * (lineNum - 1);

        createGradient();
        fillAreaPaint.setShader(gradientShader);

        for (int i = 0; i < lineNum; i++) {
            canvas.drawLine(marginLeft, firstLineMarginTop + lineDistance * i, viewWidth - marginRight,
                    firstLineMarginTop + lineDistance * i, gridPaint);

            // For an altitude chart whose bottom value is zero or below, the upper lines are
            // labelled as in drawAxisLabel, but the bottom line shows fixedValue instead of 0.
            if (chartType == CHART_TYPE_HEIGHT && fixedValue <= 0) {
                String tempStr = String.valueOf(maxValue - valueStep * i);
                float textY;
                float textX;

                if (i < lineNum - 1) {
                    textX = marginLeft / 2;
                    textY = firstLineMarginTop + lineDistance * i + firstLineMarginTop / 2;
                } else {
                    tempStr = String.valueOf(fixedValue);
                    textX = marginLeft / 2;
                    textY = firstLineMarginTop + lineDistance * i;
                }
                canvas.drawText(tempStr, textX, textY, labelTextPaint);
            } else {
                drawAxisLabel(i, canvas);
            }
        }

        if (drawValues.size() > 0) {
            // Value to y is (maxValue - value) / valueRange of chartHeight below the top line:
            // with maxValue 120, valueRange 150, chartHeight 300 and firstLineMarginTop 20, a
            // value of 70 maps to 50/150 * 300 + 20 = 120.
            int startY = valueRange == 0 ? chartHeight + firstLineMarginTop
                    : (int) ((double)(maxValue - drawValues.get(0)) / valueRange * chartHeight + firstLineMarginTop);

            // 每次重绘前清空路径，避免旧数据的曲线残留
            linePath.reset();
            fillPath.reset();
            linePath.moveTo(marginLeft, startY);
            // The fill outline sits half a curve stroke lower than the curve, so the filled area
            // starts at the stroke's lower edge.
            fillPath.moveTo(marginLeft, startY + curveStrokeWidth / 2);

            for (int i = 1; i < drawValues.size(); i++) {
                // Time to x: with firstTime 1000, timeSpan 600, chartWidth 300 and marginLeft 40,
                // a point at time 1300 lands at 40 + 0.5 * 300 = 190; the first point is placed at
                // marginLeft whatever its time.
                int endX = (int) (marginLeft + (double)(drawPoints.get(i).time - firstTime) / timeSpan * chartWidth);
                int endY = valueRange == 0 ? chartHeight + firstLineMarginTop
                        : (int) ((double)(maxValue - drawValues.get(i)) / valueRange * chartHeight + firstLineMarginTop);
                linePath.lineTo(endX, endY);
                fillPath.lineTo(endX, endY + curveStrokeWidth / 2);
            }

            // Closes the fill from the last point down to the chart's bottom right corner, across
            // to the bottom left, and back up to the start, whatever x the last point reached.
            fillPath.lineTo(viewWidth-marginRight, chartHeight+firstLineMarginTop);
            fillPath.lineTo(marginLeft, chartHeight+firstLineMarginTop);
            fillPath.lineTo(marginLeft, startY + curveStrokeWidth / 2);

            canvas.drawPath(linePath, curvePaint);
            canvas.drawPath(fillPath, fillAreaPaint);
        }

    }

    /**
     * Switches the chart kind and the curve colour; a gradient already cached by an earlier draw
     * is kept as it was.
     */
    public void setType(int type) {
        chartType = type;
        if (chartType == CHART_TYPE_SPEED) {
            curveColor = getResources().getColor(R.color.color_blue_0bd5fe);
        } else if (chartType == CHART_TYPE_HEIGHT) {
            curveColor = getResources().getColor(R.color.color_green_16e09b);
        }
        curvePaint.setColor(curveColor);
    }

    /**
     * Keeps the list reference and recomputes values and scale at once. It uses postInvalidate, so
     * the call may come from a thread other than the UI thread.
     */
    public void setValue(List<GpsRmcInfo> points, MotionTrack trackInfo) {
        dataPoints = points;
        getDrawValueAndMaxValue();

        postInvalidate();
    }
}
