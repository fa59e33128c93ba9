/*
 * Drives an on-screen playback control panel. It looks up buttons, time labels and a seek bar in
 * the given layout, and sends their clicks to optional listener interfaces. It also turns swipe
 * amounts into screen-brightness and media-volume changes, echoed in an overlay text. The
 * inherited scheduleRefresh cycle copies the player's times into the seek bar and labels. During a
 * drag the seek bar listener sets the inherited locked flag so refreshes leave the thumb alone,
 * then seeks the player when the drag ends.
 */
package app.controls;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.player.AbsMediaPlayer;

import com.cam.pelnoren_app.R;
import com.bririrex.app.ui.player.OsdController;
import com.bririrex.app.ui.widget.VVideoView;

public class PlayerControlsView extends OsdController implements View.OnClickListener {
    /**
     * Overlay text for brightness and volume levels; showOverlayText shows it and onIdle hides it.
     */
    private TextView lightVolumeView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView lastVideoButton;
    private ImageView pauseButton;
    private ImageView nextButton;
    private ImageView downloadButton;
    private ImageView backButton;
    private ImageView moreMenuButton;
    private ImageView shareMenuButton;
    private TextView videoTimeView;
    private TextView rateView;
    /**
     * Used for string resources, system services and settings; onSeekChanged casts it to Activity,
     * so it must be one when brightness gestures arrive.
     */
    private Context context;
    private PlaybackListener playbackListener;
    private DownloadListener downloadListener;
    private MenuListener menuListener;
    /**
     * Last progress written by scheduleRefresh, in the seek bar's units; it stays 0 until the
     * first refresh.
     */
    private long progressTime;

    public PlayerControlsView(Context context, AbsMediaPlayer mediaPlayer, View view) {
        super(mediaPlayer, view);
        this.context = context;

        // Views are looked up only after the base class is built; the layout must contain every id
        // used here, or binding a listener on a missing view throws.
        bindViews(view);
    }

    private void bindViews(View view) {
        lastVideoButton = view.findViewById(R.id.iv_last_video);
        pauseButton = view.findViewById(R.id.iv_pause_video);
        nextButton = view.findViewById(R.id.iv_next_video);

        currentTimeView = view.findViewById(R.id.tv_current_video_time);
        totalTimeView = view.findViewById(R.id.tv_total_video_time);
        seekBar = view.findViewById(R.id.time_seek_bar);

        downloadButton = view.findViewById(R.id.iv_download_playback);
        backButton = view.findViewById(R.id.iv_back);
        videoTimeView = view.findViewById(R.id.tv_video_time);
        moreMenuButton = view.findViewById(R.id.iv_more_menu);
        shareMenuButton = view.findViewById(R.id.iv_share_menu);
        rateView = view.findViewById(R.id.tv_rate);
        lightVolumeView = view.findViewById(R.id.tv_light_volume_value);

        bindListeners();
    }

