/*
 * Draws a path through a list of source points inside a padded box, with a dot and halo at a
 * current position and bitmap icons at the points held in six marker lists. setTrackData needs a
 * laid-out view. It resets the bounds, scans every source point into minPoint and maxPoint,
 * derives pointScale, and builds trackPath through mapPoint. updateCurrentPoint and the marker
 * draws reuse those bounds, and markers are mapped again on each onDraw. mapPoint fits the data to
 * the area, centres it along the axis with slack, then swaps the axes and stretches them by the
 * area's aspect ratio. maxWScale enlarges strokes, radii, padding and icons.
 */
package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cam.pelnoren_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: SportTrackView
 * @Description: 运动轨迹View
 */
public class SportTrackView extends View {
    /**
     * 轨迹的画笔宽度
     */
    private int                    strokeWidth  = 16;
    /**
     * 当前位置点的半径
     */
    private int                    dotRadius    = 9;
    /**
     * 当前位置点
     */
    private PointF                 currentPoint;
    /**
     * 点的画笔
     */
    private Paint                  dotPaint;
    /**
     * 路径
     */
    private Path                   trackPath    = new Path();
    /**
     * 轨迹路径的画笔
     */
    private Paint                  trackPaint;
    /**
     * 轨迹路径的阴影画笔
     */
    private Paint                  shadowPaint;
    /**
     * 画布过滤器
     */
    private PaintFlagsDrawFilter   drawFilter   = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    /**
     * 当前位置点的光圈的画笔宽度
     */
    private int                    haloStrokeWidth = 4;
    /**
     * 当前位置点的光圈的半径
     */
    private int                    haloRadius = 18;
    /**
     * 当前位置点的光圈画笔
     */
    private Paint                  haloPaint;
    /**
     * 所有的原始点的最大坐标点
     */
    private PointF                 maxPoint;
    /**
     * 所有的原始点的最小坐标点
     */
    private PointF                 minPoint;
    /**
     * 点缩放比例
     */
    private float                  pointScale;
    /**
     * 原始点缩放后的宽度
     */
    private float                  scaledWidth;
    /**
     * 原始点缩放后的高度
     */
    private float                  scaledHeight;
    /**
     * 画布的可用宽度
     */
    private float                  areaWidth;
    /**
     * 画布的可用高度
     */
    private float                  areaHeight;
    /**
     * 距离画布的边距
     */
    public int                     padding      = 36;

    /**
     * When true, onDraw skips the shadow stroke, and setTotalTrack thins the track and resizes the
     * halo as it turns this on.
     */
    private boolean                totalTrack;
    /**
     * Size multiplier: icons use it on every draw, while strokes, radii and padding pick it up
     * only in onSizeChanged.
     */
    private float                  maxWScale    = 1f;
    private float                  appliedWScale = 1f;
    
    // 转弯信息
    /**
     * 左转弯点
     */
    private List<PointF> turnLeftPoints; 
    /**
     * 右转弯点
     */
    private List<PointF> turnRightPoints;
    
    /**
     * 左变道
     */
    private List<PointF> shiftLeftPoints;
    /**
     * 右变道
     */
    private List<PointF> shiftRightPoints;
    
    /**
     * 加速位置点
     */
    private List<PointF> speedUpPoints;
    /**
     * 减速位置点
     */
    private List<PointF> speedDownPoints;

    /**
     * When false, onDraw draws nothing, but the track data and markers are kept.
     */
    private boolean needShowTrack = true;
    
