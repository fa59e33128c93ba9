/*
 * A speed dial drawn entirely on the canvas: tick marks every 3 degrees over a 270-degree arc plus
 * a triangular needle, both placed from currentAngle. setSpeed maps a speed to a target angle and
 * sets a per-frame step of one fortieth of the distance. A pool thread then sends message 6688
 * every 40 ms, and the handler adds the step, snaps to the target and invalidates. The animating
 * flag, guarded by the view's monitor, lets only one such thread start at a time.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import app.ui3.WeakOwnerHandler;

public class VSimpleDialView extends View{

    //刻度的角度范围
    private static final int[] ANGLE_RANGE = {135, 405};
    private Paint speedPaint, normalPaint;
    
    private int viewWidth, viewHeight;
    private Point center;
    private int radius;
    //动画步长、当前角度、目标角度
    private float step, currentAngle, targetAngle;
    private boolean animating = false;
    
    public WeakOwnerHandler<VSimpleDialView> animHandler = new WeakOwnerHandler<VSimpleDialView>(this) {
        
        @Override
        public void handleMessage(Message msg) {
            // For example, moving from 405 to 345 uses step -1.5 and arrives after 40 messages; a
            // step that passes the target is clamped.
            if(msg.what == 6688){
                currentAngle += step;
                // A zero step would never reach the target, so the angle jumps there directly.
                if(step == 0){
                    currentAngle = targetAngle;
                }
                // Float steps can pass the target. Snapping to it exactly is what lets the
                // thread's inequality loop end.
                if(step > 0 ? (currentAngle > targetAngle) : (currentAngle < targetAngle)){
                    currentAngle = targetAngle;
                }
                invalidate();
            }
        }
    };
    
    public VSimpleDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts at the zero-speed end of the arc.
        targetAngle = currentAngle = ANGLE_RANGE[1];
        
        int colorSpeed = context.getResources().getColor(R.color.widget_trackmap_dial_speed);
        int colorNormal = context.getResources().getColor(R.color.widget_trackmap_dial_normal);
        speedPaint = new Paint();
        speedPaint.setColor(colorSpeed);
        speedPaint.setStrokeWidth(2);
        speedPaint.setAntiAlias(true);
        speedPaint.setStyle(Paint.Style.FILL);
        
        normalPaint = new Paint();
        normalPaint.setColor(colorNormal);
        normalPaint.setStrokeWidth(2);
        normalPaint.setAntiAlias(true);
        normalPaint.setStyle(Paint.Style.FILL);
    }
    
    /**
     * Synchronized so that the flag is read and set under the same lock the thread holds when it
     * clears the flag before returning.
     */
    private synchronized void startAnimation()
    {
        if(animating)
            return;
        
        animating = true;
        VThreadPool.start(new VRunnable("view_speed"){
            
            int limit = 10000;//10s
            int elapsed = 0;
            
            @Override
            protected void onEnd()
            {
                super.onEnd();
                animating = false;
            }
            
            @Override
            public void vrun() {
                // While the angle differs from the target, the thread sends a frame every 40 ms.
                // After that it waits in 200 ms sleeps; 50 idle sleeps, or 10,000 ms, end the
                // inner loop. The thread returns only if, under the lock, the angle still equals
                // the target; otherwise the idle count restarts.
                while(true){
                while(elapsed < limit){
                    while(currentAngle != targetAngle){
                        animHandler.sendEmptyMessage(6688);
                        TimeUtils.sleep(40);
                        // Any movement resets the idle count, so the 10 s wait starts from the
                        // last frame.
                        elapsed = 0;
                    }
                    elapsed += 200;
                    TimeUtils.sleep(200);
                }
                synchronized(VSimpleDialView.this){
                    if(currentAngle == targetAngle){
                        animating = false;
                        return;
                    }
                }
                elapsed = 0;
                }
            }
        });
    }
    
    private void drawDial(Canvas canvas) {
        // The i % 3 filter leaves ticks at 135, 138, …, 405, which makes 91 ticks.
        for(int i = ANGLE_RANGE[0]; i <= ANGLE_RANGE[1]; i ++){
            float degWellDesc = 0.9f;
            if(i % 3 != 0)
                continue;
            // Each tick runs from the full radius in to 0.9 of it. x is subtracted from the centre
            // and y is added, so 405 lands at lower left, 270 at the top and 135 at lower right.
            float x = (float)Math.cos(Math.toRadians(i)) * radius, y = (float)Math.sin(Math.toRadians(i)) * radius;
            float xWell = x * degWellDesc, yWell = y* degWellDesc;
            // Ticks from the needle back to the zero end, where i is at least currentAngle, use
            // the speed colour; the rest use the normal colour.
            if(i >= currentAngle){
                canvas.drawLine(center.x - x, center.y + y, center.x - xWell, center.y + yWell, speedPaint);
            }else {
                canvas.drawLine(center.x - x, center.y + y, center.x - xWell, center.y + yWell, normalPaint);
            }
        }
        
        // Because sin(90-a)=cos(a), the tip uses the same formula as the ticks, at 0.89 of the
        // radius. The two base corners sit 5 degrees either side at 0.81 of the radius.
        float deg = 90f - currentAngle;
        float x = (float)Math.sin(Math.toRadians(deg)) * radius * 0.89f, y = (float)Math.cos(Math.toRadians(deg)) * radius * 0.89f;
        float partxl = 0.81f, partxr = 0.81f;
        float xl = (float)Math.sin(Math.toRadians(deg - 5)) * radius * partxl, yl = (float)Math.cos(Math.toRadians(deg - 5)) * radius * partxl;
        float xr = (float)Math.sin(Math.toRadians(deg + 5)) * radius * partxr, yr = (float)Math.cos(Math.toRadians(deg + 5)) * radius * partxr;
        
        Path path = new Path();
        path.moveTo(center.x - x, center.y + y);
        path.lineTo(center.x - xl, center.y + yl);
        path.lineTo(center.x - xr, center.y + yr);
        path.close();
        canvas.drawPath(path, speedPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawDial(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(viewWidth != getWidth() || viewHeight != getHeight()){
            viewWidth = getWidth();
            viewHeight = getHeight();
            center = new Point(viewWidth/2, viewHeight / 2);
            // Half the shorter side, so the arc fits inside the view.
            radius = Math.min(viewWidth, viewHeight) / 2;
        }
    }

    /**
     * 必须调用此方法来完成动画
     */
    public void setSpeed(float speed)
    {
        // One speed unit is one degree, capped at the 270-degree sweep; the angle is truncated to
        // a whole degree. For example, speed 60 gives 345, and speed 300 gives 135.
        float newspeed = ANGLE_RANGE[1] - ANGLE_RANGE[0];
        newspeed = Math.min(speed, newspeed);
        newspeed = (int)(ANGLE_RANGE[1] - newspeed);
        // An unchanged target leaves step and any running animation untouched.
        if(targetAngle == newspeed)
            return;
        targetAngle = newspeed;
        step = (targetAngle - currentAngle) / 40f;
        startAnimation();
    }
}
