/*
 * Draws a round gauge whose fill level is an animated wave inside a circle, with a title, a data
 * string and an outline ring that fades and restarts while the alarm is set. setPercent marks the
 * view as running, stores the fraction as a percentage and posts a handler message. The handler
 * advances phase and invalidates, and dispatchDraw queues the next message after each frame, so
 * the wave keeps moving while the status is RUNNING. Setting the status to NONE makes dispatchDraw
 * return early, which ends that loop. The radius is recomputed from the width on every draw.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cam.pelnoren_app.R;
import app.ui3.WeakOwnerHandler;

/**
 * 类WaveBallView.java的实现描述：计划流量仪表盘
 * 
 */
public class WaveBallView extends FrameLayout {

	public enum WaveState {
		RUNNING, NONE
	}

	private Paint textPaint = new Paint();
	private Paint wavePaint;
	private Paint circlePaint = new Paint();
	private Path wavePath = new Path();

	private float phase; // 相对于第一个波形向左偏移的距离，形成动态波形

	private WaveState status = WaveState.NONE;
	private int textColor = Color.WHITE; // 进度字体颜色
	private int alarmColor;
	private int innerCircleColor; // 流量进度条颜色
	private float textSize = 250F; // 进度字体大小
	private String title;
	private float titleTextSize; // 标题文字大小
	/**
	 * Inset in pixels between the view edge and the circle, used by both the wave path and the
	 * ring.
	 */
	private int padding = 2;

	private int radius;
	private double amplitude = 5D;	//波形（振幅）
	private double percent;
	private int alpha = 255;
	private boolean flowAlarm;

	private String flowData;

	public WaveBallView(Context context) {
		super(context);
		init();
	}

	public WaveBallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WaveBallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		title = getContext().getString(R.string.camera_flow_spare);
		textColor = getContext().getResources().getColor(R.color.comm_text_color_white);
		innerCircleColor = getContext().getResources().getColor(R.color.comm_text_color_white);
		circlePaint.setColor(innerCircleColor);
		alarmColor = getContext().getResources().getColor(R.color.color_ed6152);
		titleTextSize = getContext().getResources().getDimension(R.dimen.font_size_18);
		textSize = getContext().getResources().getDimension(R.dimen.font_size_24);
		padding = 2;

		wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wavePaint.setDither(true);
		wavePaint.setColor(getContext().getResources().getColor(R.color.color_fcb922));
		wavePaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * currentY is the fill height measured from the bottom, and tmpY is the angle of the water
	 * line from the center. With radius 100 and pct 75, currentY is 150, asin(0.5) gives 30°, the
	 * half-chord is about 86.6 and left is 15. The arc then starts at -30 and sweeps 240 degrees
	 * through the bottom. With pct 25, currentY is 50 and acos(0.5) gives 60°, so the arc starts
	 * at 30 and sweeps 120 degrees.
	 */
	private void buildWavePath(int pct) {
		wavePath.reset();
		float tmpY = 0;
		float currentY = 0f;
		float sweepY = 0;
		float sweepAngle = 0;		//绘制扫过的角度（逆时针为正，顺时针为负）
		float startAngle = 0;		//绘制的开始角度 (从右边X正方形0度方向开始算起，逆时针为正，顺时针为负)
		int left = 0;

		if (pct >= 50) {
			currentY = 2 * radius * (pct * 1.0f / 100); // 填充的Y坐标
			double radian = Math.asin((currentY - radius) * 1.0f / radius); // 填充的弧度
			tmpY = (float) (radian * 180 / Math.PI); // 填充部分的弧度对应的角度
			sweepY = (float) (radius * Math.cos(tmpY * Math.PI / 180));
			left = (int) (radius - sweepY) + padding;
			sweepAngle = 180 + 2 * tmpY;
			startAngle = -tmpY;
		} else {
			currentY = 2 * radius * (pct * 1.0f / 100);
			double radian = Math.acos((radius - currentY) * 1.0f / radius); // 填充的弧度
			tmpY = (float) (radian * 180 / Math.PI); // 填充部分的弧度对应的角度
			sweepY = (float) (radius * Math.sin(tmpY * Math.PI / 180));
			left = (int) (radius - sweepY) + padding;
			sweepAngle = 2 * tmpY;
			startAngle = 90 - tmpY;
		}

		// The path is built one pixel at a time across the chord. The first point starts the path,
		// and each later point adds a tiny quad segment.
		for (int x = 0; x < sweepY * 2; x++) {	//0-2*sweepY 即wave的宽度（不考虑drawArc边界位置，此宽度等于水平线截取圆的宽度）
			float newX = left + x;
			// The wave's base line sits at 2·radius − currentY + padding. The sine argument (1.5x
			// + phase)/radius·π repeats every 2·radius/1.5 pixels, so each +10 of phase moves the
			// wave by about 6.7 pixels.
			float newY = (float) (amplitude * Math.sin((x * 1.5f + phase) / radius * Math.PI)) + (2 * radius - currentY) + padding;
			if (x == 0) {
				wavePath.moveTo(newX, newY);
			} else {
				wavePath.quadTo(newX, newY, newX + 1, newY);
			}
		}

		RectF oval = new RectF(padding, padding, radius * 2 + padding, radius * 2 + padding);
		// arcTo joins the last wave point to the arc start with a line, and close() draws the
		// straight edge back to the first wave point.
		wavePath.arcTo(oval, startAngle, sweepAngle);
		wavePath.close();
	}

