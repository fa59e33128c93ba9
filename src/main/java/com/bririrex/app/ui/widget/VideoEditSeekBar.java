/*
 * A trim bar made of two SeekBars under left, centre and right labels. Each bar covers half of the
 * range given to setMaxProgress, and the selected length is the sum of both progresses. Listeners
 * set through the setters are also kept, so setCenterText can replay the current progress to them
 * with fromUser false.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 编辑视频剪裁seekbar
 */

public class VideoEditSeekBar extends RelativeLayout {
    /** seek进度改变监听 */
    private SeekBar.OnSeekBarChangeListener leftListener, rightListener;
    /** 进度 */
    private int leftProgressValue = 0, rightProgressValue = 0;

    private TextView leftText;
    private TextView centerText;
    private TextView rightText;
    private SeekBar leftSeekBar;
    private SeekBar rightSeekBar;

    public VideoEditSeekBar(Context context) {
        super(context);
        initViews(context);
    }

    public VideoEditSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoEditSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.widget_video_edit_seekbar, this);

        leftText = (TextView) findViewById(R.id.seekbar_left_text);
        centerText = (TextView) findViewById(R.id.seekbar_center_text);
        rightText = (TextView) findViewById(R.id.seekbar_right_text);
        leftSeekBar = (SeekBar) findViewById(R.id.left_seekbar);
        rightSeekBar = (SeekBar) findViewById(R.id.right_seekbar);
    }

    public int getLeftProgress() {
        return leftSeekBar.getProgress();
    }

    public int getRightProgress() {
        return rightSeekBar.getProgress();
    }

    /**
     * Example: setMaxProgress(100) gives each bar a max of 50; left 20 plus right 30 selects 50.
     */
    public int getSelectProgress() {
        return leftSeekBar.getProgress() + rightSeekBar.getProgress();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 去除seekbar左右工作缓冲边距
        leftSeekBar.setPadding(0, 0, 0, 0);
        rightSeekBar.setPadding(0, 0, 0, 0);
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setCenterText(String text, boolean triggerUpdateEvent) {
        // Null or empty text shows as blank.
        if (StringUtils.isEmpty(text)) {
            text = "";
        }
        centerText.setText(text);
        // Only when asked does it call each stored listener with that bar's current progress and
        // fromUser false, recording the values in the progress fields; an unset listener is
        // skipped.
        if (!triggerUpdateEvent) {
            return;
        }
        if (leftListener != null) {
            leftProgressValue = leftSeekBar.getProgress();
            leftListener.onProgressChanged(leftSeekBar, leftProgressValue, false);
        }
        if (rightListener != null) {
            rightProgressValue = rightSeekBar.getProgress();
            rightListener.onProgressChanged(rightSeekBar, rightProgressValue, false);
        }
    }

    /**
     * Kept as well as installed, so setCenterText can replay the progress to it.
     */
    public void setLeftBarListener(SeekBar.OnSeekBarChangeListener l) {
        leftListener = l;
        leftSeekBar.setOnSeekBarChangeListener(l);
    }

    public void setLeftProgress(int progress) {
        leftSeekBar.setProgress(progress);
    }

    public void setLeftText(String text) {
        if (StringUtils.isEmpty(text)) {
            text = "";
        }
        leftText.setText(text);
    }

    /**
     * Integer halving drops one unit from an odd max; for example, 101 gives 50 + 50 = 100.
     */
    public void setMaxProgress(int max) {
        leftSeekBar.setMax(max / 2);
        rightSeekBar.setMax(max / 2);
    }

    /**
     * Kept as well as installed, for the same replay in setCenterText.
     */
    public void setRightBarListener(SeekBar.OnSeekBarChangeListener l) {
        rightListener = l;
        rightSeekBar.setOnSeekBarChangeListener(l);
    }

    public void setRightProgress(int progress) {
        rightSeekBar.setProgress(progress);
    }

    public void setRightText(String text) {
        if (StringUtils.isEmpty(text)) {
            text = "";
        }
        rightText.setText(text);
    }

}
