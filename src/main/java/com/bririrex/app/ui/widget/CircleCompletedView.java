/*
 * Draws a circle with a number and a unit string at its centre, plus a progress ring that fills
 * from the bottom up both sides at once. setMaxProgress starts a one-second animation from 0 to
 * its value. Each frame reaches onAnimationUpdate, which stores the current value and requests a
 * redraw. Sizes and colours come from XML attributes, so readAttributes must run before initPaints
 * builds the paints from them. setText sets the number shown above the unit.
 */
package com.bririrex.app.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.cam.pelnoren_app.R;

public class CircleCompletedView extends View implements ValueAnimator.AnimatorUpdateListener {
    //画圈的圆心x坐标
    private int centerX;
    //画圈的圆心y坐标
    private int centerY;
    //圆环的半径
    private float radius;
    //圆弧的半径
    private float rectRadius;
    //圆环的宽度
    private float strokeWidth;
    //圆的颜色
    private int circleColor;
    //圆环进度的颜色
    private int ringColor;
    private float textSize;
    private float tipSize;
    /**
     * The animation's target, not the scale, which is maxValue: a target of 100 fills the ring and
     * 50 fills half of it.
     */
    private int maxProgress;
    //圆环的进度
    private int progress;
    /**
     * Line height of the unit text, used to put its baseline one line below the number's.
     */
    private int tipHeight;
    //最大值，这是整个圆环的值
    private int maxValue = 100;
    //圆环、进度、数值文字、单位文字的画笔
    private Paint arcPaint, progressPaint, textPaint, tipPaint;
    private  float textWidth;
    private  float tipWidth;
    /**
     * Allocated once and refilled on each frame that draws progress.
     */
    private RectF arcBounds;
    private int hourValue;
    private Context context;

 
    
    public CircleCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    public CircleCompletedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
    }
    
    //进度改变的动画
    private void startAnimation() {
        // A target of zero or less skips the animation and leaves progress unchanged. Each call
        // builds a new animator that starts again at 0.
        if(maxProgress > 0) {
            // 起始值，结束值  
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, maxProgress);
            //设置更新监听
            valueAnimator.addUpdateListener(this);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.setDuration(1000);
            valueAnimator.start();
        }
    }
    
    private void readAttributes(Context context, AttributeSet attrs) {
        //获取自定义属性的数组
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleCompletedView, 0, 0);
        // Defaults apply when an attribute is absent, and getDimension treats them as pixels.
        // rectRadius copies radius so the progress arc lies on the base circle.
        radius = typedArray.getDimension(R.styleable.CircleCompletedView_tasksCompletedRadius, 80);
        strokeWidth = typedArray.getDimension(R.styleable.CircleCompletedView_tasksCompletedstrokeWidth, 10);
        circleColor = typedArray.getColor(R.styleable.CircleCompletedView_tasksCompletedCircleColor, 0xFFFFFFFF);
        ringColor = typedArray.getColor(R.styleable.CircleCompletedView_tasksCompletedringColor, 0xFFFFFFFF);
        textSize = typedArray.getDimension(R.styleable.CircleCompletedView_tasksCompletedtextSize, 12);
        tipSize = typedArray.getDimension(R.styleable.CircleCompletedView_tasksCompletedtipSize, 12);
        rectRadius = radius;

        this.context = context;
        typedArray.recycle();
    }
    private void initPaints() {
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(circleColor);
        arcPaint.setStyle(Paint.Style.STROKE);//设置空心
        arcPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);//消除锯齿
        progressPaint.setColor(ringColor);//设置绘制的颜色
        progressPaint.setStyle(Paint.Style.STROKE);//设置空心
        progressPaint.setStrokeWidth(strokeWidth);//设置线宽

        textPaint = new Paint();
        textPaint.setAntiAlias(true);//消除锯齿
        textPaint.setStyle(Paint.Style.FILL);//设置画笔的样式，为FILL，FILL_OR_STROKE，或STROKE
        textPaint.setARGB(0xFF, 0xDB, 0xDB, 0xDB);
        textPaint.setTextSize(textSize);//设置字体大小

        tipPaint = new Paint();
        tipPaint.setAntiAlias(true);//消除锯齿
        tipPaint.setStyle(Paint.Style.FILL);//设置画笔的样式，为FILL，FILL_OR_STROKE，或STROKE
        tipPaint.setARGB(0xFF, 0xDB, 0xDB, 0xDB);
        tipPaint.setTextSize(tipSize);//设置字体大小

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        
        Paint.FontMetrics tipfontMetrics = tipPaint.getFontMetrics();
        // Descent minus ascent, rounded up, is the full line height for the unit text size.
        tipHeight = (int) Math.ceil(tipfontMetrics.descent - tipfontMetrics.ascent);
        
        arcBounds = new RectF();
    }

   //设置进度，调用postInvalidate()能在非UI线程刷新
    private void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    //画圆环的进度
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        //获取当前进度
        int progress = (int) animation.getAnimatedValue();
        setProgress(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        //画最外层的大圆环
        canvas.drawCircle(centerX, centerY, radius, arcPaint);

        //画圆弧 ，画圆环的进度
        if(progress > 0) {
            // A square of side 2·rectRadius centred on the view, which drawArc needs to trace a
            // circle.
            arcBounds.left = centerX - rectRadius;
            arcBounds.top = centerY - rectRadius;
            arcBounds.right = rectRadius * 2 + arcBounds.left;
            arcBounds.bottom = rectRadius * 2 + arcBounds.top;

            //绘制圆弧
            canvas.drawArc(arcBounds, 90, ((float)progress/maxValue)*180, false, progressPaint);
            // Two sweeps start from 90° (6 o'clock), one clockwise and one counter-clockwise, each
            // of progress/maxValue·180°. Example: progress 50 sweeps 90° each way, reaching 3 and
            // 9 o'clock; 100 closes the circle at the top.
            canvas.drawArc(arcBounds, 90, -((float)progress/maxValue)*180, false, progressPaint);//180相当于PI
        }

        String text = hourValue+"";
        String tipStr = context.getString(R.string.hour_text);
        textWidth = textPaint.measureText(text, 0, text.length());
        tipWidth = tipPaint.measureText(tipStr, 0, tipStr.length());
        // The number's baseline is the centre, so the digits sit just above it, and the unit's
        // baseline is tipHeight lower.
        canvas.drawText(text, centerX - (textWidth/2),
                centerY, textPaint); //画出数值

        canvas.drawText(tipStr, centerX - (tipWidth/2),
                centerY+tipHeight, tipPaint); //画出单位文字
    }
    
    public void setMaxProgress(int maxProgress){
        this.maxProgress = maxProgress;
        //开始动画
        startAnimation();
    }
    
    /**
     * The value appears on the next draw, which postInvalidate requests.
     */
    public void setText(int value){
        this.hourValue = value;
        postInvalidate();
    }
    
}
