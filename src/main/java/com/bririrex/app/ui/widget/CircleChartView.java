/*
 * Draws a storage chart: an outer circle, a ring outlined by two circles, and two consecutive arcs
 * inside that ring whose sweeps in degrees come from setProgress. Each arc end gets a small dot
 * with a leader line and a label made of a resource string plus the arc's share of 360° as a
 * percentage from bfbFormat. onDraw reads the view size and hands all drawing to drawCircles.
 * initView converts dp sizes once through the local dp2px. The second arc starts where the first
 * ends, so its dot sits at the sum of both sweeps.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;

public class CircleChartView extends View {
    private String logTag = "CircleChartView";
    private Paint             paint;
    private Resources         resources;
    /**
     * Stays in raw pixels because initView does not convert it. It also narrows the arc stroke so
     * the arcs fit between the ring's outline circles.
     */
    private int               outCirStroke     = 2;             // 圆环路径宽度
    private int               outCirCleCol     = Color.parseColor("#f0d3ca"); // 外环圆环颜色
    /**
     * Inner edge of the ring; the arcs run along inCriRadius + arcWidth/2.
     */
    private int               inCriRadius      = 32;            // 圆半径,dp
    private int               arcWidth         = 22;            // 圆弧的宽度,dp
    private int               arcGap           = 10;             // 圆弧间距,dp
    private int               viewHeight;
    private int               viewWidth;
    private int               firstColor       = Color.parseColor("#66ffffff");// 第一层弧颜色
    private int               secondColor      = Color.parseColor("#4cffffff");// 第二层弧颜色
    /**
     * Both progress fields are degrees of sweep from 0 to 360, not percentages: drawCircles passes
     * them straight to drawArc and divides them by 360.0 for the labels.
     */
    private int               firstProgress    = 0;             // 占用空间进度
    private int               secondProgress   = 0;            // 剩余空间进度
    private int               dot_radius       = 4;             // 底部小圆点半径
    private int               dot_width        = 2;             // 底部小圆点宽
    /**
     * Length of each leader line after conversion, and the horizontal offset of labels placed on
     * the left.
     */
    private int               txt_length       = 80;        // 底部文字长度

    private Context           context;

    public CircleChartView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * The constructor for the CircleChartView when instantiated from a XML layout
     * @param context The Context for the view
     * @param attrs The attributes for the view
     */
    public CircleChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }
    
    public CircleChartView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context =context;
        initView();
    }

    /**
     * 将传进来的数据变成百分比格式
     */
    private String bfbFormat(double percent) {
        // Zero returns a fixed string without a percent sign. Otherwise the value is scaled by
        // 100, "00" is appended so at least two digits follow the point, and the string is cut two
        // places after it. Example: 90/360 = 0.25 gives "25.0", then "25.000", then "25.00%". This
        // truncates rather than rounds.
        if (percent == 0) {
            return "(0)";
        }
        String bfbStr = String.valueOf(percent * 100) + "00";
        int index = bfbStr.indexOf(".");
        bfbStr = bfbStr.substring(0, index + 3);
        return bfbStr + "%";
    }

    /**
     * Must run once per instance, because the dp fields are converted in place and another call
     * would scale them twice.
     */
    private void initView() {
        VLog.d(logTag, " init():");
        resources = context.getResources();
        paint = new Paint();
        
        outCirCleCol= resources.getColor(R.color.sdcard_circlechartview_outCirCleCol);
        firstColor= resources.getColor(R.color.sdcard_circlechartview_firstColor);
        secondColor= resources.getColor(R.color.sdcard_circlechartview_secondColor);
        arcWidth = dp2px(context, arcWidth);
        arcGap = dp2px(context, arcGap);
        dot_radius = dp2px(context, dot_radius);
        dot_width = dp2px(context, dot_width);
        txt_length = dp2px(context, txt_length);
        inCriRadius = dp2px(context, inCriRadius);
    }

    /**
     * 画圈
     */
    private void drawCircles(Canvas canvas) {
        // The shared Paint is never reset here, so each block sets the style, width and colour it
        // relies on. The arc stroke width must be set before the arcs, and the text size before
        // each label.
        VLog.d(logTag, "drawCicles:");
        // 设置画笔属性  
        paint.setAntiAlias(true);
        // The first circle's radius is half the height minus the stroke, so it fits vertically
        // whatever the width. The next two outline the ring from inCriRadius to inCriRadius +
        // arcWidth.
        paint.setColor(outCirCleCol);// 外环圆环颜色  
        paint.setStyle(Paint.Style.STROKE);// 空心  
        paint.setStrokeWidth(outCirStroke);// 圆环宽度
        VLog.d(logTag, "outCirStroke:" + outCirStroke);
        VLog.d(logTag, "canvasHeight / 2 - outCirStroke:" + (viewHeight / 2 - outCirStroke));
        // 画圆
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewHeight / 2 - outCirStroke, paint);// 外环  
        
        paint.setAntiAlias(true);
        paint.setColor(outCirCleCol);// 外环圆环颜色  
        paint.setStyle(Paint.Style.STROKE);// 空心  
        paint.setStrokeWidth(outCirStroke);// 圆环宽度  
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, inCriRadius+arcWidth, paint);// 弧线外侧圆
        
        paint.setAntiAlias(true);
        paint.setColor(outCirCleCol);// 外环圆环颜色  
        paint.setStyle(Paint.Style.STROKE);// 空心  
        paint.setStrokeWidth(outCirStroke);// 圆环宽度  
        VLog.d(logTag, "inCriRadius:" + inCriRadius);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, inCriRadius, paint);// 内圆

        // 计算弧线会经过的半径  
        int radius = inCriRadius;
        // 定义绘制弧线的矩形  
        RectF rec = new RectF(viewWidth / 2 - radius - arcWidth/2, viewHeight / 2 - radius-arcWidth/2, 
                                        viewWidth / 2 + radius + arcWidth/2, viewHeight / 2 + radius+arcWidth/2);
        // 设置画笔属性  
        paint.setStyle(Paint.Style.STROKE);// 空心  
        // The rectangle above has radius inCriRadius + arcWidth/2, the middle of the ring. A
        // stroke of arcWidth - outCirStroke fills the ring up to its outline circles. Example:
        // inCriRadius 64 and arcWidth 44 give radius 86 and stroke 42, covering 65 to 107.
        paint.setStrokeWidth(arcWidth-outCirStroke);// 圆弧宽度  
        paint.setColor(firstColor);
        // 画第一圈弧线  
        canvas.drawArc(rec, -90, firstProgress, false, paint);
        // 画第二圈弧线  
        paint.setColor(secondColor);
        // -90 is 12 o'clock. The first arc sweeps clockwise from there and the second starts at
        // its end. Example: first 90 and second 45 give 12 to 3 o'clock, then 3 o'clock to half
        // past four.
        canvas.drawArc(rec, firstProgress - 90, secondProgress, false, paint);

        /******************************** 绘制第一圈弧线结束 ********************************/
        /******************************** 绘制第一圈弧线右侧小圆点 ********************************/
        int x1 = 0; // 小圆点X轴坐标 
        int y1 = 0; // 小圆点Y轴坐标  
        // The dot goes at the end of the first arc, with separate sin/cos forms for each
        // quadrant.
        if (firstProgress != 0) {
            // All four branches reduce to one point with θ = firstProgress: x = viewWidth/2 -
            // arcWidth/2 + (viewHeight/2)·sin θ and y = viewHeight/2 - arcWidth/2 -
            // inCriRadius·cos θ. Example: θ = 90 gives x = viewWidth/2 - arcWidth/2 + viewHeight/2
            // and y = viewHeight/2 - arcWidth/2. A negative value or one above 360 matches no
            // branch and leaves the dot at (0, 0).
            if (firstProgress > 0 && firstProgress <= 90) {// 右上部分
                x1 = (int) (inCriRadius + viewWidth/2-inCriRadius-arcWidth/2 + viewHeight/2* Math.sin(Math.toRadians(firstProgress)));
                y1 = (int) ((viewHeight/2-inCriRadius-arcWidth/2)+(inCriRadius-inCriRadius*Math.cos(Math.toRadians(firstProgress))));
            } else if(firstProgress > 90 && firstProgress <= 180) {// 右下部分
                x1 = (int) (inCriRadius + viewWidth/2-inCriRadius-arcWidth/2 + viewHeight/2* Math.sin(Math.toRadians(180 - firstProgress)));
                y1 = (int) ((viewHeight/2-inCriRadius-arcWidth/2)+(inCriRadius+inCriRadius*Math.cos(Math.toRadians(180-firstProgress))));
            } else if(firstProgress > 180 && firstProgress <= 270) {// 左下部分
                x1 = (int) (inCriRadius + viewWidth/2-inCriRadius-arcWidth/2 - viewHeight/2* Math.sin(Math.toRadians(firstProgress-180)));
                y1 = (int) ((viewHeight/2-inCriRadius-arcWidth/2)+(inCriRadius+inCriRadius*Math.cos(Math.toRadians(firstProgress-180))));
            } else if(firstProgress > 270 && firstProgress <= 360) {// 左上部分
                x1 = (int) (inCriRadius + viewWidth/2-inCriRadius-arcWidth/2 - viewHeight/2* Math.sin(Math.toRadians(360 - firstProgress)));
                y1 = (int) ((viewHeight/2-inCriRadius-arcWidth/2)+(inCriRadius-inCriRadius*Math.cos(Math.toRadians(360-firstProgress))));
            }
            // The dot is a stroked ring of width dot_width. The leader line after it starts at the
            // dot's right edge and runs right.
            paint.setColor(resources.getColor(R.color.comm_text_color_white));
            paint.setStyle(Paint.Style.STROKE);// 空心
            paint.setStrokeWidth(dot_width);
            canvas.drawCircle(x1, y1, dot_radius, paint);// 画小圆点
            
            paint.setStyle(Paint.Style.STROKE);// 空心
            paint.setStrokeWidth(2);
            canvas.drawLine(x1+dot_radius, y1, x1+txt_length, y1, paint);
            
           //画右侧文字描述
            String txtStr = resources.getString(R.string.tfcard_storage_pic_used_size_tip)+bfbFormat(firstProgress / 360.0);
            // The percentage is firstProgress/360, so 90 shows 25.00%. The 10 dp text size is
            // converted again on every draw.
            paint.setTextSize(dp2px(context, 10));
            paint.setColor(resources.getColor(R.color.comm_text_color_white));
            paint.setStyle(Paint.Style.FILL);
            Rect rect = new Rect();  
            paint.getTextBounds(txtStr, 0, txtStr.length(), rect);
            // The baseline sits one text height above the line, so the label rests over the line
            // just past the dot.
            canvas.drawText(txtStr, x1+dot_width+dot_radius, y1-rect.height(), paint);  
        }
        /******************************** 绘制第一圈弧线右侧小圆点结束 ********************************/
        /******************************** 绘制第二圈弧线小圆点 ********************************/
        if (secondProgress != 0) {
            x1 = 0;
            y1 = 0;
            // The combined sweep places the second dot with the same formulas as the first. A
            // total above 360 matches no branch and leaves the dot at (0, 0).
            int progress = firstProgress + secondProgress; // 总进度  
            if (progress > 0 && progress <= 90) {// 右上部分
                x1 = (int) (inCriRadius + viewWidth/2-inCriRadius-arcWidth/2 + viewHeight/2* Math.sin(Math.toRadians(progress)));
                y1 = (int) ((viewHeight/2-inCriRadius-arcWidth/2)+(inCriRadius-inCriRadius*Math.cos(Math.toRadians(progress))));
            } else if(progress > 90 && progress <= 180){// 右下部分  
                x1 = (int) (inCriRadius + viewWidth/2-inCriRadius-arcWidth/2 + viewHeight/2* Math.sin(Math.toRadians(180 - progress)));
                y1 = (int) ((viewHeight/2-inCriRadius-arcWidth/2)+(inCriRadius+inCriRadius*Math.cos(Math.toRadians(180-progress))));
            }
            else if(progress > 180 && progress <= 270){// 左下部分  
                x1 = (int) (inCriRadius + viewWidth/2-inCriRadius-arcWidth/2 - viewHeight/2* Math.sin(Math.toRadians(progress-180)));
                y1 = (int) ((viewHeight/2-inCriRadius-arcWidth/2)+(inCriRadius+inCriRadius*Math.cos(Math.toRadians(progress-180))));
            }
            else if(progress > 270 && progress <= 360){// 左上部分  
                x1 = (int) (inCriRadius + viewWidth/2-inCriRadius-arcWidth/2 - viewHeight/2* Math.sin(Math.toRadians(360 - progress)));
                y1 = (int) ((viewHeight/2-inCriRadius-arcWidth/2)+(inCriRadius-inCriRadius*Math.cos(Math.toRadians(360-progress))));
            }
            paint.setColor(resources.getColor(R.color.comm_text_color_white));
            paint.setStyle(Paint.Style.STROKE);// 空心
            paint.setStrokeWidth(dot_width);
            canvas.drawCircle(x1, y1, dot_radius, paint);// 画小圆点
            
            paint.setColor(resources.getColor(R.color.comm_text_color_white));
            // A dot in the right half (total of 180 or less) gets its line and label on the right.
            // Otherwise both go left, with the label starting at the line's far end.
            if(progress > 0 && progress <= 180){// 右侧部分
                paint.setStyle(Paint.Style.STROKE);// 空心
                paint.setStrokeWidth(2);
                canvas.drawLine(x1+dot_width+dot_radius, y1, x1+txt_length, y1, paint);
                
                //画右侧文字描述
                String txtStr = resources.getString(R.string.tfcard_storage_video_used_size_tip) + bfbFormat(secondProgress / 360.0);
                paint.setTextSize(dp2px(context, 10));
                paint.setStyle(Paint.Style.FILL);
                Rect rect = new Rect();  
                paint.getTextBounds(txtStr, 0, txtStr.length(), rect);
                canvas.drawText(txtStr, x1+dot_radius, y1-rect.height(), paint);  
            }
            else{//左侧 
                paint.setStyle(Paint.Style.STROKE);// 空心
                paint.setStrokeWidth(2);
                canvas.drawLine(x1-txt_length-dot_radius-dot_width, y1, x1-dot_radius, y1, paint);
                
                //画左侧文字描述
                String txtStr = resources.getString(R.string.tfcard_storage_video_used_size_tip) + bfbFormat(secondProgress / 360.0);
                paint.setTextSize(dp2px(context, 10));
                paint.setStyle(Paint.Style.FILL);
                Rect rect = new Rect();  
                paint.getTextBounds(txtStr, 0, txtStr.length(), rect);
                canvas.drawText(txtStr, x1-txt_length-dot_radius-dot_width, y1-rect.height(), paint); 
            }
            
        }
        /******************************** 绘制第二圈弧线小圆点结束 ********************************/

    }

    /** 
     * 辅助方法:单位dp转化为px 
     * 
     * @param context 上下文环境 
     * @param dpValue dp值 
     * @return  单位px 的值 
     */
    public  int dp2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 22 dp at
        // density 2.75 is 60.5 + 0.5 = 61.
        float density = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * density + 0.5f);  
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The size is read on each draw, so every coordinate in drawCircles follows the current
        // dimensions.
        viewWidth = getWidth();
        viewHeight = getHeight();
        drawCircles(canvas);
    }
    
    //两个参数分别为第一圈进度和第二圈的进度
    public  void setProgress(int firstProgress,int secondProgress){
        // Both values are degrees. The second dot is placed correctly only while their sum stays
        // within 1–360.
        this.firstProgress = firstProgress;
        this.secondProgress = secondProgress;
        postInvalidate();
    }

    /**
     * Stores the value without requesting a redraw, so it shows only at the next draw.
     */
    public void setSecondProgress(int i) {
        this.secondProgress = i;
        
    }

    
}
