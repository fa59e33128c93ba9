/*
 * Draws a gauge made of two gray arc tracks, with a gradient progress arc over the inner one, a
 * status label and title in the middle, and round dots at the inner track's two ends. setProgress
 * stores the value, capped at maxProgress, and requests a redraw. onDraw then reads the view size,
 * paints the tracks and then the progress layer over them. The progress value picks the label and
 * colours in drawProgressState, and the sdcardBad flag switches both to the bad set. Every step
 * shares one Paint and resets it before configuring it.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;

import app.welneria.ScreenUtils;

public class ArcProgressView extends View {
    private String logTag = "ArcProgressView";
    private Paint  paint;
    private Resources resources;
    private Context context;
    private int viewWidth;
    private int viewHeight;
    
    //轨道外环颜色：
    private int outerTrackColor = Color.parseColor("#dfe3e7");
    
    //轨道内环颜色：
    private int innerTrackColor = Color.parseColor("#dfe3e7");
    
    /**
     * Static, so all instances share this array and healthStateLabels. Each construction
     * overwrites all four entries from resources, so these literals only last until the first view
     * is built. Entries 0–1 form the bad-state gradient and 2–3 the normal one.
     */
    private static final int[] arcColors = {Color.parseColor("#f5a649"),Color.parseColor("#F46859"),Color.parseColor("#2cd3b5"),Color.parseColor("#56e5a0")};//外环，内环的颜色
    private static final String [] healthStateLabels = {"优", "良好", "一般", "差"} ;//显示状态
    
    //外环画笔宽度
    private int outerStrokeWidth = 1;
    
    //内环画笔宽度
    private int innerStrokeWidth = 12;
    
    private int ringPadding = 6;
    
    //状态字体大小
    private int stateTextSize = 40;
    
    //表标题字体大小
    private int titleTextSize = 13;
    
    //标题字体相对中心的纵向偏移
    private int titleTextOffset = 30;
    
    //标题字体的颜色
    private int titleTextColor = Color.parseColor("#98969e");
    
    private int maxProgress = 100;
    private int progress = 0;
    private int centerOffset = 0;
    
    public ArcProgressView(Context context) {
        super(context);
        this.context = context;
        initResources();
    }

    /**
     * The constructor for the ArcProgressView when instantiated from a XML layout
     * @param context The Context for the view
     * @param attrs The attributes for the view
     */
    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initResources();
    }
    
    public ArcProgressView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context =context;
        initResources();
    }
    
    /**
     * Runs once per instance from each constructor. The size fields are converted in place through
     * ScreenUtils.dp2px, so a second call would convert already-converted values again.
     */
    private void initResources() { 
        resources = context.getResources();
        
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // Index order matters: drawProgressState picks 0 for progress of 80 or more, 1 for 60–79,
        // 2 below 60, and 3 whenever sdcardBad is set.
        healthStateLabels[0] = resources.getString(R.string.tfcard_storage_helthy_state_excellent);
        healthStateLabels[1] = resources.getString(R.string.tfcard_storage_helthy_state_fine);
        healthStateLabels[2] = resources.getString(R.string.tfcard_storage_helthy_state_normal);
        healthStateLabels[3] = resources.getString(R.string.tfcard_storage_helthy_state_bad);
        arcColors[0] = resources.getColor(R.color.sdcard_arcProgressview_orange_one);
        arcColors[1] = resources.getColor(R.color.sdcard_arcProgressview_orange_two);
        arcColors[2] = resources.getColor(R.color.sdcard_arcProgressview_blue_one);
        arcColors[3] = resources.getColor(R.color.sdcard_arcProgressview_blue_two);
        outerTrackColor = resources.getColor(R.color.sdcard_arcProgressview_gray_back);
        innerTrackColor = resources.getColor(R.color.sdcard_arcProgressview_gray_back);
        titleTextColor = resources.getColor(R.color.sdcard_arcProgressview_healthstate_color);
        
        outerStrokeWidth = ScreenUtils.dp2px(context, outerStrokeWidth);
        innerStrokeWidth = ScreenUtils.dp2px(context, innerStrokeWidth);
        ringPadding = ScreenUtils.dp2px(context, ringPadding);
        stateTextSize = ScreenUtils.dp2px(context, stateTextSize);
        titleTextSize = ScreenUtils.dp2px(context, titleTextSize);
        titleTextOffset = ScreenUtils.dp2px(context, titleTextOffset);
    }
    
    /**
     * 画外环和内环
     * */
    private void drawArcTracks(Canvas canvas) {        
        //画外环
        paint.reset();
        // The reset just above clears the gradient shader left on the shared Paint by the previous
        // frame's progress arc, which would otherwise tint this track.
        paint.setColor(outerTrackColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outerStrokeWidth);
        paint.setAntiAlias(true); // 消除锯齿 
        RectF oval = new RectF(outerStrokeWidth, outerStrokeWidth, viewWidth-outerStrokeWidth, viewHeight-outerStrokeWidth);
        // Angles run clockwise from 3 o'clock, so starting at 130° and sweeping 280° ends at 50°,
        // leaving an 80° gap centred at the bottom.
        canvas.drawArc(oval, 130, 280, false, paint);
        
        //画内环
        paint.reset();
        paint.setAntiAlias(true); // 消除锯齿
        paint.setColor(innerTrackColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(innerStrokeWidth);
        // The progress arc in drawProgressState uses this same rectangle, so it lies exactly on
        // this track.
        oval = new RectF(ringPadding+innerStrokeWidth, ringPadding+innerStrokeWidth,viewWidth-ringPadding-innerStrokeWidth, viewWidth-ringPadding-innerStrokeWidth);
        // Spans 120° to 420° (that is, 60°); these 300° are the full scale the progress sweep is
        // measured against.
        canvas.drawArc(oval, 120, 300, false, paint); 
    }
    
    /**
     * 画左边的
     * */
    private void drawLeftIndicator(Canvas canvas,int color) {
        // The dot centre is the point at 120° on a circle of radius centerOffset: cos 120° = -1/2
        // gives the x shift and sin 120° = cos 30° the downward shift. Example: width 300 and
        // centerOffset 111 give x = 150 - 55 = 95 and y = height/2 + 96.
        int centerX = viewWidth/2-centerOffset/2;
        int top = viewHeight/2;
        int centerY = (int)(top+centerOffset*Math.cos(Math.toRadians(30)));
        //指示器半径
        int radius = innerStrokeWidth/2;
        
        paint.reset();
        //设置指示器颜色
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX,centerY-radius, radius, paint);
    }
    
    /**
     * 画健康状态文字，颜色
     * */
    private void drawProgressState(Canvas canvas) {   
        // The thresholds set a label and colour, then the sdcardBad check overrides them. Example:
        // progress 70 gives healthStateLabels[1]; with sdcardBad set it becomes
        // healthStateLabels[3] in arcColors[1].
        String healthState = healthStateLabels[0];
        int arcColor = 0;//圈的颜色
        VLog.d(logTag, "drawProgressState: progress:" + progress);
        if(progress < 60) {
            healthState = healthStateLabels[2];
            arcColor = arcColors[3];
        }else if((60 <= progress) && (progress < 80)) {
            healthState = healthStateLabels[1];
            arcColor = arcColors[3];
        }else if(progress >= 80) {
            healthState = healthStateLabels[0];
            arcColor = arcColors[3];
        }
        if(sdcardBad) {
            healthState = healthStateLabels[3];
            arcColor = arcColors[1];
        }
        //画状态字体
        paint.reset();
        paint.setColor(arcColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(stateTextSize);
        
        // 获取文字宽高信息  
        Rect rect = new Rect();  
        // Glyph bounds give the width for horizontal centring. Together with the font metrics
        // below, the height shifts the baseline so the glyphs sit around the vertical centre
        // instead of above it.
        paint.getTextBounds(healthState, 0, healthState.length(), rect);
        
        int textHeight = rect.bottom - rect.top;  
        int textWidth = rect.right - rect.left;  
        Paint.FontMetrics fontMetrics = paint.getFontMetrics(); //获取字体的测量值
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;  
        float offY = fontMetrics.bottom - (fontTotalHeight - textHeight) / 2.0f;  
        float newY = textHeight/2 - offY;
        // The indicator calls that follow colour the left dot with the active gradient's first
        // colour. The right dot keeps the track colour until progress reaches 95, then takes the
        // gradient's end colour.
        canvas.drawText(healthState, viewWidth / 2 - textWidth / 2, viewHeight / 2+(newY), paint);  

        //画左边的
        drawLeftIndicator(canvas,sdcardBad? arcColors[0] : arcColors[2]);
        
        //画右边的
        drawRightIndicator(canvas,(progress < 95) ? innerTrackColor : ((sdcardBad)? arcColors[1] : arcColors[3]));
        
        String healthStateStr = resources.getString(R.string.tfcard_storage_helthy_state);
        
        //画健康状态标题文字
        paint.reset();
        paint.setColor(titleTextColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(titleTextSize);
        paint.setAntiAlias(true);
        
        Rect rectTitle = new Rect();  
        paint.getTextBounds(healthStateStr, 0, healthStateStr.length(), rectTitle);
        
        int titleTextHeight = rectTitle.bottom - rectTitle.top;  
        int titleTextWidth = rectTitle.right - rectTitle.left;
        Paint.FontMetrics fontMetricsTitle = paint.getFontMetrics(); //获取字体的测量值
        float fontTotalHeightTitle = fontMetricsTitle.bottom - fontMetricsTitle.top;  
        float offYTitle = fontMetricsTitle.bottom - (fontTotalHeightTitle - titleTextHeight) / 2.0f;  
        float newYTitle = titleTextHeight/2 - offYTitle;

        canvas.drawText(healthStateStr, viewWidth / 2 - titleTextWidth / 2, viewHeight / 2 + titleTextOffset + (newYTitle), paint);  

        paint.reset();
        //画健康状态数值变化的弧度
        float section = ((float)progress)/maxProgress;
        //获取渐变颜色
        int[] shaderColors = new int[2];
        // section is progress as a fraction of maxProgress, for example 50/100 = 0.5. The gradient
        // pair is arcColors[0..1] when sdcardBad is set, otherwise [2..3].
        if(sdcardBad) {
            System.arraycopy(arcColors, 0, shaderColors, 0, 2);
        }else {
            System.arraycopy(arcColors, 2, shaderColors, 0, 2);
        }
        //设置小弧渐变色
        LinearGradient lg = new LinearGradient(3, 3, (viewWidth-3)*section, viewHeight-3, 
                shaderColors, null, Shader.TileMode.MIRROR);  
        // The gradient ends at x = (viewWidth-3)*section, so it stretches with progress, and
        // MIRROR reflects it beyond that point. Example: width 300 and section 0.5 end it at
        // 148.5.
        paint.setShader(lg);  
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(innerStrokeWidth);
        VLog.d(logTag, "section:" + section);
        RectF oval = new RectF(ringPadding+innerStrokeWidth, ringPadding+innerStrokeWidth, viewWidth-ringPadding-innerStrokeWidth, viewWidth-ringPadding-innerStrokeWidth);
        // The sweep is section*300 truncated to whole degrees, starting at the track's 120° start:
        // progress 50 draws 150°, and progress 100 covers the whole track.
        canvas.drawArc(oval, 120, (int)(section * 300), false, paint);
    }

  /**
   * 画右边的
   * */
    private void drawRightIndicator(Canvas canvas,int color) {
        // Same construction as the left dot, at 60°, which is the inner track's end.
        int centerX = viewWidth/2+centerOffset/2;
        int top = viewHeight/2;
        int centerY = (int)(top+centerOffset*Math.cos(Math.toRadians(30)));
        //指示器半径
        int radius = innerStrokeWidth/2;
        
        paint.reset();
        //设置指示器颜色
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX,centerY-radius, radius, paint);
    }
  
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Must be set before the draw helpers run, because both indicators use it as their radius.
        // Example: width 300, outer stroke 3, padding 18 and inner stroke 36 give 150 - 3 - 18 -
        // 18 = 111.
        centerOffset = viewWidth/2-outerStrokeWidth-ringPadding-innerStrokeWidth/2;
        drawArcTracks(canvas);
        drawProgressState(canvas);
    }
    
    public void setProgress(int progress) {
        VLog.d(logTag, "progress:" + progress);
        
        // Only the upper end is clamped, so 120 becomes 100. postInvalidate lets callers on any
        // thread request the redraw.
        this.progress = (progress > maxProgress)?maxProgress : progress;
        postInvalidate();
    }

    /**
     * The flag is only stored; it takes effect on the next redraw, for example one requested by
     * setProgress.
     */
    private boolean sdcardBad=false;
    public void setSdcardBad(boolean bad) {
        this.sdcardBad = bad;
        
    }
     
}
