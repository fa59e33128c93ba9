/*
 * Draws a GPS track file as a blurred polyline fitted into the view, with a dot on the last fix.
 * setTrack records the request in a TrackState, and once the view has a non-zero size it builds
 * the path on a thread pool through markDone; onLayout replays the stored track whenever the size
 * changes. Each new track gets a fresh TrackState and the old one is flagged cancelled, so a late
 * worker stops before publishing into it. invalidate is overridden to post the real redraw to the
 * UI handler, which lets the worker call it. isTrackReady and the one-shot ResultCallback report
 * when a path has reached DONE.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import app.callback.ResultCallback;
import gps.GpsRmcInfo;
import gps.GpsTrack;

import java.io.File;
import java.util.List;

/**
 * 动态轨迹显示控件
 */
public class VTrackView extends View {

    /**
     * Starting value for the loop's last point; with an empty route it is never drawn, because
     * lastPoint is then set to null.
     */
    private static Point originPoint = new Point(0, 0);

    /**
     * Last non-zero size seen in onLayout; while either is zero, setTrack only records the point
     * and defers the work.
     */
    private int width;
    private int height;

    /**
     * End of the track in view pixels, drawn as a dot; written by the worker and read by onDraw. A
     * new track does not clear it, so the old dot stays until the new worker finishes.
     */
    private Point lastPoint;

    // 画笔
    private Paint trackPaint = new Paint();
    /**
     * Clears no paint flags and sets bitmap filtering on the canvas it is applied to.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    private Paint pointPaint = new Paint();

    /**
     * Request currently shown; it is replaced, never reset, when the point changes, so workers
     * holding an older instance cannot touch it.
     */
    private TrackState trackState = new TrackState();

    /**
     * One-shot listener, called with true after a path reaches DONE and then cleared.
     */
    private ResultCallback callback;

