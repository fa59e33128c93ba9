package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.cam.pelnoren_app.R;

import app.core.AppServices;
import app.device.Device;
import app.player.AbsMediaPlayer;
import gps.GpsRmcInfo;
import gps.GpsTrack;
import gps.IntHolder;

/**
 * The player's video frame: the SurfaceView the player draws on, the cover shown before the first
 * picture, the last snapshot, the rear-camera tile, the speed, warning and sharing texts, and the
 * landscape menus (image quality, display mode, the local player's more-menu). A single tap goes to
 * the listener of setOnSingleClickListener; a pinch zooms the picture while zoomEnabled.
 */
public class FrameSurfaceView extends AbsFrameView<SurfaceView> {
    private static final long SNAPSHOT_SHOW_MS = 5000;
    /** A remote button reporting less battery than this (percent) gets a warning. */
    private static final int BUTTON_BATTERY_LOW = 20;
    public boolean zoomEnabled;
    public boolean isLandscape;
    public VNetworkImageView coverImage;
    private AbsMediaPlayer mpLib;
    private MediaControllerBase mediaCtrl;
    private OnClickListener singleClickListener;
    private View surfaceParent;
    private ImageView snapshotView;
    private TextView childView;
    private TextView gpsView;
    private TextView warnView;
    private TextView shareView;
    private boolean gpsInfoVisible;
    private boolean sportSpeedHidden;
    private boolean storageWarn;
    private boolean batteryWarn;
    private PopupWindow menu;
    private float zoom = 1f;

    public FrameSurfaceView(Context context) {
        super(context, R.layout.frame_surface_view_lay);
        init(context);
    }

