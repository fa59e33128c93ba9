/*
 * Maps a list of recorded video segments onto one continuous horizontal axis with the gaps between
 * them removed. It draws label ticks and ten-minute ticks over that axis and converts between
 * thumb positions, pixel positions and segment times. setDataSource copies the segments and builds
 * the per-label duration and label-text maps; onDraw then derives scaleTime from the total
 * duration and the draggable width and assigns each segment's pixel bounds. getTimeByPos and
 * getPosByTime read those bounds, so they depend on a draw after the data was set. getTimeByOffset
 * walks from segment to segment so that a dial offset skips gaps between recordings.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.AppConfig;

import format.TimePatterns;

import app.playback.PlaybackFileInfo;

/**
 * 总时间刻度条，依据的是视频片段，例如2点-4点中间无视频，在时间轴中也应该无刻度显示
 */

public class TotalScaleView extends View {
	private static String logTag = "TotalScaleView";
	private int thumbWidth;//拖动条的宽度，拖动条是从0开始拖动，所以总时间轴长度减去拖动条宽度即为可拖动时间长度

	private int tickBottom;

	private Paint scalePaint;
	private Paint textPaint;
	private View thumbView;//拖动条

	private int totalHeight;
	private int totalWidth;
	private int scaleTime;//每像素代表的时间为毫秒

	/**
	 * Keys of durationByLabel in string order, rebuilt on each draw.
	 */
	ArrayList<String> sortedLabels = new ArrayList<>();

	private List<PlaybackFileInfo> segments = new ArrayList<>();
	// 按刻度标签汇总的视频时长（秒）
	private HashMap<String, Long> durationByLabel = new HashMap<>();
	// 刻度标签对应的片段开始时间文字
	private HashMap<String, String> labelByKey = new HashMap<>();

	private SimpleDateFormat dateFormat, timeFormat;
	private int[] viewLocation = new int[2];

