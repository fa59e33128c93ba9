/*
 * Plays a fixed H.265 sample file from the default video directory in a 16:9 surface sized to the
 * screen's shorter side, with a seek bar and current and total time labels. onCreate sizes the
 * views, starts playback at position 0, wires the listeners and makes the first progress update.
 * updateProgress then reschedules itself through uiHandler message 2 every second unless a seek
 * drag is in progress. Message 265 comes through the EventHandler that uiHandler is added to; it
 * sets prepared and stops the ticking with the bar at full duration. onStop records the stop so
 * onResume can replay from savedPlayTime, and release unhooks the handler and destroys the
 * surface.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.PlaySurfaceView;

import org.videolan.libvlc.EventHandler;

import app.album.DeviceAdvancedFragment;
import app.player.AbsMediaPlayer;
import app.status.StorageManager;
import app.ui.ImmersiveHelper;
import app.ui3.WeakOwnerHandler;

public class H265PreviewActivity extends AbsActionbarActivity {

    private static final String TAG = H265PreviewActivity.class.getSimpleName();

    private PlaySurfaceView playSurfaceView;

    private TextView currentTimeText;

    private TextView totalTimeText;

    private SeekBar timeSeekBar;

    private String videoPath;

    /**
     * Length in milliseconds as the player reports it; it stays 0 and is queried again on each
     * updateProgress until the player returns a positive value.
     */
    private long duration;

    /**
     * Updated on every updateProgress tick, so it can lag the real position by up to one second.
     */
    private long savedPlayTime;         // 保存用于返回时继续播放

    private boolean seeking;                // 是否正在 seek
    /**
     * Set by message 265 and cleared by a pause click; the pause click only refreshes progress
     * while it is set.
     */
    private boolean prepared;
    private boolean wasStopped;             // 是否停止播放

    /**
     * Message 2 drives the one-second progress tick. Message 265 sets prepared, cancels any
     * pending tick and pins the bar at duration, so the display stops advancing until something
     * calls updateProgress again.
     */
    private WeakOwnerHandler<H265PreviewActivity> uiHandler = new WeakOwnerHandler<H265PreviewActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 265:
                    prepared = true;
                    uiHandler.removeMessages(2);
                    timeSeekBar.setProgress((int) duration);
                    totalTimeText.setText(formatTime(duration));
                    break;
                case 2:
                    updateProgress();
                    break;

            }
        }
    };

    private PlaySurfaceView.PlayClickListener playClickListener = new PlaySurfaceView.PlayClickListener() {

        @Override
        public void onParentClick(View v, PlaySurfaceView parent) {

        }

        @Override
        public void onPauseClick(View v, PlaySurfaceView parent) {
            // Clears prepared and restarts the tick, so a pause click resumes the progress display
            // after message 265 stopped it; further clicks do nothing until 265 arrives again.
            if(prepared) {
                prepared = false;
                updateProgress();
            }
        }

        @Override
        public void onLoadViewClick(View v, PlaySurfaceView parent) {

        }
    };

    private EventHandler eventHandler;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            VLog.v(TAG, "onProgressChanged");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            VLog.v(TAG, "onStartTrackingTouch");
            // Makes updateProgress skip rescheduling, so the tick loop halts while the user drags.
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            VLog.v(TAG, "onStopTrackingTouch");
            seeking = false;
            AbsMediaPlayer player = playSurfaceView.getMediaPlayer();
            if (player != null) {
                // Progress shares units with duration because setMax used it, so it goes straight
                // to seekTo; the player is then paused if it was playing.
                player.seekTo(seekBar.getProgress());
                if (!player.isPaused()) {
                    player.pause();
                }
            }
            // Restarts the tick loop now that seeking is false.
            updateProgress();
        }
    };

    private void setupPlayer() {
        playSurfaceView.setHwDecodeMode(true);
        playSurfaceView.setSupportPause(true);
        playSurfaceView.setPlayLoop(false);
        // Starts from position 0 with hardware decoding, pausing allowed and no looping.
        playSurfaceView.playVideo(videoPath, 0L, null);
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h265_preview);
        getSupportActionBar().setTitle(R.string.h265_preview_title);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, android.R.color.black));
        ImmersiveHelper.applyImmersive(this, getResources().getColor(android.R.color.black));
        videoPath = StorageManager.videoDefaultDir + "h265.mp4";
        bindViews();
        setupPlayer();
        initListener();
        updateProgress();
    }

    private void bindViews() {
        playSurfaceView = (PlaySurfaceView) findViewById(R.id.play_surface_view);
        currentTimeText = (TextView) findViewById(R.id.tv_h265_current_time);
        totalTimeText = (TextView) findViewById(R.id.tv_h265_total_time);
        timeSeekBar = (SeekBar) findViewById(R.id.time_seek_bar);
        RelativeLayout rlSurfaceLayout = findViewById(R.id.rl_surface_layout);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        //竖屏
        int width = Math.min(w, h);
        // The width is the screen's shorter side, so the size is the same in either orientation;
        // for example 1080x2340 gives 1080 wide and 1080*9/16 = 607 high after integer division.
        int height = width * 9 / 16;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playSurfaceView.getLayoutParams();
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)rlSurfaceLayout.getLayoutParams();
        params.height = height;
        params.width = width;
        // Only the height of the surrounding layout is changed; its width stays as the layout file
        // sets it.
        layoutParams2.height = height;
        playSurfaceView.setLayoutParams(params);
        rlSurfaceLayout.setLayoutParams(layoutParams2);
        playSurfaceView.setSurfaceViewSize(width, height);
    }

    private void updateProgress() {
        // Removes any pending tick first, so calls from several places never leave more than one
        // update scheduled.
        uiHandler.removeMessages(2);
        AbsMediaPlayer player = playSurfaceView.getMediaPlayer();
        // Duration is fetched lazily because the player may not know it yet; while it is 0 or
        // negative the query repeats on each tick.
        if(duration <= 0) {
            duration = player.getDuration();
            timeSeekBar.setMax((int) duration);
            totalTimeText.setText(formatTime(duration));
        }
        long play = player.getCurrentPosition();
        // At or past the end, the shown position is clamped to the player's reported duration.
        if(play >= duration) {
            play = player.getDuration();
        }
        savedPlayTime = play;
        timeSeekBar.setProgress((int) play);
        currentTimeText.setText(formatTime(play));
        if(!seeking) {
            uiHandler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    private String formatTime(long time) {
        // Drops the sign and any hours: 3,725,000 ms gives 3725 s, minute 62 % 60 = 2 and second
        // 5, shown as 02:05.
        long seconds = Math.abs(time) / 1000;
        int minute = (int) (seconds / 60 % 60);
        int second = (int) (seconds % 60);
        return String.format("%02d:%02d", minute, second);
    }

    private void initListener() {
        playSurfaceView.setOnPlayClickListener(playClickListener);
        timeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        eventHandler = EventHandler.getInstance();
        // Adds uiHandler to the shared EventHandler; release must remove it again.
        eventHandler.addHandler(uiHandler);
        findViewById(R.id.btn_open_h265).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openH265();
            }
        });
    }

    private void openH265() {
        // Hands the key_open_h265 flag back to the caller with RESULT_CANCELED, then closes.
        Intent intent = new Intent(this, DeviceAdvancedFragment.class);
        intent.putExtra("key_open_h265", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Can run from onStop when finishing and again from onDestroy; eventHandler is nulled after
     * removal so the second call skips that step, while cancelAll and destroy run both times.
     */
    private void release() {
        if(eventHandler != null) {
            eventHandler.removeHandler(uiHandler);
            eventHandler = null;
        }
        if(uiHandler != null) {
            uiHandler.cancelAll();
        }
        if(playSurfaceView != null) {
            playSurfaceView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only replays after an onStop; the first onResume after onCreate skips this, since
        // setupPlayer already started playback.
        if(wasStopped) {
            VLog.v(TAG, "on Resume current play time = " + savedPlayTime);
            wasStopped = false;
            String urlPremium = playSurfaceView.getPlayingUrl();
            AbsMediaPlayer player = playSurfaceView.getMediaPlayer();
            if(player != null && !StringUtils.isEmpty(urlPremium)) {
                // Hands savedPlayTime to the player through setOption when a playing URL is known.
                player.setOption(urlPremium,2, savedPlayTime);
            }
            // Replays from savedPlayTime and restarts the progress tick at once.
            playSurfaceView.playVideo(urlPremium, savedPlayTime, null);
            uiHandler.sendEmptyMessage(2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the stop so the next onResume replays; savedPlayTime already holds the position
        // from the last tick.
        wasStopped = true;
        VLog.v(TAG, "on Stop save current play time = " + savedPlayTime);
        // When finishing, playback is released here rather than only in onDestroy.
        if (isFinishing()) {
            release();
        }
    }
}
