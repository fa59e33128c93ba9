/*
 * Standard GSY player on layout_media_video_view with an added top bar and a small play/pause
 * icon. Each UI-state override runs the base version first and then sets the top bar, mostly only
 * in fullscreen. The bar is shown in the normal and show-style states, hidden in the clear, error
 * and hide-all states, and hidden at complete-clear even outside fullscreen. The small icon
 * follows the main start button and, when tapped, toggles playback through clickStartIcon.
 */
package com.lornenex.app.lib.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.lornenex.app.lib.player.R;

public class YQVideoPlayer extends StandardGSYVideoPlayer {
    private static final String TAG = YQVideoPlayer.class.getSimpleName();
    /**
     * Found in init; the changeUi overrides set it only in fullscreen, except
     * changeUiToCompleteClear.
     */
    private LinearLayout layout_top_view;
    /**
     * Shows the pause image while playing and the play image otherwise; an error leaves its image
     * as it was.
     */
    private ImageView iv_small_state;

    public YQVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public YQVideoPlayer(Context context) {
        super(context);
    }

    public YQVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void changeUiToClear() {
        super.changeUiToClear();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.INVISIBLE);
        }
}

    @Override
    protected void changeUiToCompleteClear() {
        super.changeUiToCompleteClear();
        // The only override that hides the top bar without checking fullscreen.
        setViewShowState(layout_top_view, View.INVISIBLE);
    }

    @Override
    protected void changeUiToCompleteShow() {
        super.changeUiToCompleteShow();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.VISIBLE);
        }
    }

    @Override
    protected void changeUiToError() {
        super.changeUiToError();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.INVISIBLE);
        }
    }

    @Override
    protected void changeUiToNormal() {
        super.changeUiToNormal();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.VISIBLE);
        }
    }

    @Override
    protected void changeUiToPauseShow() {
        super.changeUiToPauseShow();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.VISIBLE);
        }
    }

    @Override
    protected void changeUiToPlayingBufferingClear() {
        super.changeUiToPlayingBufferingClear();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.INVISIBLE);
        }
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.VISIBLE);
        }
    }

    @Override
    protected void changeUiToPlayingShow() {
        super.changeUiToPlayingShow();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.VISIBLE);
        }
    }

    @Override
    protected void changeUiToPrepareingClear() {
        super.changeUiToPrepareingClear();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.INVISIBLE);
        }
    }

    @Override
    protected void changeUiToPreparingShow() {
        super.changeUiToPreparingShow();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.VISIBLE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_media_video_view;
    }

    @Override
    protected void hideAllWidget() {
        super.hideAllWidget();
        if (mIfCurrentIsFullscreen) {
            setViewShowState(layout_top_view, View.INVISIBLE);
        }
    }

    @Override
    protected void init(Context context) {
        // The lookups run after super.init has set up the base player; both ids must exist in the
        // getLayoutId layout, or the click-listener line throws NullPointerException.
        super.init(context);
        iv_small_state = findViewById(R.id.iv_small_state);
        layout_top_view = findViewById(R.id.layout_top_view);
        iv_small_state.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
             clickStartIcon();
            }
        });
    }

    @Override
    protected void updateStartImage() {
        // After super, the main button is set again: hidden while playing, error selector on
        // error, play selector otherwise.
        super.updateStartImage();
        if (mStartButton instanceof ImageView) {
            ImageView imageView = (ImageView) mStartButton;
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                imageView.setVisibility(GONE);
                // The small icon is set only in the playing and default branches, so after an
                // error it keeps its last image.
                iv_small_state.setImageResource(R.drawable.ic_small_pause);

            } else if (CURRENT_STATE_ERROR == mCurrentState) {
                imageView.setImageResource(com.shuyu.gsyvideoplayer.R.drawable.video_click_error_selector);
            } else {
                imageView.setImageResource(com.shuyu.gsyvideoplayer.R.drawable.video_click_play_selector);
                iv_small_state.setImageResource(R.drawable.ic_small_play);

            }
        }
    }

}