	private WeakOwnerHandler<WaveBallView> handler = new WeakOwnerHandler<WaveBallView>(this) {

		@Override
		public void handleMessage(Message msg) {
			// Each message shifts the wave and requests a redraw. Phase wraps to 0 past 10000 so
			// the float stays small.
			phase += 10;
			if (phase > 10000) {
				phase = 0;
			}
			invalidate();
		}
	};

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// The circle is centered at (radius, height/2), with the radius taken from the width
		// alone.
		radius = width / 2;
		int x1 = radius;
		int y1 = height / 2;

		if (status != WaveState.RUNNING) {
			return;
		}

		// The same paint fills the background and then draws both texts, so its color and size are
		// reset before each use. The background turns the wave color at 100% or more, and the
		// alarm color otherwise.
		textPaint.setColor((int) percent >= 100 ? getContext().getResources().getColor(R.color.color_fcb922) : alarmColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		canvas.drawCircle(x1, y1, radius - padding - padding, textPaint); // 绘制背景

		buildWavePath((int) percent);
		canvas.drawPath(wavePath, wavePaint);

		textPaint.setColor(textColor);
		textPaint.setTextSize(titleTextSize);
		textPaint.setStyle(Paint.Style.FILL);
		// The title baseline uses textSize, the value text size, not titleTextSize.
		canvas.drawText(title, (getWidth() - textPaint.measureText(title)) / 2,
				getHeight() * 2 / 5 - textSize / 2, textPaint);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(flowData, (getWidth() - textPaint.measureText(flowData)) / 2,
				getHeight() / 2 + textSize / 2, textPaint);

		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(4);
		circlePaint.setAntiAlias(true);
		canvas.drawCircle(x1, y1, radius - padding, circlePaint); // 绘制外圈圆环

		// Queuing the next frame from inside the draw keeps the animation running for as long as
		// drawing reaches this line.
		handler.sendEmptyMessage(10); // 重绘

		// Alpha shrinks by 4% per frame, so from 255 it drops to 5 or below in under a hundred
		// frames, then jumps back to 255. The new alpha applies to the ring on the next frame.
		if (flowAlarm) {// 异常流量闪烁
			alpha = (int) (alpha * 0.96f);
			if (alpha <= 5) {
				alpha = 255;
			}
			circlePaint.setAlpha(alpha);
		}
	}

	public void setFlowAlarm(boolean alarm) {
		flowAlarm = alarm;
		// setColor also restores the color's own alpha, which undoes the fade.
		if (!alarm) {
			alpha = 255;
			circlePaint.setColor(innerCircleColor);
		}
	}

	public void setFlowDataStr(String data) {
		flowData = data;
	}

	public void setInnerCicleColor(int innerCircleColor) {
		this.innerCircleColor = innerCircleColor;
		this.circlePaint.setColor(innerCircleColor);
	}

	public void setPercent(double pct) {
		this.status =WaveState.RUNNING;
		// Expects a fraction, so 0.42 becomes 42. buildWavePath receives this value truncated to
		// an int.
		this.percent = Double.valueOf(pct * 100);
		handler.sendEmptyMessage(10);
	}

	public void setStatus(WaveState status) {
		// Setting NONE makes dispatchDraw return before it queues a message, which stops the
		// animation loop. setPercent sets RUNNING again.
		this.status = status;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
}