	public TotalScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scalePaint = new Paint();
		textPaint = new Paint();
		int dialColor = getResources().getColor(R.color.widget_seekbar_dial);
		int textColor = getResources().getColor(R.color.widget_seekbar_text);
		scalePaint.setColor(dialColor);
		scalePaint.setStrokeWidth(2.0f);
		textPaint.setColor(textColor);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
	}

	private String formatKey(long time) {
		if (timeFormat == null) {
			timeFormat = new SimpleDateFormat(TimePatterns.getKeyPattern(), AppConfig.currentLocale);
			timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		}
		// Segment times are in seconds, so they are scaled to milliseconds and formatted in UTC;
		// the key pattern decides which segments share one label.
		return timeFormat.format(time * 1000);
	}

	private void buildDurationMap() {
		durationByLabel.clear();
		labelByKey.clear();

		for (PlaybackFileInfo segment : segments) {
			String key = formatKey(segment.startTime);
			List<Long> changePos = segment.splitTimeList;
			long timeBase = 0, lightTick = 0;
			// Without split points, the whole segment's seconds are added to the key of its start
			// time, and segments with the same key add up.
			if (changePos == null || changePos.isEmpty()) {
				if (durationByLabel.containsKey(key)) {
					lightTick = durationByLabel.get(key) + segment.endTime - segment.startTime;
				} else {
					lightTick = segment.endTime - segment.startTime;
				}
				durationByLabel.put(key, lightTick);
			}else {
				// With split points, each piece from timeBase to a split point is credited to that
				// split point's key. Example: start 0, split 3600, end 5400 puts 3600 s and then
				// 1800 s more under the key of 3600.
				timeBase = segment.startTime;
				for (Long pos : changePos) {
					lightTick = pos;
					key = formatKey(lightTick);
					if (durationByLabel.containsKey(key)) {
						lightTick = durationByLabel.get(key) + (lightTick - timeBase) ;
					} else {
						lightTick = lightTick - timeBase;
					}
					durationByLabel.put(key, lightTick);
					labelByKey.put(key, this.formatLabelTime(timeBase));
					timeBase = pos;
				}
				lightTick = segment.endTime - timeBase;
				// key still holds the last split point's key, which the loop has already put, so
				// get returns a value here.
				lightTick = durationByLabel.get(key) + lightTick;
				durationByLabel.put(key, lightTick);
			}
			// Overwrites the label text of the last key used with the segment's start time.
			labelByKey.put(key, this.formatLabelTime(segment.startTime));
		}
	}

	private void layoutSegments() {
		int start = 0;
		for (PlaybackFileInfo segment : segments) {
			//scaleTime是总时长/总宽度，得到时间间隔，segment.duration/scaleTime获取一个片段占用多少像素
			segment.boundLeft = start;//boundLeft和boundRight都可以看做像素点，这样就把所有的视频片段放到同一时间刻度中
			// Duration in seconds over scaleTime in ms per pixel; e.g. 600 s at 6000 ms/px spans
			// bounds 0 to 100, and the next segment starts at 101.
			segment.boundRight = (int) (start + segment.duration * 1000L / this.scaleTime);
			start = segment.boundRight + 1;
		}
	}

	/**
	 * 依据当前进度获取时间
	 * @param position 当前进度
	 * @return 当前进度对应的时间
	 */
	long getTimeByPos(int position) {
		if (segments == null || segments.isEmpty()) {
			// With no segments, returns the current time in seconds shifted by the default zone's
			// raw offset.
			return (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
		}

		PlaybackFileInfo current = null;
		for (PlaybackFileInfo segment : segments) {
			if (segment.boundLeft <= position && position <= segment.boundRight) {
				current = segment;
				break;
			}
		}

		if (current != null) {
			if (current.boundRight == current.boundLeft) {
				return current.startTime;
			} else if (position == current.boundLeft) {
				return current.startTime;
			} else if (position == current.boundRight) {
				return current.startTime + current.duration;
			} else {
				int localPos = position - current.boundLeft;
				//rate为片段内位置的千分比
				int rate = localPos * 1000 / (current.boundRight - current.boundLeft);
				return current.startTime + (current.duration * rate / 1000L);
			}
		}

		// A position outside every segment, including the one-pixel step between neighbours, gives
		// the last segment's end when beyond it, else the first segment's start.
		PlaybackFileInfo lastSegment = segments.get(segments.size() - 1);
		if (position > lastSegment.boundRight) {
			return lastSegment.endTime;
		}
		return segments.get(0).startTime;
	}

	public long getTimeByOffset(long centerTime, long cropTimeOffset) {
		// Takes and returns milliseconds; a zero offset or no segments returns the plain sum
		// without rounding.
		if (cropTimeOffset == 0 || segments == null || segments.isEmpty()) {
			return centerTime + cropTimeOffset;
		}

		//时间基本上精确到秒
		centerTime = centerTime / 1000;
		cropTimeOffset = Math.round(cropTimeOffset / 1000f);

		PlaybackFileInfo currentSegment = null;
		long localTickDuration;
		for (PlaybackFileInfo segment : segments) {
			if (segment.startTime <= centerTime && centerTime <= segment.endTime) {
				currentSegment = segment;
				break;
			}
		}

		if (currentSegment != null) {
			// Remaining offset in ticks; one tick covers currentSegment.scale seconds, and each
			// segment crossed uses up the ticks it spans.
			localTickDuration = Math.abs(cropTimeOffset);
			int segmentIndex = segments.indexOf(currentSegment);

			long time = centerTime;
			while (true) {
				int tickOffset;
				if (cropTimeOffset > 0) {//向右偏移
					// Ticks left to the segment end. For example, with scale 1, center 100, end
					// 120 and offset +50: 20 are used here and 30 continue from the next segment's
					// start.
					tickOffset = Math.round((currentSegment.endTime - time) / currentSegment.scale);
					if (localTickDuration == tickOffset) {
						return currentSegment.endTime * 1000;
					}else if (localTickDuration > tickOffset) {
						segmentIndex++;
						if (segmentIndex < segments.size()) {
							currentSegment = segments.get(segmentIndex);
							time = currentSegment.startTime;
							localTickDuration -= tickOffset;
						} else {
							// Past the last segment, the remaining ticks are extrapolated with the
							// last segment's scale.
							return time * 1000 + (long) (localTickDuration * currentSegment.scale * 1000);
						}
					} else {
						return time * 1000 + (long) (localTickDuration * currentSegment.scale * 1000);
					}
				}else {
					// Leftward example: centre 100 in a segment starting at 90 with scale 2 uses
					// round(10 / 2) = 5 of 30 ticks; a previous segment from 0 to 80 with scale 1
					// takes the remaining 25, giving 55000 ms.
					tickOffset = Math.round((time - currentSegment.startTime) / currentSegment.scale);
					if (localTickDuration == tickOffset) {
						return currentSegment.startTime * 1000;
					}else if (localTickDuration > tickOffset) {
						segmentIndex--;
						if (segmentIndex >= 0) {
							currentSegment = segments.get(segmentIndex);
							time = currentSegment.endTime;

							localTickDuration -= tickOffset;
						} else {
							return time * 1000 - (long) (localTickDuration * currentSegment.scale * 1000);
						}
					} else {
						return time * 1000 - (long) (localTickDuration * currentSegment.scale * 1000);
					}
				}
			}
		}

		// A centre outside every segment gives the plain sum of whole seconds, with no gap
		// skipping.
		return (centerTime + cropTimeOffset) * 1000;
	}

	public String formatLabelTime(long time) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(TimePatterns.getLabelPattern(), AppConfig.currentLocale);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		}
		// Seconds to milliseconds, formatted in UTC with the label pattern.
		return dateFormat.format(time * 1000);
	}

	int getPosByTime(long centerTime){
		if(segments == null || segments.size() <= 0) {
			return getMax();
		}
		PlaybackFileInfo preSegment = null;
		for (PlaybackFileInfo segment : segments) {
			// A time within 10 s of a segment is interpolated in per mille of its pixel span; e.g.
			// 150 s into a 600 s segment spanning 0 to 100 gives 25.
			if (segment.startTime - 10 <= centerTime && segment.endTime + 10 >= centerTime) {
				int pos = (int) ((centerTime - segment.startTime) * 1000 / segment.duration);
				return segment.boundLeft + (((segment.boundRight - segment.boundLeft) * pos) /1000);
			}
		}

		// Between segments, the position snaps to the previous segment's right bound, or to the
		// first segment's left bound when the time precedes all of them.
		for (PlaybackFileInfo segment : segments) {
			if (segment.startTime > centerTime) {
				if (preSegment == null) {
					return segment.boundLeft;
				}
				return preSegment.boundRight;
			}
			preSegment = segment;
		}

		//没有找到当前时间也没有找到下一个视频片段
		return getMax();
	}

	long getCurrentTime() {
		int progress = getProgress();
		return getTimeByPos(progress);
	}

	public int getMax() {
		return totalWidth-thumbWidth;
	}

	public int getProgress() {
		int location[] = new int[2] ;
		thumbView.getLocationInWindow(location);
		this.getLocationInWindow(viewLocation);
		// The thumb's left edge from this view's left (its left margin, as setProgress sets it),
		// using this view's current origin in the window.
		return location[0] - viewLocation[0];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (thumbView != null) {
			// thumbWidth is refreshed only here, so getMax reflects the thumb's width as of the
			// last draw.
			thumbWidth = thumbView.getWidth();
		}

		long totalVideoLength = 0;
		for (Long segmentTime : durationByLabel.values()) {
			totalVideoLength += segmentTime;
		}

		// Stops when there is no video or no draggable width, which also keeps the next division
		// from using a zero max.
		if (totalVideoLength == 0 || getMax() == 0) {
			super.onDraw(canvas);
			return;
		}

		// Milliseconds per pixel, e.g. 7200 s over 1200 px gives 6000.
		scaleTime = (int) (totalVideoLength * 1000 / getMax());
		if (scaleTime <= 0) {
			VLog.w(logTag, "scaleTime <= 0");
			return;
		}

		// Bounds are reassigned on every draw from the current scaleTime.
		layoutSegments();
		sortedLabels.clear();
		sortedLabels.addAll(durationByLabel.keySet());
		Collections.sort(sortedLabels);
		long lightTick = 0;
		for (String label : sortedLabels) {
			//计算每个标签刻度的起始坐标
			int tickPos = (int)lightTick/scaleTime + thumbWidth/2;
			canvas.drawLine(tickPos, 0, tickPos, totalHeight, scalePaint);
			// durationByLabel存放的是刻度对应的总时间长度
			long labelDuration = durationByLabel.get(label) * 1000;
			lightTick += labelDuration;
			//时长超过20分钟或只有一个刻度时显示标签
			boolean isNeedShowSegmentLabel = labelDuration > 20 * 60 * 1000;
			if (durationByLabel.size() == 1) {
				isNeedShowSegmentLabel = true;
			}

			if (isNeedShowSegmentLabel) {
				if (AppConfig.isHourLabelStyle()) {
					canvas.drawText(label, tickPos + 2, this.tickBottom, textPaint);
				} else {
					String timeStr = labelByKey.get(label);// 显示片段开始时间
					if (timeStr != null){
						canvas.drawText(timeStr, tickPos + 2, this.totalHeight - 2, textPaint);
					}else {
						canvas.drawText(label, tickPos + 2, this.totalHeight - 2, textPaint);
					}
				}
			}

			// Walks the label's duration an hour at a time: 90 min draws 6 ticks and then 3 for
			// the last 30 min, while exactly 60 min draws 6 and then 0. tickPos keeps advancing
			// across passes.
			for (; labelDuration >= 0; labelDuration -= 60 * 60 * 1000) {
				int timeScale = 6; //10分钟为1刻度，一个小时6个刻度
				//剩下的长度不足1小时
				if (labelDuration < 60 * 60 * 1000) {
					timeScale = (int)(6 * labelDuration / (60 * 60 * 1000));
				}

				for(int i = 0; i < timeScale; i++) {
					// Each tick is ten minutes further on, at 600000 / scaleTime px.
					tickPos = (int) (tickPos + 10 * 60 * 1000L / scaleTime);
					float startX = tickPos;
					float startY = tickBottom;
					//前5个为短刻度，线上端坐标下移
					if (i < 5) {
						startY = tickBottom*2;
					}
					float stopX = tickPos;
					float stopY = (totalHeight-tickBottom);
					canvas.drawLine(startX, startY, stopX, stopY, scalePaint);
				}
			}
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Caches size, the quarter-height tick inset and the window origin only when the size
		// changes.
		if (this.totalWidth != this.getWidth() || this.totalHeight != this.getHeight()) {
			this.totalWidth = this.getWidth();
			this.totalHeight = this.getHeight();
			tickBottom = totalHeight/4;
			this.getLocationInWindow(viewLocation);
		}
	}

	/**
	 * Replaces the segments and rebuilds both maps; pixel bounds are assigned at the next draw.
	 */
	synchronized void setDataSource(List<PlaybackFileInfo> dataSource) {
		segments.clear();
		segments.addAll(dataSource);
		buildDurationMap();
		invalidate();
	}

	public void setProgress(int progress) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
		layoutParams.leftMargin = progress;
		// Clamps the thumb's left margin to 0 through getMax() so the thumb stays within the bar.
		if (layoutParams.leftMargin <= 0) {
			layoutParams.leftMargin = 0;
		}else if (layoutParams.leftMargin >= getMax()) {
			layoutParams.leftMargin = getMax();
		}
		thumbView.setLayoutParams(layoutParams);
	}

	void setThumbView(View thumbView) {
		this.thumbView = thumbView;
	}

	/**
	 * time is in the segments' seconds, since getPosByTime compares it with startTime and endTime.
	 */
	public void setProgressByTime(int time) {
		setProgress(getPosByTime(time));
	}
}
