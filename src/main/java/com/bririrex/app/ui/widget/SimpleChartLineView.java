/*
 * Builds paints for a line chart from app colour resources and dp sizes: value text, axis, line,
 * filled points and the fill area, plus the two paths. The view records its size on each layout
 * pass. setDatas stores the list and invalidates, and onDraw defers to View's own drawing.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.cam.pelnoren_app.R;

import java.util.List;

public class SimpleChartLineView	extends View {

	public static class ChartValues{
		
	}

	/**
	 * Text is centred horizontally on the x passed to drawText.
	 */
	private Paint textPaint; // Used to draw value string of line.
	private Paint axisPaint;
	private Paint linePaint; // Used to draw line.
	private Path linePath;
	private Paint fillPaint; // Used to draw fill area.
	private Path fillPath;
	private Paint pointPaint;
	private int lightColor;
	private int transparentColor;
	private int viewWidth;
	private int viewHeight;
	private int textSize;
	private int pointSize;
	private List<Object> datas = null;
	private Point lastPoint;

	/**
	 * This two-argument constructor is the one used when inflating from XML, and all paints and
	 * paths are built here once.
	 */
	public SimpleChartLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int textColor = getResources().getColor(R.color.comm_text_hint_color);
		int axisPaintColor = getResources().getColor(R.color.black_d1_half);
		int lineColor = getResources().getColor(R.color.comm_theme_color);
		lightColor = getResources().getColor(R.color.comm_theme_color_light);
		transparentColor = getResources().getColor(R.color.comm_transparent_00);
		textSize = dpToPx(context, 12);
		pointSize = dpToPx(context,28);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		axisPaint = new Paint();
		axisPaint.setAntiAlias(true);
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setColor(axisPaintColor);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(dpToPx(context, 1));
		linePaint.setColor(lineColor);

		pointPaint = new Paint();
		pointPaint.setAntiAlias(true);
		pointPaint.setStyle(Paint.Style.FILL);
		pointPaint.setColor(lineColor);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(lineColor);

		linePath = new Path();
		fillPath = new Path();
		lastPoint = new Point();
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel; for example, 12 dp at density 2.75
	 * gives 33.5, which becomes 33.
	 */
	public static int dpToPx(Context context,float dp) {
	    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Refreshed on every layout pass, so the values follow resizes.
		viewWidth = getWidth();
		viewHeight = getHeight();
	}

	/**
	 * Keeps a reference to the list itself, not a copy; invalidate schedules a redraw.
	 */
	public void setDatas(ChartValues datas, ChartValues valueDatas , List<Object> list) {
		this.datas = list;
		invalidate();
	}
}
