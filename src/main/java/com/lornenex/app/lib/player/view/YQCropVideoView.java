/*
 * Player for the cropping screen, built on layout_crop_video. It replaces the base start-button
 * logic and tells a registered PlayState whether playback is running each time the start image
 * updates.
 */
package com.lornenex.app.lib.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.lornenex.app.lib.player.R;

/**
 * 视频裁剪使用的播放控件，可回调播放状态
 */

public class YQCropVideoView extends StandardGSYVideoPlayer {

    public YQCropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YQCropVideoView(Context context) {
        super(context);

    }

    public YQCropVideoView(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_crop_video;
    }

    private PlayState playState;

    public void setPlayState(PlayState playState) {
        this.playState = playState;
    }

    /**
     * super is not called, so the base icon logic is replaced: the button is hidden while playing,
     * shows the library's error selector on error, and shows the local play selector otherwise.
     */
    @Override
    protected void updateStartImage() {

        if (mStartButton instanceof ImageView) {

            ImageView imageView = (ImageView) mStartButton;
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                imageView.setVisibility(GONE);
            } else if (CURRENT_STATE_ERROR == mCurrentState) {
                imageView.setImageResource(com.shuyu.gsyvideoplayer.R.drawable.video_click_error_selector);
            } else {
                imageView.setImageResource(R.drawable.video_click_play_selector);
            }
        }
        if (playState != null) {
            // True only in CURRENT_STATE_PLAYING; every other state reports false.
            playState.onPlayState(mCurrentState == CURRENT_STATE_PLAYING);
        }
    }


    public interface PlayState {
        void onPlayState(Boolean isPlaying);
    }

}