    private void bindListeners() {
        lastVideoButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreMenuButton.setOnClickListener(this);
        // All seven buttons share onClick, which tells them apart by view id.
        shareMenuButton.setOnClickListener(this);
        // 进度手动调节
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count; the setProgress calls in scheduleRefresh also fire this
                // callback, with fromUser false, and must not reset the counter.
                if (fromUser) {
                    if (true == isShowing()) {
                        refreshCount = 0;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While locked, the overriding scheduleRefresh returns at once, so periodic
                // refreshes do not pull the thumb away from the finger.
                locked = true;
                refreshCount = 0;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The base method is called directly because locked is still true and the override
                // would return early; the seek target is the thumb position, which uses the units
                // of the max set from the player.
                PlayerControlsView.super.scheduleRefresh();
                mediaPlayer.seekTo(progress);
                // Unlocking only after the seek lets the next refresh redraw the bar from the
                // player's new position.
                locked = false;
            }
        });
    }

    /**
     * Drops the sign and milliseconds, then prints minutes and seconds; e.g. 125400 ms becomes 125
     * s, giving 02:05, and -5000 gives 00:05.
     */
    private String formatTime(long msec) {
        msec = Math.abs(msec) / 1000;
        long seconds = msec % 60;
        long minutes = msec / 60 % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    @Override
    public void scheduleRefresh() {
        // Returning before the base call means no refresh is rescheduled while a drag is in
        // progress or when there is no player.
        if (locked ||
                mediaPlayer == null) { return; }
        super.scheduleRefresh();

        // 刷新时间
        // The players report the time played as getDuration and the length as getCurrentPosition
        // (NativePlayer; VVideoView and the local controller read them so too).
        long duration = mediaPlayer.getCurrentPosition();
        // The max is reset only when the reported length changes, e.g. when the player first
        // reports it.
        if (duration != seekBar.getMax()) {
            seekBar.setMax((int) duration);
        }
        long current = mediaPlayer.getDuration();
        // Progress is held at the bar's max: if the played time reaches or passes the length, or
        // pendingShow is set, the bar is filled and both labels show the length.
        if (current >= duration || pendingShow) {
            current = duration;
        }
        progressTime = current;
        seekBar.setProgress((int) current);

        currentTimeView.setText(formatTime(current));
        totalTimeView.setText(formatTime(duration));
    }

    @Override
    public void onClick(View view) {
        // Each playback branch passes null as the video view argument; a click whose listener is
        // unset is ignored.
        if (view.getId() == R.id.iv_last_video) {
            if (playbackListener != null) {
                playbackListener.onLastClick(view, null);
            }
        } else if (view.getId() == R.id.iv_pause_video) {
            if (playbackListener != null) {
                playbackListener.onPauseClick(view, null);
            }
        } else if (view.getId() == R.id.iv_next_video) {
            if (playbackListener != null) {
                playbackListener.onNextClick(view, null);
            }
        } else if (view.getId() == R.id.iv_download_playback) {//下载
            if (downloadListener != null) {
                downloadListener.onDownloadClick();
            }
        } else if (view.getId() == R.id.iv_back) {
            if (playbackListener != null) {
                playbackListener.onBackClick(view, null);
            }
        } else if (view.getId() == R.id.iv_more_menu) {//更多
            if (menuListener != null) {
                menuListener.onMoreClick(view);
            }
        } else if (view.getId() == R.id.iv_share_menu) {//分享
            if (menuListener != null) {
                menuListener.onShareClick(view);
            }
        }
    }

    @Override
    public void onSeekChanged(int seekLength) {
        // Brightness is kept as a percent in the inherited widthOffset; the swipe amount is added
        // and the sum clamped to 0–100, e.g. 95 plus 10 gives 100.
        int Brightness = widthOffset + seekLength;
        if (Brightness > 100) {
            Brightness = 100;
        }
        if (Brightness < 0) {
            Brightness = 0;
        }
        // When clamping leaves the level unchanged, such as swiping further past 100, only the
        // overlay is refreshed and nothing is written.
        if (Brightness == widthOffset) {
            showOverlayText(context.getString(R.string.player_brightness) + Brightness);
        } else {
            widthOffset = Brightness;
            ContentResolver resolver = context.getContentResolver();
            // The system setting uses a 0–255 scale, so 100 percent becomes 255 and 50 becomes 127
            // by integer division.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, Brightness * 255 / 100);

            // The cast requires context to be an Activity.
            WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
            float localFloat = Brightness / 100.0F;
            // A window value of 0 is not written, so at 0 percent only the system setting changes.
            if ((localFloat > 0.0F) && (localFloat <= 1.0F)) {
                params.screenBrightness = localFloat;
            }
            ((Activity) context).getWindow().setAttributes(params);
            showOverlayText(context.getString(R.string.player_brightness) + Brightness);
        }
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setPlaybackListener(PlayerControlsView.PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public void onProgressChanged(int progressChange) {

        // Volume is kept as a percent in the inherited heightOffset and clamped to 0–100 in the
        // same way as brightness.
        int Progress = heightOffset + progressChange;
        if (Progress > 100) {
            Progress = 100;
        }
        if (Progress < 0) {
            Progress = 0;
        }
        if (Progress == heightOffset) {
            showOverlayText(context.getString(R.string.volume_hint) + Progress);
        } else {
            heightOffset = Progress;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxv = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The percent is scaled to the stream's step range with integer division; e.g. a max
            // of 15 at 50 percent gives step 7.
            int currentProgress = maxv * Progress / 100;
            // Flags of 0 change the music stream volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentProgress, 0);
            showOverlayText(context.getString(R.string.volume_hint) + Progress);
        }
    }

    private void showOverlayText(String txt) {
        // The overlay stays visible until onIdle hides it.
        lightVolumeView.setVisibility(View.VISIBLE);
        lightVolumeView.setText(txt);
        refreshHandler.sendEmptyMessage(4);
    }

    public void setDownloadListener(PlayerControlsView.DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void onIdle() {
        lightVolumeView.setVisibility(View.GONE);
    }

    public void setRateText(String text) {
        rateView.setText(text);
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setDownloadVisibility(int visibility) {
        downloadButton.setVisibility(visibility);
    }

    public void setVideoTime(String time) {
        videoTimeView.setText(time);
    }

    /**
     * The more and share buttons always get the same visibility.
     */
    public void setMenuVisibility(int visibility) {
        moreMenuButton.setVisibility(visibility);
        shareMenuButton.setVisibility(visibility);
    }

    public void setRateVisibility(int visibility) {
        rateView.setVisibility(visibility);
    }

    /**
     * Takes a drawable resource id; pause clicks do not change the icon themselves, so callers set
     * it here.
     */
    public void setPauseIcon(int icon) {
        pauseButton.setImageResource(icon);
    }

    /**
     * Returns the progress last set by scheduleRefresh, after its clamping.
     */
    public long getProgressTime() {
        return progressTime;
    }

    //下载回调
    public interface DownloadListener {
        /**
         * Called on a download button click, only if this listener was set.
         */
        public void onDownloadClick();
    }

    /**
     * Receives playback button clicks with the clicked view; the video view argument is always
     * null when called from onClick.
     */
    public interface PlaybackListener {
        //上一个视频
        public void onLastClick(View view, VVideoView vVideoView);

        public void onPauseClick(View view, VVideoView vVideoView);

        //退出当前播放
        public void onBackClick(View view, VVideoView vVideoView);

        //下一个视频
        public void onNextClick(View view, VVideoView vVideoView);

    }

    /**
     * Receives the more and share button clicks along with the clicked view.
     */
    public interface MenuListener {
        // 进入分享页面
        public void onShareClick(View view);

        public void onMoreClick(View v);
    }

}
