package com.bririrex.app.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririrex.app.sdk.utils.ImgUtils;
import com.cam.pelnoren_app.R;

import app.ui3.WeakOwnerHandler;
import gps.IntHolder;

/**
 * The portrait panel under the live picture: the title, the controls that work in portrait
 * (snapshot, record, microphone, front/rear switch: their taps go to the media controller, as the
 * same buttons of the landscape controls do), the recording and microphone states, the H.265 tag
 * and warning, and the last snapshot. It is shown in portrait only.
 */
public class FrameVerticalShowView extends LinearLayout {
    private static final long SNAPSHOT_SHOW_MS = 5000;
    private MediaControllerBase mediaCtrl;
    private TextView titleView;
    private TextView recordView;
    private TextView micView;
    private View controls;
    private View h265Warn;
    private ImageView snapshotView;
    private final WeakOwnerHandler<FrameVerticalShowView> handler = new WeakOwnerHandler<FrameVerticalShowView>(this) {
    };

    public FrameVerticalShowView(Context context) {
        super(context);
        init(context);
    }

    public FrameVerticalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrameVerticalShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.frame_vertical_show_view_lay, this);
        titleView = findViewById(R.id.vertical_title);
        controls = findViewById(R.id.vertical_controls);
        recordView = findViewById(R.id.player_menu_rec);
        micView = findViewById(R.id.menu_player_mic);
        h265Warn = findViewById(R.id.vertical_h265_warn);
        snapshotView = findViewById(R.id.vertical_snapshot);
        OnClickListener toController = v -> {
            if (mediaCtrl == null) {
                return;
            }
            if (v.getId() == R.id.media_switch_btn) {
                mediaCtrl.onPlayerClick(v, null);
            } else {
                mediaCtrl.onClick(v);
            }
        };
        findViewById(R.id.menu_snapshot_mode_layout).setOnClickListener(toController);
        recordView.setOnClickListener(toController);
        micView.setOnClickListener(toController);
        findViewById(R.id.media_switch_btn).setOnClickListener(toController);
    }

    public void setMediaCtrl(MediaControllerBase mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setControlsVisible(boolean visible) {
        controls.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Shown in the live view in portrait, hidden in landscape, where the full-screen controls take
     * over; the local and network players' own controls have none of its buttons.
     */
    public void updateState(IntHolder gpsState, boolean landscape) {
        setVisibility(landscape || !(mediaCtrl instanceof LiveMediaController) ? GONE : VISIBLE);
    }

    public void updateRecordStatus(boolean recording) {
        recordView.setSelected(recording);
        recordView.setText(recording ? R.string.live_recording : R.string.live_not_recording);
    }

    public void setMicState(boolean on) {
        micView.setSelected(on);
        micView.setText(on ? R.string.live_mic_on : R.string.live_mic_off);
    }

    public void showH265Warn() {
        h265Warn.setVisibility(VISIBLE);
    }

    public void hideH265Warn() {
        h265Warn.setVisibility(GONE);
    }

    public void showSnapshot(String path) {
        snapshotView.setImageBitmap(ImgUtils.getImageThumbnail(path, snapshotView.getLayoutParams().width,
                snapshotView.getLayoutParams().height));
        snapshotView.setVisibility(VISIBLE);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> snapshotView.setVisibility(GONE), SNAPSHOT_SHOW_MS);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        mediaCtrl = null;
    }
}