    public FrameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.frame_surface_view_lay);
        init(context);
    }

    public FrameSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, R.layout.frame_surface_view_lay);
        init(context);
    }

    private void init(Context context) {
        surfaceParent = findViewById(R.id.surface_parent);
        coverImage = findViewById(R.id.frame_cover_image);
        snapshotView = findViewById(R.id.frame_snapshot_image);
        childView = findViewById(R.id.frame_child_text);
        gpsView = findViewById(R.id.frame_gps_text);
        warnView = findViewById(R.id.frame_warn_text);
        shareView = findViewById(R.id.frame_share_text);
        final GestureDetector taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleClickListener != null) {
                    singleClickListener.onClick(FrameSurfaceView.this);
                }
                return true;
            }
        });
        final ScaleGestureDetector pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
        contentLayout.setOnTouchListener((v, event) -> {
            if (zoomEnabled) {
                pinch.onTouchEvent(event);
            }
            return taps.onTouchEvent(event);
        });
    }

    private void setZoom(float value) {
        zoom = Math.max(1f, Math.min(4f, value));
        surfaceParent.setScaleX(zoom);
        surfaceParent.setScaleY(zoom);
    }

    public void setMediaPlayerLib(AbsMediaPlayer mpLib) {
        this.mpLib = mpLib;
    }

    public void setMediaCtrl(MediaControllerBase mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    public void setOnSingleClickListener(OnClickListener listener) {
        this.singleClickListener = listener;
    }

    /**
     * With active, the frame follows the given configuration; without, the page is leaving and
     * the frame's menus close.
     */
    public void onOrientationChanged(boolean active, Configuration config) {
        if (active && config != null) {
            isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (!isLandscape) {
                setZoom(1f);
                dismissMenu();
            }
        } else {
            dismissMenu();
        }
    }

    @Override
    public void onBeforeModeChange() {
        dismissMenu();
    }

    @Override
    public void onAfterModeChange() {
        if (mpLib != null) {
            mpLib.requestRefresh();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mpLib != null) {
            mpLib.requestRefresh();
        }
    }

    public void showSnapshot(String path) {
        snapshotView.setImageBitmap(ImgUtils.getImageThumbnail(path, snapshotView.getLayoutParams().width,
                snapshotView.getLayoutParams().height));
        snapshotView.setVisibility(VISIBLE);
        callbacks.removeCallbacksAndMessages(null);
        callbacks.postDelayed(() -> snapshotView.setVisibility(GONE), SNAPSHOT_SHOW_MS);
    }

    /** The other camera of a front/rear pair, shown as a tile; null hides it. */
    public void updateChildPlayer(Device child) {
        if (child == null) {
            childView.setVisibility(GONE);
        } else {
            childView.setText(child.getShowName());
            childView.setVisibility(VISIBLE);
        }
    }

    public void updateStorageWarn(Device dev) {
        storageWarn = dev != null && !dev.isStorageOk();
        showWarn();
    }

    /** The remote button's battery, in percent, as the camera last reported it. */
    public void updateBatteryWarn(Device dev) {
        batteryWarn = dev != null && dev.params.gpsStatus > 0 && dev.params.gpsStatus < BUTTON_BATTERY_LOW;
        showWarn();
    }

    private void showWarn() {
        if (storageWarn) {
            warnView.setText(R.string.live_storage_warn);
        } else if (batteryWarn) {
            warnView.setText(R.string.live_button_battery_low);
        }
        warnView.setVisibility(storageWarn || batteryWarn ? VISIBLE : GONE);
    }

    public void setGpsInfoVisibility(boolean visible) {
        gpsInfoVisible = visible;
        updateGpsView();
    }

    public void setSportSpeedHidden(boolean hidden) {
        sportSpeedHidden = hidden;
        updateGpsView();
    }

    /** GPS state 1 or 2 has a position to show; the rest (none, 0, 3) has not. */
    public void setPlayState(IntHolder gpsState, boolean landscape) {
        isLandscape = landscape;
        if (gpsState == null || (gpsState.value != 1 && gpsState.value != 2)) {
            gpsView.setText("");
        }
        updateGpsView();
    }

    private void updateGpsView() {
        boolean show = gpsInfoVisible && !sportSpeedHidden && gpsView.getText().length() > 0;
        gpsView.setVisibility(show ? VISIBLE : GONE);
    }

    /** No track: no speed to show. */
    public void showTrack(GpsTrack track) {
        if (track == null) {
            gpsView.setText("");
            updateGpsView();
        }
    }

    public void showPoint(GpsRmcInfo point) {
        gpsView.setText(point != null && point.hasSpeed ? getContext().getString(R.string.live_speed, point.getSpeed() / 1000f) : "");
        updateGpsView();
    }

    /** A play time with no GPS point: no speed to show. */
    public void setPlayTime(long timeMs) {
        gpsView.setText("");
        updateGpsView();
    }

    public void updateShareDuration() {
        Device dev = AppServices.getInstance().deviceManager.getCurrentDevice();
        if (dev != null && dev.vodDevice.isSharing()) {
            shareView.setText(getContext().getString(R.string.live_share_duration, dev.vodDevice.shareInfo.getShareDurationStr()));
            shareView.setVisibility(VISIBLE);
        } else {
            shareView.setVisibility(GONE);
        }
    }

    public boolean isPopupShowing() {
        return menu != null && menu.isShowing();
    }

    public void dismissMenu() {
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
    }

    /** Image quality 0 high, 1 middle, 2 low; a choice is set on the camera by the controller. */
    public void showQualityMenu(int current) {
        showChoiceMenu(R.array.live_image_qualities, current, 5);
    }

    /** Display mode 0 is 16:9, 1 is 24:10. */
    public void showDisplayModeMenu(int current) {
        showChoiceMenu(R.array.live_display_modes, current, 3);
    }

    private void showChoiceMenu(int itemsRes, int current, final int requestId) {
        dismissMenu();
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xCC000000);
        String[] items = getResources().getStringArray(itemsRes);
        for (int i = 0; i < items.length; i++) {
            final int choice = i;
            TextView item = new TextView(getContext());
            item.setText(items[i]);
            item.setPadding(32, 20, 32, 20);
            item.setTextColor(i == current ? 0xFF33B5E5 : 0xFFFFFFFF);
            item.setOnClickListener(v -> {
                dismissMenu();
                if (choice != current && mediaCtrl instanceof PlayerMediaController) {
                    ((PlayerMediaController) mediaCtrl).runCommand(requestId, choice, null);
                }
            });
            list.addView(item);
        }
        showMenu(list);
    }

    /** The local player's more-menu; its items go to the controller, and editing needs an editable file. */
    public void showMoreMenu(boolean show, boolean editable) {
        dismissMenu();
        if (!show) {
            return;
        }
        View more = inflate(getContext(), R.layout.player_local_more_menu_layout, null);
        more.findViewById(R.id.more_menu_filter_layout).setVisibility(editable ? VISIBLE : GONE);
        int[] items = {R.id.more_menu_filter_layout, R.id.more_menu_report_layout, R.id.more_menu_delete_layout, R.id.root};
        for (int id : items) {
            more.findViewById(id).setOnClickListener(v -> {
                dismissMenu();
                if (mediaCtrl != null) {
                    mediaCtrl.onPlayerClick(v, null);
                }
            });
        }
        more.setBackgroundColor(0xCC000000);
        showMenu(more);
    }

    private void showMenu(View content) {
        menu = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menu.setOutsideTouchable(true);
        menu.showAtLocation(this, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
    }
}
