/*
 * Draws a five-minute crop dial around centerTime and turns the window x-coordinates of a separate
 * crop-area view into times and a crop task. Layout records this view's size and window origin.
 * Drawing derives tick spacing and msPerPixel from the width left after leadingView, so the offset
 * and duration methods only give meaningful values after a draw with leadingView set. Pixel
 * offsets from the view's horizontal centre become millisecond offsets, which
 * TotalScaleView.getTimeByOffset maps onto recorded time; the same mapping labels each minute
 * tick.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.device.Device;
import app.device2.DeviceManager2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.core.AppServices;

import task.CropTask;

public class CropScaleView extends View{
	private DeviceManager2 settings;
	private Paint dialPaint;
	private Paint textPaint;

	private View cropArea;
	private TextView cropTextView;

	private View leadingView;//刻度起始位置参照的view
	TimeCropSeekBar seekBar;
	TotalScaleView totalScaleView;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Time in milliseconds shown at the horizontal centre of the dial; it starts at the current
	 * time.
	 */
	private long centerTime;
	/**
	 * Window origin of this view, captured in onLayout; every pixel-to-time conversion measures
	 * from windowLocation[0] + viewWidth / 2.
	 */
	private int[] windowLocation = new int[2];

	private int tickSpacing = 0;//两个刻度之间的间隔，即一分钟的像素
	private int subTickSpacing = 0;
	private int msPerPixel;//视图中一个像素对应的毫秒数
	/**
	 * Cleared after the first draw that pushes the one-minute default selection to seekBar, so
	 * later redraws keep the existing selection.
	 */
	private boolean needsDefaultCrop = true;
	private int tickPadding;

	public CropScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		centerTime = System.currentTimeMillis();
		dialPaint = new Paint();
		textPaint = new Paint();
		int dialColor = getResources().getColor(R.color.widget_seekbar_dial);
		int textColor = getResources().getColor(R.color.widget_seekbar_text);
		dialPaint.setColor(dialColor);
		dialPaint.setStrokeWidth(2.0f);
		textPaint.setColor(textColor);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
		settings = AppServices.getInstance().deviceManager;
	}

	//刻度位置相对中心时间的偏移为 (position - 2.5) 分钟
	private String formatTickTime(int position) {
		if (totalScaleView == null) {
			return "";
		}
		// Tick i lies (i - 2.5) tick spacings from the view centre, so position 0 gives -150000 ms
		// and position 4 gives +90000 ms.
		long timeOffset = (long)((position - 2.5f) * 60 * 1000);
		long tickTime = totalScaleView.getTimeByOffset(centerTime, timeOffset);
		return TimeUtils.formatTime(tickTime, false);
	}

	public String formatFileTime(long time){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Formatted in UTC rather than the default zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		return sdf.format(new Date(time));
	}

	CropTask buildCropTask(Device device, boolean isSplice){
		int location[] = new int[2];
		cropArea.getLocationInWindow(location);// 获取在当前窗口内的绝对坐标
		// Example: view at window x 0, width 1100 and msPerPixel 300; a crop edge at x 450 gives
		// (450 - 550) * 300 = -30000 ms.
		long timeDiff1 = (location[0] - (windowLocation[0] + viewWidth / 2)) * msPerPixel;
		long timeDiff2 = (location[0] + cropArea.getWidth() - (windowLocation[0] + viewWidth / 2)) * msPerPixel;
		// Integer division truncates both offsets toward zero to whole seconds.
		timeDiff1 = timeDiff1 / 1000 * 1000;
		timeDiff2 = timeDiff2 / 1000 * 1000;

		//截取长度(秒)，不能超过5分钟
		long newTimeDiff = (timeDiff2 - timeDiff1) / 1000;
		// A span over 300 s keeps the left edge and pulls the right one back, e.g. 320 s becomes
		// 300 s.
		if (newTimeDiff > 300){
			timeDiff2 -= (newTimeDiff - 300) * 1000;
			newTimeDiff = 300;
		}
		long newTimeA = totalScaleView.getTimeByOffset(centerTime, timeDiff1);
		long newTimeB = totalScaleView.getTimeByOffset(centerTime, timeDiff2);
		//newFileName 规则 L_开始时间_时长(秒)_截取长度(秒)，可选后缀_A和_S
		long diffTime = (newTimeB - newTimeA) / 1000;
		String newFileName = "L_" + formatFileTime(newTimeA)
				+ "_" + diffTime + "_" + newTimeDiff;
		if (device.isUnknownDevice()) {
			newFileName += "_A";
		}
		if(isSplice){
			newFileName += "_S";
		}

		// .flv is used only when a current device exists and does not support download; a null
		// current device gives .mp4.
		if (settings.getCurrentDevice() != null && !settings.getCurrentDevice().isSupportDownload()) {
			newFileName += ".flv";
		}else{
			newFileName += ".mp4";
		}

		CropTask task = new CropTask(newFileName, device);
		task.cropped = true;

		return task;
	}

	void refreshDurationText() {
		cropTextView.setText(getDurationTime());
	}

	void setLeadingView(View leadingView, View cropArea) {
		this.leadingView = leadingView;
	}

	long getCropLeftTime() {
		int location[] = new int[2];
		cropArea.getLocationInWindow(location);
		long timeDiff1 = (location[0] - (windowLocation[0] + viewWidth / 2)) * msPerPixel;
		timeDiff1 = timeDiff1 / 1000 * 1000;
		return totalScaleView.getTimeByOffset(CropScaleView.this.centerTime, timeDiff1);

	}

	long getCropRightTime() {
		int location[] = new int[2];
		cropArea.getLocationInWindow(location);
		long timeDiff2 = (location[0] + cropArea.getWidth() - (windowLocation[0] + viewWidth / 2)) * msPerPixel;
		// Adding 1000 before truncating moves a positive offset up to the next whole second, e.g.
		// 2300 gives 3000 and 2000 also gives 3000.
		timeDiff2 = (timeDiff2 + 1000) / 1000 * 1000;
		return totalScaleView.getTimeByOffset(CropScaleView.this.centerTime, timeDiff2);
	}

	String getDurationTime() {
		// Uses only the crop area's pixel width, clamped to 1 s through 5 min, so it can differ
		// from the mapped times used in buildCropTask.
		long newTimeDiff = cropArea.getWidth() * msPerPixel;
		if (newTimeDiff < 1000) {
			newTimeDiff = 1000;
		}else if (newTimeDiff >= 300000) {
			newTimeDiff = 300000;
		}


		return TimeUtils.format(newTimeDiff, "mm:ss", true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int startX = 0;
		if (leadingView != null) {
			// leadingView has no width yet, so drawing is skipped and retried 10 ms later until it
			// is measured.
			if (leadingView.getWidth() == 0) {
				postInvalidateDelayed(10);
				return;
			}
			int widthDiffernce = this.viewWidth - leadingView.getWidth(); //减去最开始view的宽度
			tickPadding = viewHeight/4;
			tickSpacing = widthDiffernce / 5; //可用宽度分成5个一分钟的刻度
			subTickSpacing = (int) (tickSpacing / 6);//两个刻度之间短刻度线的间隔

			startX = leadingView.getWidth()/2;//x轴起始坐标

			// Example: width 1100 and leading width 100 leave 1000 px, giving tickSpacing 200,
			// subTickSpacing 33 and 300 ms per pixel.
			msPerPixel = 5 * 60 * 1000 / widthDiffernce;
			if (needsDefaultCrop && seekBar != null) {
				// In pixels: with 300 ms per pixel this is 200 px, one tick spacing.
				int defaultDuration = 60 * 1000 / msPerPixel;//默认选取一分钟
				seekBar.setDefaultCropSelectlay(defaultDuration);
				needsDefaultCrop = false;
			}
		}
		//要绘制六条竖线作为每分钟处的刻度，两竖线内有5条短竖线
		for(int i = 0; i < 6; i++){
			float xPos = startX + tickSpacing * i;
			canvas.drawLine(xPos, 0, xPos, viewHeight, dialPaint);
			// The sixth long tick closes the dial, so it gets no label and no short ticks.
			if(i == 5)
				break;
			String timeTitle = formatTickTime(i);
			xPos = startX + tickSpacing * i + 2;//文字x坐标对准刻度线的右边，留出2个像素
			canvas.drawText(timeTitle, xPos, viewHeight - 2, textPaint);

			for(int j = 1; j < 6; j++){
				xPos = startX + tickSpacing * i + subTickSpacing * j;
				canvas.drawLine(xPos, tickPadding, xPos, viewHeight - tickPadding, dialPaint);//短刻度线上下各留出tickPadding
			}
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Only a changed, non-zero size updates the cached size and window origin; a zero-size
		// pass keeps the previous values.
		if (this.viewWidth != this.getWidth() || this.viewHeight != this.getHeight()) {
			if (this.getWidth() != 0 && this.getHeight() != 0) {
				this.viewWidth = this.getWidth();
				this.viewHeight = this.getHeight();
				this.getLocationInWindow(windowLocation);
			}
		}
	}

	public void setCenterTime(long timeV) {
		VLog.v("tag", "setProgressByTime setCenterTime=" + timeV);
		if (timeV != this.centerTime) {
			this.centerTime = timeV;
			invalidate();
		}
	}

	void setCropAreaView(View cropAreaView) {
		cropArea = cropAreaView;
	}

	void setCropTextView(TextView cropTextView) {
		this.cropTextView = cropTextView;
	}
}
