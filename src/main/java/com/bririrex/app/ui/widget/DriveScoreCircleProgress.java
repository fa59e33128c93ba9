/*
 * Draws a gauge for a score out of 100. It has a 240-degree arc starting at 150 degrees, three
 * concentric circles, tick marks, the score and a caption near the bottom, and a pointer at the
 * score's angle. Colors, text sizes, margins, score and caption come from styled attributes, with
 * dp-based defaults, and initPaints turns them into paints. onSizeChanged derives the center and
 * radii from the measured size and builds the gradient shader; setScore rebuilds the shader
 * because one of its stops depends on the score. onDraw only reads this state.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cam.pelnoren_app.R;

import app.welneria.ScreenUtils;

public class DriveScoreCircleProgress extends View {

    /**
     * default size
     */
    private float defaultScoreTextSize;// 默认分数字号
    private float defaultDescriptionTextSize;// 默认描述字号
    private float defaultScoreMarginBottom;// 得分和底边的距离
    private float defaultDescriptionMarginBottom;// 描述和底边的距离

    /**
     * default angle
     */
    private float sweepAngle;// 指针、圆弧、梯度条扫过的角度
    /**
     * Angles follow Canvas.drawArc, where 0 is the 3 o'clock position and angles grow clockwise,
     * so running from 150 to 390 leaves a 120-degree gap at the bottom.
     */
    private float startAngle;// 圆弧、梯度条开始的角度

    /**
     * default color
     */
    private int defaultFirstCircleColor;// 默认第一个圆的颜色
    private int defaultSecondCircleColor;// 默认第二个圆的颜色
    private int defaultThirdCircleColor;// 默认第三个圆的颜色
    private int defaultScoreTextColor;// 默认分数字体颜色
    private int defaultDescriptionTextColor;// 默认描述字体颜色

    /**
     * default value
     */
    private float defaultScore;// 默认的分数
    private String description;// 描述文字

    /**
     * attribute for view
     */
    private int firstCircleColor;// 第一个圆的颜色
    private int secondCircleColor;// 第二个圆的颜色
    private int thirdCircleColor;// 第三个圆的颜色

    private float scoreTextSize;// 分数字号
    private float descriptionTextSize;// 描述字号
    private float descriptionMarginBottom;// 描述和底边的距离
    private float scoreMarginBottom;// 得分和底边的距离

    private int scoreTextColor;// 分数字体颜色
    private int descriptionTextColor;// 描述字体颜色

    /**
     * Read as a percentage of sweepAngle by the arc, the gradient and the pointer: 30 gives 72
     * degrees.
     */
    private float score;// 分数

    private float outerRadius;// 最外圈圆的半径
    private float middleRadius;// 中间圆的半径
    private float innerRadius;// 最内层圆的半径
    private float centerX;// 圆心X坐标
    private float centerY;// 圆心Y坐标

    /**
     * paint
     */
    private Paint descriptionPaint;// 画笔中心描述文字
    private Paint scorePaint;// 画笔中心得分
    private Paint firstCirclePaint;// 第一个圆的画笔
    private Paint secondCirclePaint;// 第二个圆和刻度的画笔
    private Paint thirdCirclePaint;// 第三个圆的画笔
    private Paint progressPaint;// 圆弧画笔
    private Paint pointerPaint;// 指针画笔

    private RectF viewRect = new RectF();// 圆圈包含的矩形
    private RectF arcRect = new RectF();// 圆弧的包含矩形

    public DriveScoreCircleProgress(Context context) {
        this(context, null);
    }

    public DriveScoreCircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.DriveScoreCircleProgressStyle);
    }

    public DriveScoreCircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        defaultFirstCircleColor = Color.rgb(0xdd, 0xe1, 0xea);
        defaultSecondCircleColor = Color.rgb(0x16, 0xe4, 0x9c);
        defaultThirdCircleColor = Color.rgb(0x16, 0xe4, 0x9c);
        defaultScoreTextColor = 0xff00ff00;
        defaultDescriptionTextColor = 0xff000000;
        defaultScore = 30;

        new Rect();
        defaultDescriptionTextSize = ScreenUtils.dpToPx(getContext(), 9);
        defaultScoreTextSize = ScreenUtils.dpToPx(getContext(), 32);
        defaultDescriptionMarginBottom = ScreenUtils.dpToPx(getContext(), 25);
        defaultScoreMarginBottom = ScreenUtils.dpToPx(getContext(), 50);

        viewRect = new RectF();
        sweepAngle = 240;
        startAngle = 150;// 圆圈的开始角度
        // Values come from the XML attributes first, then from the defStyle theme attribute, then
        // from the DriveScoreCircleProgress style. The defaults above are used only where none of
        // these supplies a value. The paints are built after reading because they take these
        // colors and sizes.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DriveScoreCircleProgress,
                        defStyle, R.style.DriveScoreCircleProgress);
        readAttributes(typedArray);
        typedArray.recycle();
        initPaints();
    }

    // 画笔的转化(不同分辨率适配)
    private void initPaints() {
        // 文本画笔
        descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        descriptionPaint.setColor(descriptionTextColor);
        descriptionPaint.setTextSize(descriptionTextSize);
        descriptionPaint.setTextAlign(Paint.Align.CENTER);

        scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scorePaint.setColor(scoreTextColor);
        scorePaint.setTextSize(scoreTextSize);
        scorePaint.setTextAlign(Paint.Align.CENTER);

        // 第一个圆的画笔
        firstCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        firstCirclePaint.setColor(firstCircleColor);
        firstCirclePaint.setStyle(Paint.Style.STROKE);
        firstCirclePaint.setStrokeWidth(ScreenUtils.dpToPx(getContext(), 0.3f));// 描边宽度

        // 第二个圆的画笔
        secondCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondCirclePaint.setColor(secondCircleColor);
        secondCirclePaint.setStyle(Paint.Style.STROKE);
        secondCirclePaint.setStrokeWidth(ScreenUtils.dpToPx(getContext(), 1.3f));// 描边宽度

        // 第三个圆的画笔
        thirdCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thirdCirclePaint.setColor(thirdCircleColor);
        thirdCirclePaint.setStyle(Paint.Style.STROKE);
        thirdCirclePaint.setStrokeWidth(ScreenUtils.dpToPx(getContext(), 0.7f));// 描边宽度

        // 圆弧的画笔
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.BLACK);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(ScreenUtils.dpToPx(getContext(), 8.0f));

        // 指针的画笔
        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setStrokeWidth(ScreenUtils.dpToPx(getContext(), 2.0f));
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setColor(getResources().getColor(R.color.orange_ff6306));

    }

    /**
     * Each getter falls back to the matching default from the constructor when the attribute is
     * absent; a missing description gets a fixed caption.
     */
    private void readAttributes(TypedArray typedArray) {
        description = typedArray.getString(R.styleable.DriveScoreCircleProgress_description_text);
        if (description == null) {
            description = "驾驶得分";
        }
        descriptionTextSize = typedArray.getDimension(R.styleable.DriveScoreCircleProgress_description_text_size,
                        defaultDescriptionTextSize);
        scoreTextSize = typedArray.getDimension(R.styleable.DriveScoreCircleProgress_score_text_size,
                        defaultScoreTextSize);
        descriptionTextColor = typedArray.getColor(R.styleable.DriveScoreCircleProgress_description_text_color,
                        defaultDescriptionTextColor);
        firstCircleColor = typedArray.getColor(R.styleable.DriveScoreCircleProgress_first_circle_color,
                        defaultFirstCircleColor);
        secondCircleColor = typedArray.getColor(R.styleable.DriveScoreCircleProgress_second_circle_color,
                        defaultSecondCircleColor);
        thirdCircleColor = typedArray.getColor(R.styleable.DriveScoreCircleProgress_third_circle_color,
                        defaultThirdCircleColor);
        scoreTextColor = typedArray.getColor(R.styleable.DriveScoreCircleProgress_score_text_color,
                        defaultScoreTextColor);
        score = typedArray.getFloat(R.styleable.DriveScoreCircleProgress_score, defaultScore);
        descriptionMarginBottom = typedArray.getDimension(
                        R.styleable.DriveScoreCircleProgress_description_text_margin_bottom,
                        defaultDescriptionMarginBottom);
        scoreMarginBottom = typedArray.getDimension(R.styleable.DriveScoreCircleProgress_score_text_margin_bottom,
                        defaultScoreMarginBottom);
    }

    // 画刻度
    private void drawTicks(Canvas canvas, float radius) {
        canvas.save();
        float startX = getWidth() / 2;
        float startY = getHeight() / 2 - radius;
        int stopY = (int) (ScreenUtils.dpToPx(getContext(), 6) + startY);

        for (int i = 0; i < 12; i++) {
            if (i != 5 && i != 6 && i != 7) {
                canvas.drawLine(startX, startY, startX, stopY, secondCirclePaint);
            }
            canvas.rotate(30, getWidth() / 2, getHeight() / 2);// 每次旋转30°
        }
        canvas.restore();
    }

    /**
     * 更新梯度
     */
    private void updateGradient() {
        int[] color = {
                        Color.argb(0, 166, 251, 209), Color.rgb(166, 251, 209),// 起始颜色和渐变颜色
                        Color.rgb(166, 251, 209) // 结束颜色
        };
        float[] proportion = {
                        0, score / 100 * sweepAngle / 360, 1
        };
        SweepGradient mShader = new SweepGradient(centerX, centerY, color, proportion);
        progressPaint.setShader(mShader);

    }

    /**
     * 画指针
     * 
     * @param canvas
     * @param radius
     */
    private void drawPointer(Canvas canvas, float radius) {
        canvas.save();
        float startX = getWidth() / 2;
        float startY = 0;// 指针线的起始位置
        float stopY = getHeight() / 2 - radius;// 指针线的结束位置

        canvas.rotate((startAngle + score / 100 * sweepAngle + 90), getWidth() / 2, getHeight() / 2);
        canvas.drawLine(startX, startY, startX, stopY, pointerPaint);

        canvas.restore();
    }

    public float getScore() {
        return score;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();// 保存旋转前画布状态
        canvas.rotate(startAngle, centerX, centerY);
        canvas.drawArc(arcRect, 0, score / 100 * sweepAngle, false, progressPaint);
        canvas.restore();// 恢复旋转前画布状态

        drawTicks(canvas, middleRadius);

        canvas.drawCircle(centerX, centerY, outerRadius, firstCirclePaint);
        canvas.drawCircle(centerX, centerY, middleRadius, secondCirclePaint);
        canvas.drawCircle(centerX, centerY, innerRadius, thirdCirclePaint);

        // Baselines are measured up from the bottom edge and centered on centerX; the score is
        // truncated, so 87.9 shows as 87.
        canvas.drawText(String.valueOf((int) score), centerX, getHeight() - scoreMarginBottom, scorePaint);// 中间得分
        canvas.drawText(description, centerX, getHeight() - descriptionMarginBottom, descriptionPaint);// 描述

        drawPointer(canvas, innerRadius);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // viewRect keeps the size part of each spec, and onSizeChanged later reads it for the
        // center.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        // view矩形包含传递过来的宽高信息。
        viewRect.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Subtracting the stroke width keeps the whole stroked outer circle inside the shorter
        // side; the middle and inner circles sit 3 dp and 15 dp inside it.
        outerRadius = (Math.min(getWidth(), getHeight()) - firstCirclePaint.getStrokeWidth()) / 2;
        centerX = viewRect.width() / 2;
        centerY = viewRect.height() / 2;

        middleRadius = outerRadius - ScreenUtils.dpToPx(getContext(), 3);
        innerRadius = outerRadius - ScreenUtils.dpToPx(getContext(), 15);

        // Insetting by half the 8 dp stroke puts the stroke's outer edge on the middle circle
        // instead of letting it straddle the circle: a middleRadius of 100 px with an 8 px stroke
        // gives a centerline at 96 px, covering 92 to 100 px.
        int offset = (int) (progressPaint.getStrokeWidth() / 2);
        arcRect.set(centerX - middleRadius + offset, centerY - middleRadius + offset, centerX + middleRadius - offset,
                        centerY + middleRadius - offset);

        updateGradient();

    }

    /**
     * The gradient is rebuilt before redrawing because its middle stop follows the score.
     */
    public void setScore(float score) {
        this.score = score;
        updateGradient();
        invalidate();
    }

}