    public VTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        Point startPoint = new Point(0, 0);
        int color = getResources().getColor(R.color.color_blue_20eefc);
        int strokeWidht = 10;
        BlurMaskFilter blurFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER);

        trackPaint.setMaskFilter(blurFilter);
        trackPaint.setColor(color);
        trackPaint.setStrokeWidth(strokeWidht);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);

        pointPaint.setMaskFilter(blurFilter);
        pointPaint.setColor(color);
        pointPaint.setStyle(Paint.Style.FILL);
        
    }

    // 切换为软件渲染
    public static void useSoftwareLayer(View v) {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Runs on the pool thread: reads every fix from the track file, finds its bounding box, and
     * maps it into the view. cancelled is checked both before the file read and again before
     * publishing, because a newer setTrack may supersede this state while the loops run.
     */
    private void markDone(TrackState state) {
        if (state.cancelled) {
            return;
        }
        // The track file's fixes, fitted into the view with a margin and north up.
        List<GpsRmcInfo> routes = MapUtils.getRoutesByFlie(null, new File(state.point.getTrackFilePath()));
        // Bounds start at the opposite extremes so the first fix sets all four; -Double.MAX_VALUE
        // is used because Double.MIN_VALUE is the smallest positive double, not the most negative.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (GpsRmcInfo info : routes) {
            minLat = Math.min(minLat, info.getLatitude());
            maxLat = Math.max(maxLat, info.getLatitude());
            minLon = Math.min(minLon, info.getLongitude());
            maxLon = Math.max(maxLon, info.getLongitude());
        }
        int margin = 20;
        // A degree of longitude is cos(latitude) times as long as one of latitude.
        double lonFactor = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // Picks the tighter of the two axes. Example: view 400x300 gives 360x260 px after margins;
        // at latitude 60 lonFactor is 0.5, so a 0.02-degree longitude span counts as 0.01. With a
        // 0.01-degree latitude span, scale = min(36000, 26000) = 26000. The 1e-6 floor keeps a
        // single fix, or a purely north-south or east-west track, from dividing by zero.
        double scale = Math.min((width - 2 * margin) / Math.max((maxLon - minLon) * lonFactor, 1e-6), (height - 2 * margin) / Math.max(maxLat - minLat, 1e-6));
        Point point = originPoint;
        // Built apart from state.path, which the UI thread draws meanwhile, and handed over whole.
        Path path = new Path();
        for (GpsRmcInfo info : routes) {
            // The centre of the bounds maps to the view centre, and y is subtracted so north is
            // up. With the numbers above, a fix at maxLat gives y = 150 - 0.005 * 26000 = 20,
            // which is exactly the margin.
            point = new Point((int) (width / 2 + (info.getLongitude() - (minLon + maxLon) / 2) * lonFactor * scale),
                    (int) (height / 2 - (info.getLatitude() - (minLat + maxLat) / 2) * scale));
            // The first fix starts the figure and every later fix extends it with a straight
            // segment.
            if (path.isEmpty()) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        if (state.cancelled) {
            return;
        }
        // The path is published before the status, so isDone never reports a state whose path is
        // still the initial empty one.
        state.path = path;
        lastPoint = routes.isEmpty() ? null : point;
        state.status = TrackState.DONE;
    }

    /**
     * Synchronized so that replacing trackState and setting PREPARING happen as one step across
     * callers. A null point is ignored.
     */
    public synchronized void setTrack(GpsTrack point, boolean isImmediate) {
        if (point == null) {
            return;
        }
        if (width == 0 || height == 0) {
            // Before the first layout, a different point replaces the state (cancelling the old
            // one); the same point is left as it is. The new state stays INIT until onLayout
            // replays it.
            if (!point.equals(trackState.point)) {
                trackState.cancelled = true;
            } else {
                return;
            }
            trackState = new TrackState();
            trackState.point = point;
            return;
        }

        // 同样的点，如果上次任务已经完成，则不继续执行
        if (point.equals(trackState.point) && !isImmediate) {
            if (trackState.status != TrackState.INIT) {
                invalidate();
                return;
            }
        } else {
            // 不同点，则上次任务的结果无效
            trackState.cancelled = true;
            trackState = new TrackState();
            trackState.point = point;
        }
        invalidate();
        // Set before the worker starts, so a repeated call for the same point sees PREPARING and
        // does not start a second build.
        trackState.status = TrackState.PREPARING;
        VThreadPool.start(new VRunnable("view_trace") {
            // Captures the state at submission, so this worker keeps writing to its own request
            // even after trackState has been replaced.
            TrackState state = trackState;

            @Override
            public void vrun() {
                try {
                    markDone(state);
                    // Fires only if this worker's own state reached DONE, meaning it was not
                    // cancelled; nulling the field makes it fire at most once.
                    if (callback != null && state.isDone()) {
                        callback.callBack(true);
                        callback = null;
                    }
                } catch (Exception e) {
                    // A failure leaves status at PREPARING, so a later non-immediate setTrack with
                    // the same point only redraws and does not retry.
                    state.cancelled = true;
                }
                invalidate();
            }

        });
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public boolean isTrackReady() {
        return trackState.isDone();
    }

    /**
     * Every call, from any thread, posts the real invalidate to the UI handler, so the redraw
     * always happens on a later handler pass.
     */
    @Override
    public void invalidate() {
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                VTrackView.super.invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        useSoftwareLayer(this);
        // 设置抗锯齿
        canvas.setDrawFilter(drawFilter);

        // A fresh TrackState holds an empty Path, so nothing is stroked until the worker publishes
        // its path.
        canvas.drawPath(trackState.path, trackPaint);

        if (lastPoint != null) {
            int radius = 10;
            canvas.drawCircle(lastPoint.x, lastPoint.y, radius, pointPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Zero sizes are ignored, so width and height keep the last usable size, and an unchanged
        // size never triggers a rebuild.
        if (((width != getWidth() || height != getHeight()) && getWidth() != 0 && getHeight() != 0)) {
            width = getWidth();
            height = getHeight();

            Point center = new Point(width / 2, height / 2);
            // Replays the stored point. isImmediate is true, which forces a start even though the
            // point is unchanged, so a path built for the old size is fitted to the new one.
            setTrack(trackState.point, true);
        }
    }

    /**
     * One per requested track; status moves INIT, then PREPARING, then DONE. cancelled is set when
     * a newer track supersedes it or its build throws.
     */
    private static class TrackState {
        static final int INIT = 0;
        static final int PREPARING = 1;
        static final int DONE = 2;
        GpsTrack point;
        boolean cancelled = false;
        int status = INIT;
        Path path = new Path();

        boolean isDone() {
            return status == DONE;
        }
    }
}