    /**
     * Paints and marker lists are created here, before any setter can run.
     */
    public SportTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }
    
    /**
     * 初始化画笔
     */
    private void initPaints() {
        // Round joins keep the polyline's corners smooth at this width, and butt caps end it flush
        // at its first and last points.
        trackPaint = new Paint();
        trackPaint.setColor(Color.parseColor("#00f6ff"));
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setDither(true);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        trackPaint.setStrokeCap(Paint.Cap.BUTT);
        
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.parseColor("#bb000000"));
        // The shadow is 0.8 of the track width and is drawn over the track, so a rim of track
        // colour shows on each side: with width 16 the shadow is 12.8 and each rim 1.6.
        shadowPaint.setStrokeWidth(strokeWidth * 0.8f);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setDither(true);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setStrokeCap(Paint.Cap.BUTT);

        dotPaint = new Paint();
        dotPaint.setColor(Color.parseColor("#ffffff"));
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        haloPaint = new Paint();
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setColor(Color.parseColor("#66ffffff"));
        haloPaint.setStrokeWidth(haloStrokeWidth);
        
        // The lists are created once and only refilled by the setters, so the draw methods never
        // meet a null list.
        turnLeftPoints = new ArrayList<>();
        turnRightPoints = new ArrayList<>();
        shiftLeftPoints = new ArrayList<>();
        shiftRightPoints = new ArrayList<>();
        speedUpPoints = new ArrayList<>();
        speedDownPoints = new ArrayList<>();
    }

    /**
     *
     * @param points 原始的点坐标
     * @param tp 已转换的起始点,同时用于存放每个点的转换结果
     * @param originPath 需要构建的路径
     */
    private void buildPath(List<PointF> points, PointF tp, Path originPath) {
        // tp already holds the mapped first point and is overwritten with each mapped point, so
        // after the loop it holds the last one.
        float oldX = tp.x;
        float oldY = tp.y;
        originPath.moveTo(oldX, oldY);
        for (int i = 1, size = points.size(); i < size; i++) {
            mapPoint(points.get(i), tp);
            // Consecutive points that map to the same coordinates add no segment, so a run of
            // duplicates becomes one vertex.
            if (oldX != tp.x || oldY != tp.y) {
                oldY = tp.y;
                originPath.lineTo(tp.x, oldY);
                oldX = tp.x;
            }
        }
    }

    /**
     * 构建运动轨迹路径
     * @param tps 原始的点坐标
     * @param init 当前位置点为空时是否创建
     */
    private void buildTrack(List<PointF> tps, boolean init) {
        // Fewer than two points leave the old path and a pointScale of zero, so onDraw draws
        // nothing.
        if (tps.size() < 2) {
            return;
        }

        // 整理出最大和最小的点坐标和比例
        for (PointF point : tps) {
            // The scan must finish before any mapping, because mapPoint uses the final bounds and
            // scale; mapping during the scan would place early points with a partial scale.
            updateBounds(point);
        }

        PointF tp = new PointF();
        mapPoint(tps.get(0), tp);

        // 构建轨迹
        trackPath = new Path();
        buildPath(tps, tp, trackPath);

        // 当前位置点放在起始点
        if (currentPoint == null && init) {
            currentPoint = new PointF();
        }
        // With init false and no existing dot, mapPoint returns on the null target and no dot is
        // drawn.
        mapPoint(tps.get(0), currentPoint);
    }

    /**
     * 绘制当前位置点
     * @param canvas
     */
    private void drawCurrentPoint(Canvas canvas) {
        if (currentPoint == null) {
            return;
        }
        canvas.drawCircle(currentPoint.x, currentPoint.y, dotRadius, dotPaint);

        if (haloPaint != null) {
            canvas.drawCircle(currentPoint.x, currentPoint.y, haloRadius,
                    haloPaint);
        }
    }
    
    /**
     * 更新运动轨迹的最大最小坐标点
     * @param newPoint
     */
    private void updateBounds(PointF newPoint) {
        if (newPoint == null) {
            return;
        }
        // The first point seeds both corners without computing a scale, so a single point leaves
        // pointScale at zero.
        if (maxPoint == null) {
            maxPoint = new PointF();
            minPoint = new PointF();
            maxPoint.x = newPoint.x;
            maxPoint.y = newPoint.y;

            minPoint.x = newPoint.x;
            minPoint.y = newPoint.y;
        } else {
            maxPoint.x = Math.max(maxPoint.x, newPoint.x);
            maxPoint.y = Math.max(maxPoint.y, newPoint.y);
            minPoint.x = Math.min(minPoint.x, newPoint.x);
            minPoint.y = Math.min(minPoint.y, newPoint.y);

            // scaledWidth and scaledHeight are the data extents in view pixels; mapPoint compares
            // their shape with the area's to choose which axis to centre.
            float scale = getPointScale(); // 更新缩放比例
            scaledWidth = (maxPoint.x - minPoint.x) / scale;
            scaledHeight = (maxPoint.y - minPoint.y) / scale;
        }
    }
    
    /**
     * 绘制左变道的标识
     * @param canvas
     */
    private void drawShiftLeft(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (shiftLeftPoints.isEmpty()) {
            return;
        }
        for (PointF turn : shiftLeftPoints) {
            PointF pt = new PointF();
            mapPoint(turn, pt);
            
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_shift_left);
            Drawable icon_shiftLeft = new BitmapDrawable(b);
            // The icon's bottom-right corner sits on the mapped point, so it extends up and to the
            // left, sized by the bitmap times maxWScale; the bitmap is decoded again for each
            // marker on each draw.
            icon_shiftLeft.setBounds((int)(pt.x - b.getWidth() * maxWScale), (int)(pt.y - b.getHeight() * maxWScale), (int)pt.x, (int)pt.y);
            icon_shiftLeft.draw(canvas);
        }
    }

    /**
     * 绘制右变道的标识
     * @param canvas
     */
    private void drawShiftRight(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (shiftRightPoints.isEmpty()) {
            return;
        }
        for (PointF turn : shiftRightPoints) {
            PointF pt = new PointF();
            mapPoint(turn, pt);
            
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_shift_right);
            Drawable icon_shiftRight = new BitmapDrawable(b);
            // Bottom-left corner on the point, so the icon extends up and to the right.
            icon_shiftRight.setBounds((int)pt.x, (int)(pt.y - b.getHeight() * maxWScale), (int)(pt.x + b.getWidth() * maxWScale), (int)pt.y);
            icon_shiftRight.draw(canvas);
        }
    }

    /**
     * Each icon is centred horizontally above its mapped point: a 40-pixel-wide bitmap with
     * maxWScale 1.5 spans 30 pixels either side.
     */
    private void drawSpeedDown(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (speedDownPoints.isEmpty()) {
            return;
        }
        for (PointF turn : speedDownPoints) {
            PointF pt = new PointF();
            mapPoint(turn, pt);
            
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_speed_down);
            Drawable icon_run = new BitmapDrawable(b);
            icon_run.setBounds((int)(pt.x - b.getWidth() * maxWScale / 2), (int)(pt.y - b.getHeight() * maxWScale), (int)(pt.x + b.getWidth() * maxWScale / 2), (int)(pt.y));
            icon_run.draw(canvas);
        }
    }
    
    /**
     * Same placement as drawSpeedDown, with a different bitmap.
     */
    private void drawSpeedUp(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (speedUpPoints.isEmpty()) {
            return;
        }
        for (PointF turn : speedUpPoints) {
            PointF pt = new PointF();
            mapPoint(turn, pt);
            
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_speed_up);
            Drawable icon_run = new BitmapDrawable(b);
            icon_run.setBounds((int)(pt.x - b.getWidth() * maxWScale / 2), (int)(pt.y - b.getHeight() * maxWScale), (int)(pt.x + b.getWidth() * maxWScale / 2), (int)(pt.y));
            icon_run.draw(canvas);
        }
    }
    
    /**
     * 绘制向左转弯的标识
     * @param canvas
     */
    private void drawTurnLeft(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (turnLeftPoints.isEmpty()) {
            return;
        }
        for (PointF turn : turnLeftPoints) {
            PointF pt = new PointF();
            mapPoint(turn, pt);
            
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_turn_left);
            Drawable icon_turnLeft = new BitmapDrawable(b);
            // Anchored like drawShiftLeft, bottom-right corner on the point.
            icon_turnLeft.setBounds((int)(pt.x - b.getWidth() * maxWScale), (int)(pt.y - b.getHeight() * maxWScale), (int)pt.x, (int)pt.y);
            icon_turnLeft.draw(canvas);
        }
    }

    /**
     * 绘制向右转弯的标识
     * @param canvas
     */
    private void drawTurnRight(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (turnRightPoints.isEmpty()) {
            return;
        }
        for (PointF turn : turnRightPoints) {
            PointF pt = new PointF();
            mapPoint(turn, pt);
            
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_turn_right);
            Drawable icon_turnRight = new BitmapDrawable(b);
            // Anchored like drawShiftRight, bottom-left corner on the point.
            icon_turnRight.setBounds((int)pt.x, (int)(pt.y - b.getHeight() * maxWScale), (int)(pt.x + b.getWidth() * maxWScale), (int)pt.y);
            icon_turnRight.draw(canvas);
        }
    }
    
    /**
     * The larger per-axis ratio wins so the data fits both ways: an extent of 300 by 150 in a 600
     * by 300 area gives max(0.5, 0.5) = 0.5 source units per pixel. It needs minPoint and maxPoint
     * set and a non-zero area.
     */
    private float getPointScale() {
        pointScale = Math.max(
                (maxPoint.x - minPoint.x) / areaWidth,
                (maxPoint.y - minPoint.y) / areaHeight);
        return pointScale;
    }

    /**
     * 把原始点转换成当前控件中显示的坐标系
     * @param source 原始点坐标
     * @param target 目标点的坐标
     */
    public void mapPoint(PointF source, PointF target) {
        // Without bounds or with a zero scale the target is left unchanged, so calls made before
        // setTrackData, or after a single-point track, move nothing.
        if (source == null || target == null || minPoint == null) {
            return;
        }
        if (pointScale <= 0) {
            return;
        }
        // x grows from the left of the data; y is flipped so that larger source y gives smaller y.
        float x = (source.x - minPoint.x) / pointScale;
        float y = areaHeight - ((source.y - minPoint.y) / pointScale);

        // Only the axis with slack is centred, and equal shapes shift neither. For y, subtracting
        // half the slack moves the range [areaHeight - scaledHeight, areaHeight] to the middle of
        // the area.
        if (scaledWidth / scaledHeight > areaWidth / areaHeight) {
            y -= (areaHeight - scaledHeight) / 2;
        } else if (scaledWidth / scaledHeight < areaWidth / areaHeight) {
            x += (areaWidth - scaledWidth) / 2;
        }
        
        // 旋转90度并按画布宽高比拉伸
        float ratio = areaWidth / areaHeight;
        // x in [0, areaWidth] becomes target y in [areaHeight, 0], and y in [0, areaHeight]
        // becomes target x in [areaWidth, 0]. Example: 600 by 300 area, ratio 2, padding 36, the
        // data above: source (300,150) gives x 600, y 0 and lands at (636, 36), and source (0,0)
        // lands at (36, 336).
        target.x = (areaHeight - y) * ratio + padding;
        target.y = (areaWidth - x) / ratio + padding;
    }

    /**
     * Uses the bounds from the last setTrackData, and before bounds exist the point is not moved.
     * postInvalidate lets a caller off the UI thread request the redraw.
     */
    public void updateCurrentPoint(PointF newPoint) {
        if (currentPoint == null) {
            currentPoint = new PointF();
        }
        mapPoint(newPoint, currentPoint);
        postInvalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!needShowTrack) {
            return;
        }
        // A zero scale means no usable track since the last setTrackData, so neither the dot nor
        // the markers are drawn.
        if (pointScale <= 0) {
            return;
        }
        canvas.setDrawFilter(drawFilter);
        
        // 画轨迹
        canvas.drawPath(trackPath, trackPaint);
        // The shadow goes over the track, not under it, so it darkens the middle of the line.
        if (!totalTrack) {
            canvas.drawPath(trackPath, shadowPaint);
        }
        
        // 画当前点
        drawCurrentPoint(canvas);
        // Markers are drawn after the dot and cover it where they overlap; they are mapped at draw
        // time, so they always follow the current bounds.
        drawTurnLeft(canvas);
        drawTurnRight(canvas);
        drawShiftLeft(canvas);
        drawShiftRight(canvas);
        
        drawSpeedUp(canvas);
        drawSpeedDown(canvas);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onSizeChanged runs before onLayout within a layout pass, so padding here is already
        // scaled; setTrackData does nothing while these are zero.
        areaWidth = getWidth() - (2 * padding);
        areaHeight = getHeight() - (2 * padding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // These rescale the current values by the change in maxWScale since it was last applied,
        // and setMaxWScale only takes effect on the next size change. Example: padding 36 with
        // maxWScale 1.5 becomes 54, and stays 54 on a second change.
        float wScale = maxWScale / appliedWScale;
        appliedWScale = maxWScale;
        // Casting truncates, so dotRadius 9 with a factor of 1.5 becomes 13, not 13.5.
        haloRadius = (int) (haloRadius*wScale);
        dotRadius = (int) (dotRadius*wScale);
        padding = (int) (padding*wScale);
        strokeWidth = (int) (strokeWidth*wScale);
        trackPaint.setStrokeWidth(strokeWidth);
        
        haloStrokeWidth = (int) (haloStrokeWidth*wScale);
        haloPaint.setStrokeWidth(haloStrokeWidth);
        
        // Derived from the new stroke width to keep the 0.8 ratio.
        shadowPaint.setStrokeWidth(strokeWidth*0.8f);
    }
    
    /**
     * Only stores the factor; sizes change at the next onSizeChanged, icons at the next draw.
     */
    public void setMaxWScale(float maxWScale) {
        this.maxWScale = maxWScale;
    }
    /**
     * 配置是否显示轨迹图
     * @param needShowTrack 是否显示轨迹
     */
    public void setNeedShowTrack(boolean needShowTrack) {
        this.needShowTrack = needShowTrack;
        postInvalidate();
    }
    
    /**
     * 设置当前的左变道
     * @param points
     */
    public void setShiftLeftPoints(List<PointF> points) {
        // Copies the points, so later changes to the caller's list are not seen, and a null list
        // throws from addAll. Nothing is invalidated, so the icons appear at the next redraw.
        shiftLeftPoints.clear();
        shiftLeftPoints.addAll(points);
    }
    
    /**
     * 设置当前的右变道
     * @param points
     */
    public void setShiftRightPoints(List<PointF> points) {
        // Same copy and wait-for-redraw behaviour as setShiftLeftPoints.
        shiftRightPoints.clear();
        shiftRightPoints.addAll(points);
    }
    
    /**
     * 设置当前的减速位置
     * @param points
     */
    public void setSpeedDownPoints(List<PointF> points) {
        speedDownPoints.clear();
        speedDownPoints.addAll(points);
    }
    
    /**
     * 设置当前的加速位置
     * @param points
     */
    public void setSpeedUpPoints(List<PointF> points) {
        speedUpPoints.clear();
        speedUpPoints.addAll(points);
    }
    
    public void setTotalTrack(boolean totalTrack) {
        this.totalTrack = totalTrack;
        // Only turning it on changes sizes: stroke 5 times maxWScale, halo one and a half
        // dotRadius times maxWScale; with maxWScale 1.5 and dotRadius 9 that gives 7 and 19.
        // Passing false changes only the flag.
        if(totalTrack) {
            strokeWidth = 5;
            strokeWidth = (int) (strokeWidth*maxWScale);
            trackPaint.setStrokeWidth(strokeWidth);
            haloRadius = dotRadius + dotRadius/2;
            haloRadius = (int) (haloRadius*maxWScale);
            postInvalidate();
        }
    }
    
    
    /**
     * 设置运动轨迹的点坐标
     * @param newPoints
     */
    public void setTrackData(List<PointF> newPoints, boolean init) {
        if (newPoints == null) {
            Log.v("DDVTrackView", "isInitData == null");
            return;
        }
        // Mapping divides by the area, so points given before the first layout are dropped, not
        // kept; the caller has to send them again after layout.
        if (areaWidth == 0 || areaHeight == 0) {
            return;
        }
        // Clearing the bounds makes the new points alone define the fit, and markers outside their
        // range map outside the area.
        minPoint = maxPoint = null;
        pointScale = 0;
        buildTrack(newPoints, init);
        postInvalidate();
    }
    
    /**
     * 设置当前的左转弯
     * @param points
     */
    public void setTurnLeftPoints(List<PointF> points) {
        // Same copy and wait-for-redraw behaviour as setShiftLeftPoints.
        turnLeftPoints.clear();
        turnLeftPoints.addAll(points);
    }
    
    /**
     * 设置当前的右转弯
     * @param points
     */
    public void setTurnRightPoints(List<PointF> points) {
        turnRightPoints.clear();
        turnRightPoints.addAll(points);
    }
}
