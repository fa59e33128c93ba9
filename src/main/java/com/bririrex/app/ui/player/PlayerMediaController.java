/*
 * Runs the on-screen controls for a camera player. It adds a thumbnail strip, a time seek bar, an
 * optional crop seek bar and menu buttons that read and write device parameters. The thumbnail
 * cache feeds the strip through onThumbsChanged, and two service registrations feed msgArrival.
 * initLayout binds the views and adds those registrations, and release removes them.
 * inPlaybackSeek is the shared switch, set only in updateControlsVisibility; seeking, refresh
 * scheduling, info updates, control updates and layout sizing all branch on it. Device reads and
 * writes run in AsyncTasks, and the results go into the device's params and button icons on the UI
 * thread.
 */
package com.bririrex.app.ui.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.PlaybackVideoListActivity;
import com.bririrex.app.ui.activity.VideoCropActivity;
import com.bririrex.app.ui.widget.TimeSeekbar;
import com.bririrex.app.ui.widget.ChoiceListAdapter;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import dialog.BottomDialog;
import dialog.ShareDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import app.callback.ResultCallback;
import codec.MediaUtils;
import app.command.CommandResult;
import app.command.JsonRequest;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device.DeviceMaps;
import app.device.DeviceParams;
import app.media.DeviceRecord;
import app.media.ImageItem;
import app.device.handler.DeviceFlags;
import gallery.GalleryAdapter;
import gps.IntHolder;
import app.livevideo.EventListener;
import app.livevideo.ThumbCache.ThumbInfo;
import app.livevideo.ThumbCache.ThumbListener;
import app.player.AbsMediaPlayer;

import app.service.MsgListener;
import app.device3.PhoneManager;
import app.playback.DevFileInfo;
import app.playback.PlaybackFileInfo;
import app.status.StorageManager;
import app.config2.DeviceSupport;
import app.welneria.FlagHolder;
import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;

/**
 * 播放控制窗口
 */
public class PlayerMediaController extends LiveMediaController implements ThumbListener, MsgListener {

  private static final String TAG = "VyLiveMediaCtrller";

  /** 视频裁剪按钮 */
  private ImageView videoCropButton;

  /** 内容区 */
  private View contentAreaLayout;

  /** 控制栏 */
  private View controlBarLayout;

  /** 右侧菜单 */
  private View rightMenuLayout;
  /** 右侧菜单 */
  private View rightMenuJacLayout;

  /** 播放文件流 */
  private CoverFlow playbackFlow;

  /** 播放文件流Adapter */
  private GalleryAdapter thumbAdapter;

  /** 关闭按钮 */
  private ImageView thumbCloseButton;
  /** 文件流空白部分 */
  private View playbackFlowOutLayout;
  /**
   * Shares its slot with cropSeekBar. With crop enabled, lifting a finger off the strip hides this
   * layout and shows the crop bar, and closing the strip through applyPlaybackState swaps them
   * back.
   */
  private View playSeekbarLayout;

  /** 文件下载按钮 */
  protected ImageView downloadFileButton;
  /** 图片视频同拍按钮 */
  private ImageView picOnVideoButton;
  /** 显示模式按钮 */
  private ImageView displayModeButton;
  /** 视频画质按钮 */
  private ImageView videoQualityButton;
  /** 视频裁剪按钮 */
  protected ImageView cropButton;

  /**
   * Anchor for the playback quality choice popup opened from onClick; the popup itself is held in
   * captureThumbPopup.
   */
  private LinearLayout playback2kQualityLayout;

  /**
   * Shows the ND or HD label that matches mediaInfo.playbackNd. updateQualityText and the choice
   * popup's item click both write it.
   */
  private TextView playback2kQualityText;
  /** 共享摄像按钮 */
  private ImageView shareCameraButton;

  /** 停止共享按钮 */
  private ImageView stopShareButton;
  /** 录音开关图标 */
  private ImageView recodeModeButton;

  /**
   * Set only through setFrameVerticalShowView. It is read when device settings arrive (mic state)
   * and by the portrait branch of the thumb close click.
   */
  private FrameVerticalShowView frameVerticalShowView;

  /** 文件流显示中 */
  private boolean inPlaybackSeek = false;
  /** 有视频缩略图 */
  private boolean hasThumbs = false;

  /** 文件流等待设置 */
  private ThumbInfo pendingSeekThumb = null;

  /**
   * Screen position anchor for the H.265 popup: showH265Warning places the popup so that its right
   * edge meets this icon's left edge.
   */
  private ImageView h265WarnIcon;
  /** 标题栏总高度 */
  private int verticalTitleHeight;

  /**
   * Non-null only while a popup built by showH265Warning exists; dismissH265Popup clears it after
   * dismissing.
   */
  private PopupWindow h265WarnPopup;
  /**
   * Status bar height in pixels, read once in initLayout and subtracted from the long screen side
   * in updateLayoutForMode.
   */
  private int statusBarHeight;
  private int verticalGpsLayoutHeight;
  /**
   * When true, showH265Warning returns without showing anything. Tapping the icon while the popup
   * shows sets it; tapping while hidden clears it and shows the popup.
   */
  private boolean h265WarnDismissed = false;

  /**
   * 视频总时长
   */
  private long totalPlaybackDurationValue = 0;
  /**
   * Last list handed to setPlaybackRecords. It is kept even when seekBar is still null, so
   * updatePlayState and the crop click can later check it for null or empty.
   */
  private List<PlaybackFileInfo> playbackRecords;

  public PlayerMediaController(AbsActionbarActivity activity, AbsMediaPlayer player, View parent) {
    // Only stores the collaborators through the base class; no view of this class is bound until
    // initLayout runs.
    super(activity, player, parent);
  }

  @Override
  public void release() {
    // After the base release, it drops the thumbnail listener and both service registrations made
    // in initLayout, so no further thumb or message callbacks reach this controller.
    super.release();
    thumbCache.unregisterListener(this);
    AppServices.getInstance().liveVideoService.unregister(this);
    AppServices.getInstance().deviceManager.unregister(this);
  }

  @Override
  public void onProgress(int progress, long seekTime) {
    super.onProgress(progress, seekTime);
    // Besides the base handling, it reports the seek time to the activity through onMsg, using
    // android.R.attr.label as the message key.
    activity.onMsg(android.R.attr.label, seekTime);
  }

  @Override
  public void seekToTime(long time) {
    // While the thumbnail strip is open, requested seeks are dropped, not queued. A seek sent
    // through message 16 at that time is lost.
    if (inPlaybackSeek) {
      return;
    }
    super.seekToTime(time);
  }

  @Override
  public boolean canAutoHide() {
    // The global keepShowing flag overrides the base rule, so the controls stay up whatever the
    // base class decides.
    if (FlagHolder.keepShowing) {
      return false;
    }
    return super.canAutoHide();
  }

  /**
   * 更新缩略图列表显示区域的大小
   */
  public void updateThumbSize() {
    // Fits a fixed number of thumbs across the screen: 8 in landscape and 5 in portrait, at a
    // 160:96 aspect. Example, landscape 2400x1080: 2400/8 = 300 wide and 300*96/160 = 180 high.
    // Portrait 1080x2400: 1080/5 = 216 wide and 20736/160 truncates to 129 high.
    DisplayMetrics dm = ScreenUtils.getDisplayMetrics(activity);
    int w = dm.widthPixels;
    int h = dm.heightPixels;
    int imgW = 0;
    int count = 5;
    int or = activity.getResources().getConfiguration().orientation;
    if (or == Configuration.ORIENTATION_LANDSCAPE) {
      // The longer side is taken in landscape and the shorter in portrait, so the result does not
      // depend on whether the metrics report width and height swapped.
      imgW = w >= h ? w : h;
      count = 8;
    } else {
      imgW = w >= h ? h : w;
      count = 5;
    }
    imgW = imgW / count;
    int imgH = imgW * 96 / 160;
    // Before initLayout creates the adapter, the size is computed and discarded.
    if (thumbAdapter != null) {
      VLog.v(TAG, "updateThumbImgSize," + "width:" + imgW + ",desHeight:" + imgH);
      thumbAdapter.setItemSize(imgW, imgH);
    }
  }

  @Override
  public boolean dismissWithCallback(boolean isUserDismiss, final ResultCallback callback) {
    // Returns true only when nothing else had to be closed. Each open layer (overlay popup,
    // thumbnail strip, surface menu) is closed in turn and forces false. The controller itself is
    // dismissed only on a true result.
    boolean ret = true;

    if (overlayPopup != null && overlayPopup.isShowing()) {
      overlayPopup.dismiss();
      ret = false;
    }

    if (inPlaybackSeek) {
      // With crop enabled and a finger still on either seek bar, the whole dismissal is refused
      // and returns early, so the callback is not called.
      if (cropEnabled
          && ((cropSeekBar != null && cropSeekBar.touching) || ((TimeSeekbar) seekBar).touching)) {
        return false;
      } else {
        // Closing the strip first clears inPlaybackSeek, so the scheduleInfoUpdate below takes the
        // base path instead of the strip's 500 ms message. The seek bar also goes back to
        // seekProgress, discarding any position scrubbed while the strip was open.
        applyPlaybackState(false, false, false);
        seekBar.setProgress(seekProgress);
        ret = false;
        scheduleInfoUpdate();
      }
    }
    if (isOverlayShowing()) {
      clearPlaybackFrame();
      ret = false;
    }

    if (overlayPopup != null && overlayPopup.isShowing()) {
      overlayPopup.dismiss();
      ret = false;
    }

    if (ret && this.isShowing()) {
      this.dismiss(isUserDismiss);
    }

    // On every path that reaches here, the callback receives false, whatever the return value is.
    if (callback != null) {
      callback.callBack(false);
    }

    return ret;
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    super.onVisibilityChanged(visible);
    // A thumb picked in the strip is committed when the controls hide while the activity is on
    // screen. This must run before updateControlsVisibility below, because that call clears
    // inPlaybackSeek and the check here would then fail.
    if (pendingSeekThumb != null && !visible && activity.isActivityShow()) {
      if (inPlaybackSeek) {
        confirmCurrentPlaybackPosition();
      }
    }
    // Runs on every visibility change, shown or hidden, and always closes the strip with the time
    // label hidden. The pending thumb is then cleared.
    updateControlsVisibility(false, false);
    pendingSeekThumb = null;

    if (frameLayout != null) {
      frameLayout.setOsdShow(false);
    }

    // Crop bar popups are closed on every visibility change, as long as crop is enabled and the
    // bar exists.
    if (cropEnabled && cropSeekBar != null) {
      cropSeekBar.dismissPopups();
    }
  }

  /**
   * 设置视频流列表
   */
  @Override
  public void onThumbsChanged(final List<ThumbInfo> list) {
    VLog.v(TAG, "updateThumb: " + list.size() + "play seekbar max:" + seekBar.getMax());
    ThumbInfo[] thumbs = null;
    int len = list.size();
    if (list.size() > 0) {
      // toArray into an array one longer than the list fills the first len slots. The spare slot
      // then receives the live thumb. Example: 3 thumbs give an array of 4, with the live entry at
      // index 3 and time Integer.MAX_VALUE, the same value indexOfTime returns for live.
      thumbs = list.toArray(new ThumbInfo[len + 1]);
      // 末尾追加直播缩略图
      ThumbInfo thumb = new ThumbInfo("/assets/live_thumb.png", Integer.MAX_VALUE);
      thumb.live = true;
      thumbs[len] = thumb;
      hasThumbs = true;
    } else {
      thumbs = new ThumbInfo[0];
      // No thumbnails (a camera without them has none): the bar still has the recordings, as
      // setPlaybackRecords and updatePlayState say, whichever of them is heard last
      hasThumbs = playbackRecords != null && !playbackRecords.isEmpty();
    }
    postThumbUpdate(false);

    final ThumbInfo[] finalThumbs = thumbs;
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        // The selection is read before setItems replaces the data. It is restored by the thumb's
        // time in a second posted task. With no prior selection, the strip jumps to the last item,
        // the live thumb, or to index -1 when the new list is empty.
        final Object selected = playbackFlow.getSelectedItem();
        thumbAdapter.setItems(finalThumbs);
        if (selected != null && uiHandler != null) {
          uiHandler.post(new Runnable() {

            @Override
            public void run() {
              int pos = thumbAdapter.indexOfId((((ThumbInfo) selected).time));
              playbackFlow.setSelection(pos, false);
            }
          });
        } else {
          playbackFlow.setSelection(finalThumbs.length - 1, false);
        }
      }
    });
  }

  /**
   * 初始化布局
   */
  @Override
  protected void initLayout() {
    // The base layout runs first; the lookups below read from the inherited view and cast the
    // inherited seekBar.
    super.initLayout();
    // 裁剪按钮
    cropHintView = videoCropButton = (ImageView) view.findViewById(R.id.video_crop_btn);
    cropSeekBar = (TimeCropSeekBar) view.findViewById(R.id.crop_seekbar_lay);
    // Crop listeners are wired only when crop is enabled and the layout provides the crop bar;
    // otherwise cropSeekBar may stay null.
    if (cropEnabled && cropSeekBar != null) {
      setupCropSeekListeners();
    }
    videoCropButton.setOnClickListener(this);

    // 右侧布局
    contentAreaLayout = view.findViewById(R.id.content_area_layout);
    controlBarLayout = view.findViewById(R.id.control_bar_lay);
    rightMenuLayout = view.findViewById(R.id.ctrl_menu_right);
    rightMenuJacLayout = view.findViewById(R.id.ctrl_menu_right_jac);
    playSeekbarLayout = view.findViewById(R.id.paly_seekbar_lay);
    view.findViewById(R.id.center_vertical_line);
    playbackFlowOutLayout = view.findViewById(R.id.playback_flow_out);
    thumbCloseButton = (ImageView) view.findViewById(R.id.thumb_close);
    thumbCloseButton.setOnClickListener(this);

    // 文件流初始化及监听
    playbackFlow = (CoverFlow) view.findViewById(R.id.playback_flow);
    // Item size is set on the adapter before the CoverFlow receives it, so the first layout
    // already uses the computed size.
    thumbAdapter = new GalleryAdapter(activity);
    thumbAdapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
    this.updateThumbSize();
    playbackFlow.setAdapter(thumbAdapter);

    thumbCache.registerListener(this, true);

    // These two message ids are the cases handled in msgArrival; release unregisters both.
    AppServices.getInstance().liveVideoService.register(264450, this);
    AppServices.getInstance().deviceManager.register(265221, this);

    playbackFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // Only a tap on the item already centred commits the seek and closes the controls; taps on
        // other positions do nothing in this listener.
        if (pos >= 0 && pos == playbackFlow.getSelectedItemPosition()) {
          confirmCurrentPlaybackPosition();
          dismiss(true);
          if (cropEnabled && cropSeekBar != null) {
            cropSeekBar.dismissPopups();
          }
        }
      }
    });
    playbackFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
        // Every interaction with the strip zeroes the inherited refreshCount: selection, empty
        // selection, a CoverFlow action and a tap on the empty area around it.
        refreshCount = 0;
        final Object selected = playbackFlow.getSelectedItem();
        // Selecting a thumb while the strip is open records it as pending and asks the handler
        // (what 2) to jump to it. arg1 is the thumb time in seconds, for example 90000 ms gives
        // 90. The last item is the live thumb and sends Integer.MAX_VALUE.
        if (selected != null && inPlaybackSeek) {
          pendingSeekThumb = (ThumbInfo) selected;
          final Message msg = uiHandler.obtainMessage();
          // 跳转到所选缩略图的时间
          msg.what = 2;
          if (pos < playbackFlow.getCount() - 1) {
            msg.arg1 = (int) (pendingSeekThumb.time / 1000);
          } else {
            msg.arg1 = Integer.MAX_VALUE;
          }
          msg.arg2 = 0;
          uiHandler.sendMessage(msg);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapter) {
        refreshCount = 0;
      }

    });

    playbackFlow.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // A finger down closes the crop bar's popups. On lift with crop enabled, the crop bar
        // replaces the play seek bar and the controller's popups close. Every branch returns
        // false, so the CoverFlow still receives the events for its own scrolling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          cropSeekBar.dismissPopups();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          if (cropEnabled && cropSeekBar != null) {
            cropSeekBar.setVisibility(View.VISIBLE);
            playSeekbarLayout.setVisibility(View.INVISIBLE);
          } else {
            return false;
          }
        } else {
          return false;
        }
        dismissPopups();
        return false;
      }
    });

    playbackFlow.actionListener = new CoverFlow.ActionListener() {
      @Override
      public void onAction() {
        refreshCount = 0;
      }
    };
    playbackFlowOutLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshCount = 0;
      }
    });

    // 图片视频同拍
    picOnVideoButton = (ImageView) view.findViewById(R.id.menu_pic_on_video);
    picOnVideoButton.setOnClickListener(this);
    // 显示模式按钮
    displayModeButton = (ImageView) view.findViewById(R.id.menu_display_mode);
    displayModeButton.setOnClickListener(this);
    // 视频画质按钮
    videoQualityButton = (ImageView) view.findViewById(R.id.menu_videoquality);
    videoQualityButton.setOnClickListener(this);

    // 播放裁剪
    cropButton = (ImageView) view.findViewById(R.id.menu_player_crop_btn);
    cropButton.setOnClickListener(this);

    // 文件下载
    downloadFileButton = (ImageView) view.findViewById(R.id.menu_down_file);
    downloadFileButton.setOnClickListener(this);

    // 2k回放裁剪按钮
    overlayLayout = (RelativeLayout) view.findViewById(R.id.menu_palyback_2k_crop_btn);
    overlayLayout.setOnClickListener(this);

    // 2k回放画质选择
    playback2kQualityLayout = (LinearLayout) view.findViewById(R.id.menu_palyback_2k_select_qualitvideo);
    playback2kQualityLayout.setOnClickListener(this);

    playback2kQualityText = (TextView) view.findViewById(R.id.menu_palyback_qualitvideo_tv);
    updateQualityText();

    stopShareButton = (ImageView) view.findViewById(R.id.stop_share_btn);
    stopShareButton.setOnClickListener(this);
    // 摄像分享
    shareCameraButton = (ImageView) view.findViewById(R.id.menu_share_camera);
    shareCameraButton.setOnClickListener(this);
    // 分享线
    ImageView shareLine = (ImageView) view.findViewById(R.id.share_line);
    // The seek bar refuses touches with a toast while the device's SD card is formatting. As
    // elsewhere in this class, the device is the top device unless that one is unknown, in which
    // case mediaItem itself is used.
    TimeSeekbar ts = (TimeSeekbar) seekBar;
    ts.setAllowTouchListener(new TimeSeekbar.TouchAllowListener() {
      @Override
      public boolean isTouchAllowed() {
        Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
        if (dev.status.isSDcardFormating) {
          ToastUtils.showLong(R.string.storage_con_dev_sdcard_format_disallow);
          return false;
        } else {
          return true;
        }
      }
    });

    refreshQualityIcons();
    updateButtonVisibility();

    // The status bar height is looked up by name in the android package's dimension resources, not
    // from this app's resources.
    int statusBarHeightId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarHeightId);
    verticalGpsLayoutHeight = (int) activity.getResources().getDimension(R.dimen.player_live_vertical_gps_layout_height);
    verticalTitleHeight = (int) activity.getResources().getDimension(R.dimen.player_live_vertical_title_height);

    h265WarnIcon = (ImageView) view.findViewById(R.id.iv_h265_warn);
    h265WarnIcon.setOnClickListener(this);

    view.findViewById(R.id.menu_snapshot_mode_layout).setOnClickListener(this);
    view.findViewById(R.id.menu_recode_mode_layout).setOnClickListener(this);
    recodeModeButton = (ImageView) view.findViewById(R.id.menu_recode_mode);

    view.findViewById(R.id.back_img_btn).setOnClickListener(this);
    // The record-mode icon starts from the current mediaInfo.soundEnabled; toggleMic updates it
    // after each successful switch.
    updateRecodeIcon(mediaInfo.soundEnabled);
  }

  private void refreshQualityIcons() {
    // Custom_NE products hide the pic-on-video, quality and display mode buttons. Models with mode
    // 1, or the global PhoneManager flag, also hide the display mode button. autoSwitchDisplayMode
    // then resets the device's display mode when that flag is on.
    if (AppConfig.productType == AppConfig.ProductType.Custom_NE) {
      picOnVideoButton.setVisibility(View.GONE);
      videoQualityButton.setVisibility(View.GONE);
      displayModeButton.setVisibility(View.GONE);
    }
    if (DeviceSupport.getModeForModel(mediaItem.model) == 1 || PhoneManager.enabledFlag) {
      displayModeButton.setVisibility(View.GONE);
    }

    autoSwitchDisplayMode();
  }

  private void updateButtonVisibility() {
    // Queries ten device parameters in the background. On success, applyDeviceSettings writes them
    // into mediaInfo on the worker thread, and onPostExecute redraws the mic, pic-on-video,
    // display mode and quality icons. On a fault nothing is redrawn.
    final Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();

    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
      @Override
      protected Integer doInBackground(Object... unused) {
        String[] keys = new String[] { "wdr_enable", "image_quality", "mic_switch", "event_before_time", "event_after_time",
            "display_mode", "video_download_mode", "tar_download_mode", "video_codec", "record_resolution" };
        CommandResult r = liveDataManager.queryParams(dev, keys);
        if (r.faultNo == 0) {
          applyDeviceSettings(r);
        }
        return r.faultNo;
      }

      @Override
      protected void onPostExecute(Integer result) {
        if (result == 0) {
          micButton.setImageResource(mediaInfo.soundEnabled ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
          frameVerticalShowView.setMicState(mediaInfo.soundEnabled);

          // Pre-recording counts as on unless both event times are zero. Example: 5 and 5 show the
          // "pre" icon, and 0 and 0 show the normal one.
          boolean preEnabled = !(mediaInfo.eventBefore == mediaInfo.eventAfter && mediaInfo.eventBefore == 0);
          picOnVideoButton.setImageResource(preEnabled ? R.drawable.player_videoandpic_btn_pre : R.drawable.player_videoandpic_btn_nor);

          int mode = mediaInfo.displayMode;
          displayModeButton.setImageResource(mode == 0 ? R.drawable.player_sel_displaymode_16_9 : R.drawable.player_sel_displaymode_24_10);
          if (mediaItem.getTopDev().isUnknownDevice()) {
            displayModeButton.setImageResource(R.drawable.player_sel_displaymode_16_9);
          }
          // Picks the quality icon. With parsed params, the resolution tag table in
          // getQualityIconRes is used, falling back to FHD when nothing matches. Otherwise the
          // model group decides, with graphicQC 0, 1, 2 standing for high, middle, low. Example:
          // group-two device with graphicQC 1 gives FHD, and 0 keeps the 2K default.
          int iconRes = R.drawable.player_sel_videoquality_fhd; // 默认res
          if (mediaItem.getTopDev().params.parsed) {
            iconRes = getQualityIconRes(mediaItem.getTopDev(), mediaInfo.graphicQC);
            if (iconRes == 0) {
              iconRes = R.drawable.player_sel_videoquality_fhd;
            }
          } else if (mediaItem.getTopDev().isGroupThreeModel()) {
            iconRes = R.drawable.player_sel_videoquality_2k_plus; // 默认res
            switch (mediaInfo.graphicQC) {
              case 1:
                iconRes = R.drawable.player_sel_videoquality_2k;
                break;
              case 2:
                iconRes = R.drawable.player_sel_videoquality_fhd;
                break;
              default:
            }
          } else {
            if (dev.isGroupTwoModel() || dev.isGroupOneModel()) {
              iconRes = dev.isGroupTwoModel() ? R.drawable.player_sel_videoquality_2k : R.drawable.player_sel_videoquality_1296p; // 默认res
              switch (mediaInfo.graphicQC) {
                case 1:
                  iconRes = R.drawable.player_sel_videoquality_fhd;
                  break;
                case 2:
                  iconRes = R.drawable.player_sel_videoquality_hd;
                  break;
                default:
              }
            } else {
              switch (mediaInfo.graphicQC) {
                case 1:
                  iconRes = R.drawable.player_sel_videoquality_hd;
                  break;
                case 2:
                  iconRes = R.drawable.player_sel_videoquality_sd;
                  break;
                default:
              }
            }
          }
          // An unknown top device always ends with the HD icon, whatever the branches above chose.
          iconRes = mediaItem.getTopDev().isUnknownDevice() ? R.drawable.player_sel_videoquality_hd : iconRes;

          videoQualityButton.setImageResource(iconRes);
        }
      }

    });
  }

  private void setupCropSeekListeners() {
    cropSeekBar.setOnRangeSeekListener(new TimeCropSeekBar.RangeSeekListener() {
      @Override
      public void onRangeChanging(TimeCropSeekBar rangeSeek, long min, long max) {
      }

      @Override
      public void onRangeSeeking(TimeCropSeekBar rangeSeek, long min, long max, boolean fromUser) {
        // A user drag of the range start moves the strip to the thumb for that time; a start of -1
        // is skipped.
        if (fromUser && min != -1) {
          playbackFlow.setSelection(thumbCache.indexOfTime(min));
        }
      }

      @Override
      public void onRangeChanged(TimeCropSeekBar rangeSeek, long min, long max) {}

    });
    cropSeekBar.setOnSeekListener(new TimeCropSeekBar.SeekListener() {
      @Override
      public void onSeekStart(TimeCropSeekBar rangeSeek) {}

      @Override
      public void onProgressChanged(TimeCropSeekBar rangeSeek, int progress, boolean fromUser) {
        if (fromUser) {
          // progressToTime yields seconds and is scaled by 1000, because indexOfTime takes
          // milliseconds, as in setPlaybackTime.
          playbackFlow.setSelection(thumbCache.indexOfTime(rangeSeek.progressToTime(progress) * 1000));
        }
      }
    });
  }

  private void updateQualityText() {
    // The label follows mediaInfo.playbackNd: ND when set, HD otherwise.
    if (mediaInfo.playbackNd) {
      playback2kQualityText.setText(R.string.palyer_2k_palyback_qualit_of_nd);
    } else {
      playback2kQualityText.setText(R.string.palyer_2k_palyback_qualit_of_hd);
    }
  }

  /**
   * 需要固定比例时把显示模式切回默认
   */
  private void autoSwitchDisplayMode() {
    // Only acts when the global PhoneManager flag is on. A non-zero display mode is then written
    // back as 0 through runCommand, whose result handler updates dp.displayMode and the icon.
    if (PhoneManager.enabledFlag) {
      int mode = mediaInfo.displayMode;
      if (mode == 0)
        return;
      runCommand(3, 0, null);
    }
  }

  private void postThumbUpdate(boolean isLandscape) {
    if (isLandscape) {
      return;
    }
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  /**
   * 设置设备参数
   */
  public void runCommand(final int requestId, final int opCode, final DeviceMaps paramsMap) {
    // Request codes: 3 display mode, 5 image quality, 9 microphone, 14 pic-on-video; any other
    // code writes nothing and reports 0. A quality switch that is not yet allowed gets a toast and
    // stops here. Otherwise the switch time is stored before the write, so a failed write still
    // counts toward the limit.
    if (requestId == 5) {
      if (!DeviceSupport.isImageQualitySwitchAllowed(mediaItem)) {
        uiHandler.post(new Runnable() {

          @Override
          public void run() {
            ToastUtils.show(R.string.not_switch_frequency);
          }
        });
        return;
      } else if (DeviceSupport.isImageQualityDevice(mediaItem)) {
        DeviceSupport.setLastSwitchImageQualityTime(System.currentTimeMillis());
      }
    }
    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
      @Override
      protected Integer doInBackground(Object... unused) {
        int ret = 0;
        CommandResult commandResult;
        switch (requestId) {
          case 3: // 显示模式
            DeviceMaps displayMaps = new DeviceMaps();
            displayMaps.intMap.put("display_mode", opCode);
            commandResult = liveDataManager.saveParams(mediaItem.getTopDev(), displayMaps);
            ret = commandResult.faultNo;
            break;
          case 5: { // 画质
            DeviceMaps videoQMap = new DeviceMaps();
            // opCode 0, 1, 2 becomes "high", "middle", "low", the reverse of the mapping
            // applyDeviceSettings uses when reading image_quality.
            String valueStr = JsonUtils.turnInt2String(opCode, new int[] { 0, 1, 2 },
                new String[] { "high", "middle", "low" });
            videoQMap.stringMap.put("image_quality", valueStr);
            commandResult = liveDataManager.saveParams(mediaItem.getTopDev(), videoQMap);
            ret = commandResult.faultNo;
          }
          break;
          case 9: // 麦克风
          case 14: // 图片视频同拍
            // Microphone and pic-on-video send the caller's prepared map unchanged; opCode is not
            // used for them.
            commandResult = liveDataManager.saveParams(mediaItem.getTopDev(), paramsMap);
            ret = commandResult.faultNo;
            break;
          default:
            break;
        }
        // The live video service is told of the new quality only after a successful write.
        if (ret == 0 && requestId == 5) {
          AppServices.getInstance().liveVideoService.onImageQualityChanged(opCode);
        }
        return ret;
      }

      @Override
      protected void onPostExecute(Integer result) {
        // Any popup held in captureThumbPopup, such as the playback quality list, is closed
        // whatever the result.
        if (captureThumbPopup != null) {
          captureThumbPopup.dismiss();
          captureThumbPopup = null;
        }
        final Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
        DeviceParams dp = dev.params;
        int msgId = -1;
        // On success the change is applied to the local params instead of querying the device
        // again. A failure only shows the generic toast and leaves params and icons as they were.
        if (result == 0) {
          switch (requestId) {
            case 3:
              dp.displayMode = opCode;
              if (dp.displayMode == 0) {
                displayModeButton.setImageResource(R.drawable.player_sel_displaymode_16_9);
              } else {
                displayModeButton.setImageResource(R.drawable.player_sel_displaymode_24_10);
              }
              if (mediaItem.getTopDev().isUnknownDevice()) {
                displayModeButton.setImageResource(R.drawable.player_sel_displaymode_16_9);
              }
              break;
            case 5:
              // Same icon mapping as in updateButtonVisibility, here driven by the newly written
              // graphicQC. An unknown top device again ends on HD.
              dp.graphicQC = opCode;
              int iconRes = R.drawable.player_sel_videoquality_fhd; // 默认res
              if (mediaItem.getTopDev().params.parsed) {
                iconRes = getQualityIconRes(mediaItem.getTopDev(), dp.graphicQC);
                if (iconRes == 0) {
                  iconRes = R.drawable.player_sel_videoquality_fhd;
                }
              } else if (mediaItem.getTopDev().isGroupThreeModel()
                  || (mediaItem.getTopDev().isUnknownDevice() && mediaItem.isGroupThreeModel())) {
                iconRes = R.drawable.player_sel_videoquality_2k_plus; // 默认res
                switch (dp.graphicQC) {
                  case 1:
                    iconRes = R.drawable.player_sel_videoquality_2k;
                    break;
                  case 2:
                    iconRes = R.drawable.player_sel_videoquality_fhd;
                    break;
                  default:
                }
              } else {
                if (mediaItem.getTopDev().isGroupOneModel() || mediaItem.getTopDev().isGroupTwoModel()
                    || (mediaItem.getTopDev().isUnknownDevice() && mediaItem.isGroupTwoModel())) {
                  iconRes = mediaItem.getTopDev().isGroupTwoModel() ? R.drawable.player_sel_videoquality_2k : R.drawable.player_sel_videoquality_1296p; // 默认res
                  switch (dp.graphicQC) {
                    case 1:
                      iconRes = R.drawable.player_sel_videoquality_fhd;
                      break;
                    case 2:
                      iconRes = R.drawable.player_sel_videoquality_hd;
                      break;
                    default:
                  }
                } else {
                  switch (dp.graphicQC) {
                    case 1:
                      iconRes = R.drawable.player_sel_videoquality_hd;
                      break;
                    case 2:
                      iconRes = R.drawable.player_sel_videoquality_sd;
                      break;
                    default:
                  }
                }
              }
              iconRes = mediaItem.getTopDev().isUnknownDevice() ? R.drawable.player_sel_videoquality_hd : iconRes;

              videoQualityButton.setImageResource(iconRes);
              break;
            case 14:
              // Flips the local pair between 5/5 and 0/0 based on the current eventBefore,
              // matching the map the pic-on-video click built. Example: eventBefore 0 becomes 5/5
              // and shows the "set" success toast.
              if (dp.eventBefore == 0) {
                dp.eventAfter = 5;
                dp.eventBefore = 5;
              } else {
                dp.eventAfter = 0;
                dp.eventBefore = 0;
              }
              picOnVideoButton.setImageResource(
                  dp.eventBefore != 0 ? R.drawable.player_videoandpic_btn_pre : R.drawable.player_videoandpic_btn_nor);
              if (dp.eventBefore != 0) {
                msgId = R.string.comm_msg_set_videoandimg_success;
              } else {
                msgId = R.string.comm_msg_set_videoandimg_unset_success;
              }
              break;
            case 9:
              // The mic flag is flipped locally, not read back, so it relies on the click handler
              // having sent the opposite of the current state.
              dp.soundEnabled = !dp.soundEnabled;
              micButton.setImageResource(dp.soundEnabled ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
              break;
            default:
              break;
          }
        } else {
          msgId = R.string.comm_msg_set_failed;
        }
        if (msgId != -1) {
          ToastUtils.showLong(msgId);
        }
      }
    });
  }

  private int getQualityIconRes(Device dev, int quality) {
    // Compares the quality as a decimal string with element 1 of each resolution tag, from 2K+
    // down to SD; the first match wins. Returns 0 when nothing matches, and callers then fall back
    // to FHD. Example: quality 1 matching only res10Tag[1] gives the FHD icon.
    int result = 0;
    if (("" + quality).equals(dev.params.res16Tag[1])) { // 2k+
      result = R.drawable.player_sel_videoquality_2k_plus;
    } else if (("" + quality).equals(dev.params.res14Tag[1])) { // 2k
      result = R.drawable.player_sel_videoquality_2k;
    } else if (("" + quality).equals(dev.params.res12Tag[1])) { // 1296p
      result = R.drawable.player_sel_videoquality_1296p;
    } else if (("" + quality).equals(dev.params.res10Tag[1])) { // FHD
      result = R.drawable.player_sel_videoquality_fhd;
    } else if (("" + quality).equals(dev.params.res7Tag[1])) { // HD
      result = R.drawable.player_sel_videoquality_hd;
    } else if (("" + quality).equals(dev.params.res4Tag[1])) { // SD
      result = R.drawable.player_sel_videoquality_sd;
    }
    return result;
  }

  /* 设置视频文件的时间和进度 */
  private void setPlaybackTime(long curTimeSecond, int progress) {
    // The time text is written first and then replaced by the live label when the time maps to the
    // live slot (Integer.MAX_VALUE). In that case the strip and seek bar jump to their ends.
    timeView.setText(TimeUtils.formatFull(curTimeSecond * 1000, false));
    int playerPos = thumbCache.indexOfTime(curTimeSecond * 1000);
    if (playerPos == Integer.MAX_VALUE) {
      timeView.setText(activity.getResources().getString(R.string.play_mode_live));
      playbackFlow.setSelection(playbackFlow.getCount() - 1);
      seekBar.setProgress(seekBar.getMax());
    } else {
      playbackFlow.setSelection(playerPos);
      seekBar.setProgress(progress);
    }
  }

  private void confirmCurrentPlaybackPosition() {
    // pendingSeek is the last time in seconds written by setTimeText. With a pending thumb, the
    // live thumb seeks to the bar's maximum. Other thumbs seek to the bounded progress for
    // pendingSeek, using the current progress when that is not positive and stepping back one from
    // the maximum. Example: max 1000 and computed 1000 seek to 999. The strip then closes.
    if (pendingSeekThumb != null && playbackFlow.getCount() > 0) {
      long offset = pendingSeekThumb.time / 1000;
      final long timeSecond = Math.abs(offset - pendingSeek);
      int progress = seekBar.getMax();
      if (!pendingSeekThumb.live) {
        int syncProgress = ((TimeSeekbar) seekBar).getProgressForTimeBounded(pendingSeek);
        if (syncProgress <= 0) {
          syncProgress = seekBar.getProgress();
        }
        if (syncProgress >= seekBar.getMax()) {// 当这个值为最大时，并且滚动进度时在滚动到视频末端结束时会导致滚动条拉起
          syncProgress--;// 使滚动条在当前位置释放
        }
        progress = syncProgress;
      }
      seekAndSchedule(progress, pendingSeek, true);
      applyPlaybackState(false, false, false);
    } else {
      // Without a pending thumb or with an empty strip, it seeks at the current progress and
      // leaves the strip as it is.
      seekAndSchedule(seekBar.getProgress(), pendingSeek, true);
    }
    pendingSeekThumb = null;
  }

  @Override
  public void onSeekStart(SeekBar bar) {
    // Starting a drag hides the H.265 icon and its popup and tries to open the strip.
    // applyPlaybackState only opens it when thumbs exist and the device supports them.
    super.onSeekStart(bar);
    view.findViewById(R.id.iv_h265_warn).setVisibility(View.GONE);
    dismissH265Popup();
    applyPlaybackState(true, false, false);
  }

  @Override
  public void onSeekEnd(SeekBar bar) {
    int progress = bar.getProgress();
    Log.v(TAG, "seek bar end...................." + progress);
    // The third argument is true when the device has no thumb support or the strip is empty; -1 is
    // passed as the time.
    Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
    seekAndSchedule(progress, -1L, !dev.capacity.supportThumb || playbackFlow.getCount() <= 0);
  }

  @Override
  public void onPlayerClick(View v, ResultCallback callback) {
    // After the base handling, the share camera id is forwarded to the share button. The
    // download-new and circle video ids are forwarded to the download button. Every other id stops
    // here.
    super.onPlayerClick(v, callback);
    ImageView target;
    if (v.getId() == R.id.menu_share_camera) {
      target = shareCameraButton;
    } else {
      if (v.getId() != R.id.menu_down_new && v.getId() != R.id.circle_video_layout) {
        return;
      }
      target = downloadFileButton;
    }
    target.performClick();
  }

  private void showDownloadMenu() {
    // The bottom menu is built only once; while overlayPopup exists this returns, and the caller's
    // scheduleShow reuses it.
    if (overlayPopup != null) {
      return;
    }

    View.OnClickListener itemsOnClick = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        StatisticCountInfo statisticInfo = null; // 统计信息
        // The image entry clicks the snapshot button, and the video entry clicks the crop button.
        // Each counts its own statistic. Cancel and the background area only close the menu.
        if (v.getId() == R.id.down_img_layout) {
          Object fInfo = snapshotButton.getTag();
          // A missing tag or id 0 is replaced with the newest image in the camera's album before the
          // snapshot button is clicked.
          if (fInfo == null || ((ImageItem) fInfo).id == 0) {
            // Queries at most one image from the top device's album. An empty result leaves the
            // tag null.
            List<ImageItem> latest = AppServices.getInstance().mediaScanManager.imageDao.queryTopSizeByAlbumId(DeviceRecord.getAlbumsId(mediaItem.getTopDev()), 1);
            ImageItem latestImage = latest.isEmpty() ? null : latest.get(0);
            snapshotButton.setTag(latestImage);
          }
          snapshotButton.performClick();
          overlayPopup.dismiss();
          statisticInfo = new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_PHONE);
        } else if (v.getId() == R.id.down_video_layout) {
          videoCropButton.performClick();
          overlayPopup.dismiss();
          statisticInfo = new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO);
        } else if (v.getId() == R.id.cancel_dlg_layout || v.getId() == R.id.buttom_layout) {
          overlayPopup.dismiss();

        }
        if (statisticInfo != null) {
          AppServices.getInstance().countTracker.count(statisticInfo);
        }
      }

    };
    View myMenuView = View.inflate(activity, R.layout.player_buttom_dlg_menu_layout, null);
    myMenuView.findViewById(R.id.down_img_layout).setOnClickListener(itemsOnClick);
    myMenuView.findViewById(R.id.down_video_layout).setOnClickListener(itemsOnClick);
    myMenuView.findViewById(R.id.cancel_dlg_layout).setOnClickListener(itemsOnClick);
    myMenuView.findViewById(R.id.buttom_layout).setOnClickListener(itemsOnClick);
    overlayPopup = new BottomDialog(activity, myMenuView, true);
    overlayPopup.setOutsideTouchable(true);
  }

  /**
   * 播放界面画质弹出菜单
   */
  private void showQualityMenu() {
    // The controller is dismissed first, then the frame's surface view shows the quality menu with
    // the current graphicQC preselected.
    dismiss(false);
    if (frameLayout != null && frameLayout.verticalShowView != null) {
      frameLayout.surfaceView.showQualityMenu(mediaInfo.graphicQC);
    }
  }

  private void showDisplayModeMenu() {
    // Same flow as showQualityMenu, with the current display mode preselected.
    dismiss(false);
    if (frameLayout != null && frameLayout.verticalShowView != null) {
      frameLayout.surfaceView.showDisplayModeMenu(mediaInfo.displayMode);
    }
  }

  public void updateLayoutForMode() {
    // Portrait heights come from half the long screen side minus the status bar. Example:
    // 1080x2400, status bar 80, GPS bar 120, title 150: strip open gives (2400-80)/2-120 = 1040
    // with no margin. Strip closed gives 1040-150 = 890 with a 150 top margin. Landscape fills the
    // parent.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
    if (landscape) {
      params.height = FrameLayout.LayoutParams.MATCH_PARENT;
      params.topMargin = 0;
    } else {
      if (inPlaybackSeek) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        params.height = (Math.max(dm.widthPixels, dm.heightPixels) - statusBarHeight) / 2 - verticalGpsLayoutHeight;
        params.topMargin = 0;
      } else {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int height = (Math.max(dm.widthPixels, dm.heightPixels) - statusBarHeight) / 2;
        int temp = height - verticalGpsLayoutHeight;
        params.height = temp - verticalTitleHeight;
        params.topMargin = verticalTitleHeight;
      }
    }
    view.setLayoutParams(params);

    if (!AppConfig.simpleUi) {
      // The title bar shows only in landscape with the strip closed, and is left alone in simple
      // UI mode.
      titleBar.setVisibility(landscape && !inPlaybackSeek ? View.VISIBLE : View.GONE);
    }
    view.findViewById(R.id.back_img_btn).setVisibility(landscape ? View.VISIBLE : View.GONE);
  }

  /** 设置视频日期列表 */
  public void setPlaybackRecords(List<PlaybackFileInfo> records) {
    // The list is stored before the seekBar check, so a list set before the seek bar exists is
    // still seen by later calls. The duration total is computed only for unnamed models.
    playbackRecords = records;
    if (DeviceSupport.isModelUnnamed(mediaItem.getTopDev())) {
      computeTotalDuration(records);
    }

    if (seekBar == null) {
      return;
    }
    // A null or empty list disables the seek bar and clears hasThumbs; otherwise both are enabled.
    // The crop bar gets the same data only when crop is enabled.
    if (this.playbackRecords == null || this.playbackRecords.size() == 0) {
      seekBar.setEnabled(false);
      hasThumbs = false;
      ((TimeSeekbar) seekBar).setDataSource(playbackRecords);
    } else {
      ((TimeSeekbar) seekBar).setDataSource(playbackRecords);
      seekBar.setEnabled(true);
      hasThumbs = true;
    }

    setCropData(records);
    postThumbUpdate(false);
  }

  private void setCropData(List<PlaybackFileInfo> records) {
    if (cropEnabled && cropSeekBar != null && records != null) {
      cropSeekBar.setDataSource(records);
    }
  }

  private void computeTotalDuration(List<PlaybackFileInfo> records) {
    // Sums every record's duration, the unit setTimeText multiplies by 1000 for display. Example:
    // 60, 120 and 30 give 210. A null or empty stored list resets the total to 0.
    if (playbackRecords == null || playbackRecords.size() == 0) {
      totalPlaybackDurationValue = 0;
      return;
    }
    totalPlaybackDurationValue = 0L;
    long startTime = playbackRecords.get(0).startTime;
    for (PlaybackFileInfo dayList : records) {
      totalPlaybackDurationValue += dayList.duration;
    }
  }

  @Override
  protected void scheduleRefresh(boolean infoOnly) {
    // With the strip open, only message 3 is queued after refreshInterval and the base is skipped.
    // Otherwise, unless dragging, the bar advances one step clamped to the maximum before the base
    // runs. Example: max 500 at 500 stays at 500.
    if (inPlaybackSeek) {
      uiHandler.sendEmptyMessageDelayed(3, refreshInterval);
    } else {
      if (!seeking) {
        int min = seekBar.getProgress() + 1;
        int max = seekBar.getMax();
        if (min > max) {
          min = max;
        }
        seekBar.setProgress(min);
      }
      super.scheduleRefresh(infoOnly);
    }
  }

  public void updateControlsVisibility(boolean shown, boolean animate) {
    // The only place inPlaybackSeek is written. shown opens the strip unless the SD card is
    // formatting, which always forces it closed. animate only decides whether the time label
    // shows. In simple UI mode nothing happens, so the strip never opens.
    if (AppConfig.simpleUi) {
      return;
    }
    final Device dev = mediaItem.getTopDev();

    if (!animate || dev.status.isSDcardFormating) {
      timeCurrentLayout.setVisibility(View.GONE);
    } else {
      timeCurrentLayout.setVisibility(View.VISIBLE);
    }

    if (shown && !dev.status.isSDcardFormating) {
      inPlaybackSeek = true;
      contentAreaLayout.setVisibility(View.GONE);
      playbackFlowOutLayout.setVisibility(View.VISIBLE);
    } else {
      inPlaybackSeek = false;
      contentAreaLayout.setVisibility(View.VISIBLE);
      playbackFlowOutLayout.setVisibility(View.GONE);
    }

    if (null != frameLayout && null != frameLayout.verticalShowView) {
      frameLayout.verticalShowView.setControlsVisible(!inPlaybackSeek);
    }

    // The right menu shows only in landscape with the strip closed; the layout is then resized for
    // the new state.
    if (!AppConfig.simpleUi) {
      rightMenuLayout.setVisibility(!inPlaybackSeek && landscape ? View.VISIBLE : View.GONE);
    }

    updateLayoutForMode();
  }

  @Override
  public void scheduleInfoUpdate() {
    // With the strip open, any queued 69633 or 69634 is removed and a single 69634 is sent after
    // 500 ms, so repeated calls do not stack updates. Popups are also closed.
    if (inPlaybackSeek) {
      uiHandler.removeMessages(69633);
      uiHandler.removeMessages(69634);
      uiHandler.sendEmptyMessageDelayed(69634, 500);
      dismissPopups();
    } else {
      super.scheduleInfoUpdate();
    }
  }

  /**
   * 回放相关状态切换
   */
  public void applyPlaybackState(boolean showPlaybackUi, boolean refreshRealtime, boolean showToast) {
    // The strip opens only when asked, thumbs exist, the device supports them and it is not
    // already open. An empty strip shows only the time label. A request made while hasThumbs is
    // false falls to the closing branch, which may show the no-files toast.
    if (showPlaybackUi && hasThumbs) {
      final Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
      if (dev.capacity.supportThumb && !inPlaybackSeek) {
        if (playbackFlow.getCount() <= 0) {
          updateControlsVisibility(false, true);
        } else {
          updateControlsVisibility(true, true);
          // A seekProgress of 0 counts as unset and takes the bar's current progress before the
          // seek.
          if (seekProgress == 0) {
            seekProgress = seekBar.getProgress();
          }
          seekAndSchedule(seekProgress, -1, false);
          if (refreshRealtime && !AppServices.getInstance().liveVideoService.getThumbCache(dev).paused) {
            // Integer.MAX_VALUE as progress stands for live and is looked up as the bar's maximum.
            // The (int) cast limits the time to int range before widening.
            long totalSecond = (long) (int) ((TimeSeekbar) seekBar).getTimeForProgress(
                seekProgress == Integer.MAX_VALUE ? seekBar.getMax() : seekProgress);
            setPlaybackTime(totalSecond, seekProgress);
          }
        }
      }
    } else {
      // Closing resets the crop bar to live and swaps it back for the play seek bar, when crop is
      // enabled. The pending thumb is always dropped.
      if (showToast) {
        ToastUtils.show(R.string.camera_no_playback_files_tip);
      }
      updateControlsVisibility(false, false);
      if (cropEnabled && cropSeekBar != null) {
        resetProgressToLive();
        cropSeekBar.setVisibility(View.INVISIBLE);
        playSeekbarLayout.setVisibility(View.VISIBLE);
      }
      pendingSeekThumb = null;

    }
  }

  @Override
  public void onClick(View v) {
    // The base handles the click first; the branches below add this class's buttons by view id.
    super.onClick(v);
    if (v.getId() == R.id.player_menu_rec) {
      toggleRecord();
    } else if (v.getId() == R.id.thumb_close) {
      // H265 视频时提示去设置
      if (dismissWithCallback(true, null)
          || (playMode != 2 || mediaItem.params.colorMode != 1
              || PhoneManager.hardDecodeLevel != PhoneManager.counter || !isPlaybackUrlValid())
          && (mediaItem.params.colorMode != 1 || PhoneManager.hardDecodeLevel != PhoneManager.counter)) {
        return;
      }
      if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        frameVerticalShowView.showH265Warn();
        return;
      }
      h265WarnIcon.setVisibility(View.VISIBLE);
      showH265Warning();
    } else if (v.getId() == R.id.stop_share_btn) {
      stopShareCamera();
    } else if (v.getId() == R.id.menu_share_camera) {
      showShareCameraDialog();
    } else if (v.getId() == R.id.menu_player_crop_btn || v.getId() == R.id.video_crop_btn || v.getId() == R.id.menu_palyback_2k_crop_btn) {
      // Without thumbs nothing opens. The toast appears only when the records list exists but is
      // empty; a null list fails silently.
      if (!hasThumbs) {
        if (playbackRecords != null && playbackRecords.isEmpty()) {
          ToastUtils.show(R.string.camera_no_playback_files_tip);
        }
        return;
      }
      this.dismiss(true);
      // The crop screen receives the device identifiers and the seek bar's current date.
      // SINGLE_TOP reuses an instance already on top.
      Intent cropAct = new Intent(activity, VideoCropActivity.class);
      cropAct.putExtra("extra_uuid", mediaItem.devUuid);
      cropAct.putExtra("extra_bssid", mediaItem.bssid);
      cropAct.putExtra("VideoCropActivity_time_thumb_initial", ((TimeSeekbar) seekBar).getCurDate());
      cropAct.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      activity.startActivity(cropAct);
    } else if (v.getId() == R.id.menu_down_file) {
      // When canUseCrop holds, the playback file list opens. Otherwise the bottom menu is built if
      // needed and shown.
      if (canUseCrop()) {
        Intent pbIntent = new Intent(activity, PlaybackVideoListActivity.class);
        int pbMode = DeviceRecord.getAlbumsId(mediaItem);
        pbIntent.putExtra("extra_uuid", mediaItem.devUuid);
        pbIntent.putExtra("extra_bssid", mediaItem.bssid);
        pbIntent.putExtra("file_list_key", pbMode);
        pbIntent.putExtra("is_special_config_cam", true);
        pbIntent.putExtra("is_from_camerasfragment", true);
        activity.startActivity(pbIntent);
      } else {
        showDownloadMenu();
        if (overlayPopup != null) {
          overlayPopup.scheduleShow();
        }
      }
    } else if (v.getId() == R.id.menu_display_mode) {
      if (mediaItem.getTopDev().isUnknownDevice()) {
        return;
      }
      // The user check refreshes default_user in the background, and its result code is ignored. A
      // non-main user sees one of two toasts, depending on whether a default user is set. Only the
      // main user reaches the menu.
      if (AppConfig.needCheckMainUser()) {
        AsyncTask<Object, Void, Integer> fetchDefaultUserTask = new AsyncTask<Object, Void, Integer>() {

          @Override
          protected Integer doInBackground(Object... arg0) {
            return fetchDefaultUser();
          }

          @Override
          protected void onPostExecute(Integer result) {
            // 非主用户不允许修改显示设置
            if (!mediaItem.isMainUser() && !mediaItem.hasDefaultUser()) {
              ToastUtils.show(R.string.device_setting_no_main_user_tip_text);
              return;
            } else if (!mediaItem.isMainUser() && mediaItem.hasDefaultUser()) {
              ToastUtils.show(R.string.device_setting_not_main_user_tip_text);
              return;
            }
            showDisplayModeMenu();
          }

        };
        SystemUtils.asyncTaskExec(fetchDefaultUserTask);
      } else {
        showDisplayModeMenu();
      }
    } else if (v.getId() == R.id.menu_videoquality) {
      if (mediaItem.getTopDev().isUnknownDevice()) {
        return;
      }
      // In playback mode 2, two specific model names refuse quality switching with a toast.
      if (playMode == 2 &&
          ("DDPai miniONE".equals(DeviceSupport.getModelName(mediaItem)) || "DDPai mix3".equals(DeviceSupport.getModelName(mediaItem)))) {
        ToastUtils.showLong(activity.getString(R.string.in_playback_unsupport_switch));
        return;
      }
      if (AppConfig.needCheckMainUser()) {
        AsyncTask<Object, Void, Integer> fetchDefaultUserTask = new AsyncTask<Object, Void, Integer>() {

          @Override
          protected Integer doInBackground(Object... arg0) {
            return fetchDefaultUser();
          }

          @Override
          protected void onPostExecute(Integer result) {
            // 非主用户不允许修改画质设置
            if (!mediaItem.isMainUser() && !mediaItem.hasDefaultUser()) {
              ToastUtils.show(R.string.device_setting_no_main_user_tip_text);
              return;
            } else if (!mediaItem.isMainUser() && mediaItem.hasDefaultUser()) {
              ToastUtils.show(R.string.device_setting_not_main_user_tip_text);
              return;
            }
            showQualityMenu();
          }

        };
        SystemUtils.asyncTaskExec(fetchDefaultUserTask);
      } else {
        showQualityMenu();
      }
    } else if (v.getId() == R.id.menu_palyback_2k_select_qualitvideo) {
      String[] items = activity.getResources().getStringArray(R.array.video_qualit_for_playback);
      // Item 1 means ND and item 0 HD. Picking the current choice does nothing. Any other pick
      // stores the flag, updates the label and replays the top device through the activity, which
      // is cast to LivePlayerActivity.
      final ChoiceListAdapter adapter = new ChoiceListAdapter(activity, items, R.layout.player_sub_menu_line, mediaInfo.playbackNd ? 1 : 0);
      View selectView = View.inflate(activity, R.layout.menu_2k_videoqualit_select, null);
      final ListView selectLv = (ListView) selectView.findViewById(R.id.select_item_view);
      selectLv.setAdapter(adapter);
      captureThumbPopup = new PopupHelper().showPopup(activity, playback2kQualityLayout, selectView, 0, 10);
      selectLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
          if ((mediaInfo.playbackNd && pos == 1) || (!mediaInfo.playbackNd && pos == 0)) {
            return;
          }
          adapter.setSelectedIndex(pos);
          if (pos == 1) {
            mediaInfo.playbackNd = true;
            playback2kQualityText.setText(R.string.palyer_2k_palyback_qualit_of_nd);
          } else {
            mediaInfo.playbackNd = false;
            playback2kQualityText.setText(R.string.palyer_2k_palyback_qualit_of_hd);
          }
          ((LivePlayerActivity) activity).isSwitchResolution = true;
          ((LivePlayerActivity) activity).playDeviceByMediaCtrller(mediaItem.getTopDev());
          captureThumbPopup.dismiss();
        }
      });
    } else if (v.getId() == R.id.menu_pic_on_video) {
      final DeviceMaps maps = new DeviceMaps();
      // Both event times go to 5 when they are both zero, and to 0 otherwise; runCommand flips the
      // local values on success.
      if (mediaInfo.eventBefore == 0 && mediaInfo.eventAfter == 0) {
        maps.intMap.put("event_before_time", 5);
        maps.intMap.put("event_after_time", 5);
        runCommand(14, 0, maps);
      } else {
        maps.intMap.put("event_before_time", 0);
        maps.intMap.put("event_after_time", 0);
        runCommand(14, 0, maps);
      }

    } else if (v.getId() == R.id.menu_player_mic) {
      if (AppConfig.needCheckMainUser()) {
        AsyncTask<Object, Void, Integer> fetchDefaultUserTask = new AsyncTask<Object, Void, Integer>() {

          @Override
          protected Integer doInBackground(Object... arg0) {
            return fetchDefaultUser();
          }

          @Override
          protected void onPostExecute(Integer result) {
            // 非主用户不允许修改设备设置
            if (!mediaItem.isMainUser() && !mediaItem.hasDefaultUser()) {
              ToastUtils.show(R.string.device_setting_no_main_user_tip_text);
              return;
            } else if (!mediaItem.isMainUser() && mediaItem.hasDefaultUser()) {
              ToastUtils.show(R.string.device_setting_not_main_user_tip_text);
              return;
            }
            DeviceMaps maps = new DeviceMaps();
            // Sends the opposite of the current mic state, after the same main-user check when it
            // applies.
            maps.stringMap.put("mic_switch", mediaInfo.soundEnabled ? "off" : "on");
            runCommand(9, 0, maps);
          }

        };
        SystemUtils.asyncTaskExec(fetchDefaultUserTask);
      } else {
        DeviceMaps maps = new DeviceMaps();
        maps.stringMap.put("mic_switch", mediaInfo.soundEnabled ? "off" : "on");
        runCommand(9, 0, maps);
      }
    } else if (v.getId() == R.id.iv_h265_warn) {
      // The icon toggles the popup. Closing it also sets the dismissed flag, so later automatic
      // calls to showH265Warning stay silent until the icon is tapped again.
      if (h265WarnPopup != null && h265WarnPopup.isShowing()) {
        h265WarnDismissed = true;
        dismissH265Popup();
      } else {
        h265WarnDismissed = false;
        showH265Warning();
      }
    } else if (v.getId() == R.id.menu_recode_mode_layout) {
      toggleMic();
    }
  }

  @Override
  protected void handleCustomMessage(Message msg) {
    // Message 15 copies the list from msg.obj before storing it, so later changes to the sender's
    // list do not reach this controller. A null obj clears the records.
    super.handleCustomMessage(msg);
    switch (msg.what) {
      case 15:
        if (msg.obj != null) {
          List<PlaybackFileInfo> records = new ArrayList<>();
          records.addAll((List<PlaybackFileInfo>) msg.obj);
          setPlaybackRecords(records);
          break;
        }
        setPlaybackRecords(null);
        break;
      case 16:
        if (msg.obj != null) {
          try {
            // obj must be a numeric string. A parse failure is logged and ignored, and seekToTime
            // itself drops the request while the strip is open.
            seekToTime(Long.parseLong((String) msg.obj));
          } catch (Exception e) {
            VLog.e(TAG, e);
          }
        }
        break;
      case 17:
        if (msg.obj != null) {
          VLog.v(TAG, mediaItem != null ? "CMD_PLAYBACK_STATUS_UPDATE mdev = " + mediaItem.toString()
              : "CMD_PLAYBACK_STATUS_UPDATE mdev == null ");
          EventListener.PlaybackMode status = (EventListener.PlaybackMode) msg.obj;
          VLog.v(TAG, status.device != null
              ? "CMD_PLAYBACK_STATUS_UPDATE ((PLAYBACK_STATUS) msg.obj).dev = " + status.device
              : "CMD_PLAYBACK_STATUS_UPDATE ((PLAYBACK_STATUS) msg.obj).dev == null ");
          // The playback mode is applied when the status names this top device, or whenever
          // mediaItem has a relation.
          if (mediaItem != null && (mediaItem.getTopDev().equals(status.device) || mediaItem.hasRelation())) {
            setPlayMode(status, true);
          } else {
            VLog.v(TAG, "mdev == null || !mdev.getTopDev().equals(((PLAYBACK_STATUS) msg.obj).dev)");
          }
        }
        break;
      case 4098:
        if (msg.obj != null) {
          // When a file ends, the next file after its URL is looked up. With none, it switches to
          // live with the live marker time; otherwise it jumps to the next file's start and
          // notifies the live switcher of the current mode.
          DevFileInfo segment = playbackSource.findNextFile(((Bundle) msg.obj).getString("url"));
          if (segment == null) {
            switchToLive();
            setPlayTime(Integer.MAX_VALUE, 0L);
          } else {
            setPlayTime(segment.startTime, 0L);
            liveSwitcher.notifyMsg(851971,
                playMode == 2 ? EventListener.PlaybackMode.playback : EventListener.PlaybackMode.live);
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void setTimeText(TextView timeText, long totalSecond, int syncMode) {
    VLog.v(TAG, "updateTextViewWithTimeFormat totalSecond :" + totalSecond);
    // A time of 0 is ignored entirely, so pendingSeek keeps its previous value. Any other time
    // becomes pendingSeek, which confirmCurrentPlaybackPosition later reads.
    if (totalSecond == 0) {
      return;
    }
    timeCurrentLayout.setVisibility(View.VISIBLE);
    pendingSeek = totalSecond;
    // Integer.MAX_VALUE, or a value equal to the bar's maximum, is treated as live and takes the
    // final branch.
    if (totalSecond != Integer.MAX_VALUE && totalSecond != seekBar.getMax()) {
      if (cropEnabled && cropSeekBar != null) {
        Object selected = playbackFlow.getSelectedItem();
        if (selected != null) {
          long cropThumbTime = ((ThumbInfo) selected).time / 1000;
          cropSeekBar.setProgressByTime(cropThumbTime);
        }
      }
      long absSecond = Math.abs(totalSecond);
      String text;
      if (DeviceSupport.isModelUnnamed(mediaItem.getTopDev())) {
        // Shows played/total for unnamed models. Example: progress 30 with date precision 2 is 60
        // s played against a 210 s total. A played value at or past the total shows as total minus
        // one, so 210 displays as 209.
        if (totalPlaybackDurationValue > 0) {
          // 显示 已播放时长/总时长
          long played = seekBar.getProgress() * ((TimeSeekbar) seekBar).getDatePrec();
          text = TimeUtils.generateTime((played >= totalPlaybackDurationValue ? totalPlaybackDurationValue - 1 : played) * 1000)
              + "/" + TimeUtils.generateTime(totalPlaybackDurationValue * 1000);
        } else {
          text = "";
        }
      } else {
        text = TimeUtils.formatFull(absSecond * 1000, false);
      }
      timeText.setText(text);
      // syncMode 1 moves the strip to the thumb for this time; a time in the live slot recurses
      // once with Integer.MAX_VALUE, which ends in the live branch. syncMode 0 moves the seek bar
      // instead, unless no progress maps to the time.
      if (syncMode == 1) {
        Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
        if (!AppServices.getInstance().liveVideoService.getThumbCache(dev).paused && playbackFlow.getCount() > 0) {
          playbackFlow.getSelectedItemPosition();
          int pos = thumbCache.indexOfTime(absSecond * 1000);
          VLog.v(TAG, "set thumb form bar pos is :" + pos);
          if (pos == Integer.MAX_VALUE) {
            setTimeText(timeText, Integer.MAX_VALUE, syncMode);
          } else {
            playbackFlow.setSelection(pos);
          }
        }
      } else if (syncMode == 0) {
        int syncProgress = ((TimeSeekbar) seekBar).getProgressForTimeBounded(absSecond);
        if (syncProgress != -1) {
          seekBar.setProgress(syncProgress);
        } else {
          VLog.v(TAG, "syncProgress == -1, not setProgress.");
        }
      }
    } else {
      timeText.setText(activity.getResources().getString(R.string.play_mode_live));
      playbackFlow.setSelection(playbackFlow.getCount() - 1);
      seekBar.setProgress(seekBar.getMax());
      if (cropEnabled && cropSeekBar != null) {
        cropSeekBar.setProgressMax(landscape);
      }
    }
  }

  @Override
  public boolean msgArrival(int msgId, Object msg) {
    // Returns true without acting when the activity is finishing or the handler is gone; otherwise
    // handles the id and returns false.
    if (!activity.isFinishing() && uiHandler != null) {
      switch (msgId) {
        case 264450:
          // Relayed as message 8194, the same what the snapshot capture callback sends.
          Message snapshotMsg = Message.obtain();
          snapshotMsg.what = 8194;
          snapshotMsg.obj = msg;
          uiHandler.sendMessage(snapshotMsg);
          break;
        case 265221:
          // mediaInfo is re-pointed at the current device's params here, off the UI thread; the
          // label refresh is posted to the UI thread.
          final Device curDev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
          mediaInfo = curDev.params;
          uiHandler.post(new Runnable() {

            @Override
            public void run() {
              updateQualityText();
            }

          });
          break;
        default:
          break;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void updatePlayState(AbsMediaPlayer.PlayerState state) {
    super.updatePlayState(state);
    // hasThumbs and the seek bar's enabled state are derived again from the stored records on each
    // player state change, replacing what onThumbsChanged set.
    if (playbackRecords != null && playbackRecords.size() != 0) {
      seekBar.setEnabled(true);
      hasThumbs = true;
    } else {
      seekBar.setEnabled(false);
      hasThumbs = false;
    }
    postThumbUpdate(false);
  }

  @Override
  protected int getPauseIcon() {
    return R.drawable.player_sel_slide_play;
  }

  @Override
  protected int getPlayIcon() {
    return R.drawable.player_sel_slide_pause;
  }

  @Override
  public void onFullScreenChanged(boolean isRecording) {
    // The flag picks the record button icon: stop while recording, start otherwise.
    super.onFullScreenChanged(isRecording);
    if (isRecording) {
      recButton.setImageResource(R.drawable.player_sel_rec_stop);
    } else {
      recButton.setImageResource(R.drawable.player_sel_rec);
    }
  }

  public void updateRecodeIcon(boolean isOpen) {
    // Open and closed icons mirror the microphone state passed in.
    if (isOpen) {
      recodeModeButton.setImageResource(R.drawable.recode_hor_state_open);
    } else {
      recodeModeButton.setImageResource(R.drawable.recode_hor_state_close);
    }
  }

  @Override
  protected void setCallback(Device dev) {
    // Opens device settings for the given device; null is ignored.
    if (null == dev) {
      return;
    }
    Intent devSetIntent = new Intent(activity, DeviceSettingActivity.class);
    devSetIntent.putExtra("extra_uuid", dev.devUuid);
    devSetIntent.putExtra("extra_bssid", dev.bssid);
    activity.startActivity(devSetIntent);
  }

  @Override
  public void updateControls() {
    // Control updates are skipped while the strip is open.
    if (inPlaybackSeek) {
      return;
    }
    updateDeviceControls();
  }

  public void updateDeviceControls() {
    // Frame osd visibility follows the controller's own visibility. For devices that pass
    // supportsVersion, share and record buttons are exclusive: playMode 1 shows record and hides
    // share, and other modes do the reverse.
    final Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
    if (null != frameLayout) {
      frameLayout.setCurOprDevice(dev);
      frameLayout.setOsdShow(this.isShowing());
    }
    if (DeviceFlags.supportsVersion(dev)) {
      shareCameraButton.setVisibility(playMode == 1 ? View.GONE : View.VISIBLE);
      recButton.setVisibility(playMode == 1 ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void show() {
    // In playback, the seek bar is first positioned at the current play time, which also becomes
    // pendingSeek, before showing. The strip then starts closed and the icons are redrawn from
    // mediaInfo.
    if (!isLive()) {
      pendingSeek = getPlayTime();
      ((TimeSeekbar) seekBar).setProgressByDate(pendingSeek);
    }
    super.show();
    applyPlaybackState(false, false, false);
    micButton.setImageResource(mediaInfo.soundEnabled ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
    // Same rule as in updateButtonVisibility, written the other way round: off only when both
    // event times are zero.
    boolean preEnabled = mediaInfo.eventBefore != mediaInfo.eventAfter || mediaInfo.eventBefore != 0;
    picOnVideoButton.setImageResource(preEnabled ? R.drawable.player_videoandpic_btn_pre : R.drawable.player_videoandpic_btn_nor);
    if (mediaInfo.displayMode == 0) {
      displayModeButton.setImageResource(R.drawable.player_sel_displaymode_16_9);
    } else {
      displayModeButton.setImageResource(R.drawable.player_sel_displaymode_24_10);
    }
    if (mediaItem.getTopDev().isUnknownDevice()) {
      displayModeButton.setImageResource(R.drawable.player_sel_displaymode_16_9);
    }
    int iconRes = R.drawable.player_sel_videoquality_fhd; // 默认res
    final Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
    // Same quality icon mapping as elsewhere, using the chosen device's parsed flag and groups; an
    // unknown top device ends on HD.
    if (dev.params.parsed) {
      int tableRes = getQualityIconRes(dev, mediaInfo.graphicQC);
      if (tableRes != 0) {
        iconRes = tableRes;
      }
    } else if (!dev.isGroupThreeModel()) {
      if (!dev.isGroupTwoModel() && !dev.isGroupOneModel()) {
        switch (mediaInfo.graphicQC) {
          case 1:
            iconRes = R.drawable.player_sel_videoquality_hd;
            break;
          case 2:
            iconRes = R.drawable.player_sel_videoquality_sd;
            break;
          default:
        }
      } else {
        iconRes = dev.isGroupTwoModel() ? R.drawable.player_sel_videoquality_2k : R.drawable.player_sel_videoquality_1296p;
        switch (mediaInfo.graphicQC) {
          case 1:
            iconRes = R.drawable.player_sel_videoquality_fhd;
            break;
          case 2:
            iconRes = R.drawable.player_sel_videoquality_hd;
            break;
          default:
        }
      }
    } else {
      iconRes = R.drawable.player_sel_videoquality_2k_plus;
      switch (mediaInfo.graphicQC) {
        case 1:
          iconRes = R.drawable.player_sel_videoquality_2k;
          break;
        case 2:
          iconRes = R.drawable.player_sel_videoquality_fhd;
          break;
        default:
      }
    }
    iconRes = mediaItem.getTopDev().isUnknownDevice() ? R.drawable.player_sel_videoquality_hd : iconRes;
    videoQualityButton.setImageResource(iconRes);
    if (frameLayout != null) {
      frameLayout.setOsdShow(true);
    }
  }

  @Override
  public void onFrameChanged() {
    // Each frame change reloads the top device's playback list from the service through
    // setPlaybackRecords.
    super.onFrameChanged();
    Device curDev = mediaItem.getTopDev();
    setPlaybackRecords(AppServices.getInstance().liveVideoService.getPlaybackList(curDev));
  }

  public void setFrameVerticalShowView(FrameVerticalShowView frameVerticalShowView) {
    this.frameVerticalShowView = frameVerticalShowView;
  }

  /**
   * 切换设备
   */
  @Override
  public void switchDevice() {
    VLog.v(TAG, "switchDev");
    // Moves the thumbnail listener to the new device's cache and points mediaInfo at its params.
    // The old progress is turned into a time before the new records rescale the bar, then back
    // into progress. Example: progress 400 gives time T, which may become 380 on the new bar.
    // Icons refresh, the callback gets playMode, and open layers close.
    if (mediaItem != null) {
      thumbCache.unregisterListener(this);
      thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(mediaItem.getTopDev());
      final Device curDev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
      mediaInfo = curDev.params;

      TimeSeekbar timeSeekbar = (TimeSeekbar) seekBar;
      long totalSecond = timeSeekbar.getTimeForProgress(seekProgress);
      setPlaybackRecords(AppServices.getInstance().liveVideoService.getPlaybackList(mediaItem.getTopDev()));
      VLog.v(TAG, "before update lastSetPlayedProgress = " + seekProgress + ", time = " + totalSecond);
      seekProgress = timeSeekbar.getProgressForTime(totalSecond);
      seekBar.setProgress(seekProgress);
      VLog.v(TAG, "after update lastSetPlayedProgress = " + seekProgress + ", "
          + TimeUtils.formatFull(totalSecond * 1000, false));
      thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(mediaItem.getTopDev());
      thumbCache.registerListener(this, true);
      updateButtonVisibility();
      if (resultCallback != null) {
        resultCallback.callBack(playMode);
      }
      dismissWithCallback(true, null);
    }
  }

  @Override
  public void onSnapshot() {
    // Snapshots are refused with a toast for devices matching isHeaderMatched, and when no SD card
    // is available.
    if (DeviceSupport.isHeaderMatched(mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev())) {
      ToastUtils.showLong(R.string.down_capture_ddp_need_v3);
      return;
    }
    if (!CommonUtil.sdCardIsAvailable()) {
      ToastUtils.show(R.string.no_sdcard_des);
      // Each snapshot captures the device and the file prefix ("B_" for an unknown top device,
      // "A_" otherwise) when the task is created.
      return;
    }
    AppServices.getInstance().shareTracker.ensureDir("appPicture");
    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
      String path = "";
      final Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
      String prefix = mediaItem.getTopDev().isUnknownDevice() ? "B_" : "A_";

      @Override
      protected Integer doInBackground(Object... unused) {
        int ret = -1;
        // playMode of 1 asks the device for a snapshot, and the result comes back later as
        // message 8194. Other modes grab the local player frame.
        if (playMode == 1) {
          // 直播截图统计
          AppServices.getInstance().countTracker.count(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PREVIEW_PHONE));
          ret = AppServices.getInstance().liveVideoService.startCapture(mediaItem.getTopDev(), new ResultCallback() {

            @Override
            public Object callBack(Object msg) {
              Message message = Message.obtain();
              message.what = 8194;
              message.obj = msg;
              uiHandler.sendMessage(message);
              return msg;
            }
          }).faultNo;
          // The returned fault only says whether the capture request started; the image itself
          // arrives later as message 8194.
          return ret;
        } else {
          // 回放截图统计
          AppServices.getInstance().countTracker.count(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PLAYBACK_CUT));
          // Success needs both a true result from the player library and an existing file at the
          // path; the file is then passed to the media scanner for the device.
          boolean downStat = mpLib.setDataSource(path);
          File downedFile = new File(path);
          VLog.v(TAG, "snapshot:rst=" + downStat + "," + path + ",downedFile.exists()" + downedFile.exists());
          if (downStat && downedFile.exists()) {
            AppServices.getInstance().mediaScanManager.saveMediaFile(downedFile, false, dev);
            ret = 0;
          }
        }
        return ret;
      }

      @Override
      protected void onPostExecute(Integer result) {
        // Any non-zero result shows the failure toast. A local snapshot on success shows its
        // thumbnail only while the activity is visible and not finishing. Both modes count their
        // own success statistic.
        if (result != 0) {
          ToastUtils.show(R.string.snapshot_failed);
        } else {
          if (playMode != 1) {
            if (activity.isActivityShow() && !activity.isFinishing()) {
              AbsPlayerActivity ac = (AbsPlayerActivity) activity;
              ac.showCaptureThumb(path);
            }
            AppServices.getInstance().countTracker.count(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PLAYBACK_CUT_SUCCESS));
          } else {
            AppServices.getInstance().countTracker.count(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PREVIEW_PHONE_SUCCESS));
          }
        }
      }

      @Override
      protected void onPreExecute() {
        // The path is built on the UI thread before the background work: the device package
        // directory, the prefix, a yyyyMMddHHmmss timestamp and ".jpg".
        path = StorageManager.getPackageDirFor(dev, 0) + prefix +
            new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
      }
    });
  }

  @Override
  public void onMediaInfo(IntHolder holder, boolean isLandscape) {
    super.onMediaInfo(holder, isLandscape);
    // Orientation is stored first, because thumb sizing, layout sizing and the visibility rules
    // below all read it.
    landscape = isLandscape;

    updateThumbSize();
    postThumbUpdate(true);

    picOnVideoButton.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
    if (DeviceSupport.getModeForModel(mediaItem.model) == 1 || PhoneManager.enabledFlag) {
      displayModeButton.setVisibility(View.GONE);
    } else {
      displayModeButton.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
    }

    videoQualityButton.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
    // The playback control bar shows only for group-two devices with small stream support while in
    // playback mode 2.
    playbackControlBar.setVisibility(mediaItem.getTopDev().isGroupTwoModel() && mediaItem.getTopDev().isSmallStreamSupported()
        && playMode == 2 ? View.VISIBLE : View.GONE);
    if (mediaItem.getRootDevice().isGroupTwoModel() && mediaItem.getTopDev().isSmallStreamSupported() && playMode == 2 && isLandscape) {
      controlBarLeft.setVisibility(View.GONE);
    }
    playbackControlBar.setBackgroundColor(isLandscape ? activity.getResources().getColor(R.color.comm_transparent_aa) : 0);
    if (isLandscape) {
      // With the global PhoneManager flag on and a non-zero display mode, the parent is forced to
      // 16:9 from the screen height. Example: height 1080 gives width 1080*16/9 = 1920.
      if (PhoneManager.enabledFlag) {
        // 将窗口变成16:9
        if (mediaInfo.displayMode != 0) {
          DisplayMetrics dm = ScreenUtils.getDisplayMetrics(AppServices.getInstance().context);
          int h = dm.heightPixels;
          int w = h * 16 / 9;
          mpLib.setParentWidth(w);
          mpLib.setParentHeight(h);
        }
      }
    } else {
      // Leaving landscape closes and forgets any popup held in captureThumbPopup.
      if (captureThumbPopup != null) {
        captureThumbPopup.dismiss();
        captureThumbPopup = null;
      }
    }
    updateLayoutForMode();
    if (!AppConfig.simpleUi) {
      rightMenuLayout.setVisibility(inPlaybackSeek || !isLandscape ? View.GONE : View.VISIBLE);
    }
    rightMenuJacLayout.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
    controlBarLayout.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
    // The time label's top margin follows orientation: a landscape dimension, or the GPS layout
    // height in portrait.
    RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) timeCurrentLayout.getLayoutParams();
    Resources res = activity.getResources();
    if (isLandscape) {
      timeParams.topMargin = (int) res.getDimension(R.dimen.player_live_time_landspace_height);
    } else {
      timeParams.topMargin = (int) res.getDimension(R.dimen.player_live_vertical_gps_layout_height);
    }
    timeCurrentLayout.setLayoutParams(timeParams);
  }

  public void dismissH265Popup() {
    // The field is cleared only when the popup was showing; otherwise it is left as it is.
    if (h265WarnPopup != null && h265WarnPopup.isShowing()) {
      h265WarnPopup.dismiss();
      h265WarnPopup = null;
    }
  }

  public boolean isPlaybackUrlValid() {
    // Returns whether the current playback URL is HEVC, as judged by MediaUtils; with no playback
    // source the result is false.
    if (playbackSource != null) {
      VLog.v(TAG, "playback url = " + playbackSource.getCurrentUrl());
      return MediaUtils.isHevcUrl(playbackSource.getCurrentUrl());
    }
    return false;
  }

  public boolean canUseCrop() {
    // Simple UI mode always allows it. Otherwise mediaItem itself, not its top device, needs video
    // download mode 1 ("single" in applyDeviceSettings) and device type 0.
    if (AppConfig.simpleUi) {
      return true;
    }
    Device dev = mediaItem;
    return dev.params.videoDownloadMode == 1 && dev.devType == 0;
  }

  public void showShareCameraDialog() {
    Device dev = liveDataManager.getCurrentDevice();
    // Sharing to friends is offered only when a current device exists and is not already sharing.
    ShareDialog dialog = new ShareDialog(activity, dev);
    dialog.setFriendsShareEnabled(dev != null && !dev.vodDevice.isSharing());
    dialog.show();
  }

  /** 关闭摄像分享 */
  public void stopShareCamera() {
    Device currentDev = liveDataManager.getCurrentDevice();
    // Only a zero result shows the success toast; other results give no feedback.
    int result = AppServices.getInstance().vodManager.setLiveState(currentDev.vodDevice, true);
    if (result == 0) {
      ToastUtils.showLong(R.string.device_share_camera_stop_success);
    }
  }

  public void hideShareIcon() {
    mediaItem.vodDevice.shareInfo.isSharing();
    stopShareButton.setVisibility(View.GONE);
  }

  protected void clearPlaybackFrame() {
    // Closes the menu shown by the frame's surface view, such as the quality or display mode menu.
    if (frameLayout != null && frameLayout.surfaceView != null) {
      frameLayout.surfaceView.dismissMenu();
    }
  }

  private void toggleRecord() {
    // The icon is flipped before the request in onPreExecute. It is redrawn from
    // device.config.enabled afterwards, whatever the fault result. The request asks for 1 (on)
    // when recording is currently disabled and 0 otherwise.
    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
      final Device device = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();

      @Override
      protected Integer doInBackground(Object... unused) {
        return liveSwitcher.setRecording(device, !device.config.enabled ? 1 : 0).faultNo;
      }

      @Override
      protected void onPostExecute(Integer integer) {
        onFullScreenChanged(device.config.enabled);
      }

      @Override
      protected void onPreExecute() {
        onFullScreenChanged(!device.config.enabled);
      }
    });
  }

  private void toggleMic() {
    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
      @Override
      protected Integer doInBackground(Object... unused) {
        DeviceMaps maps = new DeviceMaps();
        // The request is built from mediaInfo. On success the selected device's own params flag is
        // flipped, with a toast and a new icon; a failure only shows the generic toast.
        maps.stringMap.put("mic_switch", mediaInfo.soundEnabled ? "off" : "on");
        return AppServices.getInstance().deviceManager.saveParams(mediaItem, maps).faultNo;
      }

      @Override
      protected void onPostExecute(Integer result) {
        final Device dev = mediaItem.getTopDev().isUnknownDevice() ? mediaItem : mediaItem.getTopDev();
        DeviceParams dp = dev.params;
        if (result == 0) {
          dp.soundEnabled = !dp.soundEnabled;
          ToastUtils.showLong(dp.soundEnabled ? R.string.recode_state_open : R.string.recode_state_close);
          updateRecodeIcon(dp.soundEnabled);
        } else {
          ToastUtils.showLong(R.string.comm_msg_set_failed);
        }
      }
    });
  }

  /**
   * 获取用户信息
   */
  private Integer fetchDefaultUser() {
    // Only devices with user management are queried, with one retry after a fault. A missing
    // default_user reads as a single space. A changed value is copied into mediaItem and announced
    // with message 262401. Returns -1 only when both queries fail.
    int ret = 0;
    if (mediaItem.supportUserManage) {
      String[] keys = new String[] { "default_user" };
      JsonRequest dr = liveDataManager.queryParams(mediaItem, keys);
      if (dr.faultNo != 0) {
        dr = liveDataManager.queryParams(mediaItem, keys);
      }
      if (dr.faultNo == 0) {
        JSONObject devRet = JsonUtils.unpackGeneralRes2Comm(dr.json);

        String temp = devRet.optString("default_user", " ");
        if (!temp.equals(mediaItem.defaultUser)) {

          Device dev = mediaItem;
          dev.defaultUser = temp;
          liveDataManager.notifyMsg(262401, dev);
        }
      } else {
        ret = -1;
      }
    }
    return ret;
  }

  private void applyDeviceSettings(CommandResult r) {
    // Writes every queried key into mediaInfo on the worker thread, mapping string enums to ints.
    // For example, image_quality high, middle, low becomes 0, 1, 2, and video_codec "h265" becomes
    // 1, the colorMode the thumb close check looks for. The record resolution string goes to
    // parseParams last.
    final JSONObject devRet = JsonUtils.unpackGeneralRes2Comm(((JsonRequest) r).json);
    mediaInfo.eventBefore = devRet.optInt("event_before_time");
    mediaInfo.eventAfter = devRet.optInt("event_after_time");
    mediaInfo.graphicQC = JsonUtils.turnString2Int(devRet, "image_quality", new String[] { "high", "middle", "low" },
        new int[] { 0, 1, 2 });
    mediaInfo.wdrSwitch = JsonUtils.turn2Boolean(devRet, "wdr_enable", "on");
    mediaInfo.soundEnabled = JsonUtils.turn2Boolean(devRet, "mic_switch", "on");
    mediaInfo.displayMode = devRet.optInt("display_mode");
    mediaInfo.videoDownloadMode = JsonUtils.turnString2Int(devRet, "video_download_mode", new String[]{"na", "single", "cut"}, new int[]{0, 1, 2});
    mediaInfo.tarDownloadMode = JsonUtils.turnString2Int(devRet, "tar_download_mode", new String[]{"na", "single", "tgz", "privateformat"}, new int[]{0, 1, 2, 3});
    mediaInfo.colorMode = JsonUtils.turnString2Int(devRet, "video_codec", new String[]{"na", "h265", "h264"}, new int[]{0, 1, 2});
    String recordRes = devRet.optString("record_resolution");
    mediaInfo.parseParams(recordRes);
  }

  public void showH265Warning() {
    // Any earlier popup is closed first, so at most one exists, and nothing is shown while the
    // dismissed flag is set.
    dismissH265Popup();
    if (h265WarnDismissed) {
      return;
    }
    View root = View.inflate(activity, R.layout.view_h265_warn_layout, null);
    root.setBackgroundResource(R.drawable.bg_h265_pop);
    TextView settingBtn = (TextView) root.findViewById(R.id.tv_h265_setting);
    settingBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissH265Popup();
        Intent intent = new Intent(activity, DeviceSettingActivity.class);
        intent.putExtra("key_setting_h265", true);
        intent.putExtra("key_is_from_camera", true);
        intent.putExtra("extra_uuid", mediaItem.devUuid);
        intent.putExtra("extra_bssid", mediaItem.bssid);
        activity.startActivity(intent);
      }
    });

    root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    // measure(0, 0) means unspecified size in both directions, giving the natural width used for
    // the popup and its offset.
    root.measure(0, 0);
    h265WarnIcon.measure(0, 0);
    h265WarnPopup = new PopupWindow(root, root.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    h265WarnPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    h265WarnPopup.update();
    h265WarnPopup.setAnimationStyle(android.R.style.Animation_Dialog);
    int[] location = new int[2];
    h265WarnIcon.getLocationOnScreen(location);
    VLog.v(TAG, "left = " + location[0] + ", top = " + location[1]);
    // Gravity 0 with screen coordinates puts the popup's right edge at the icon's left edge, top
    // aligned. Example: icon at x 900 with popup width 600 places it at x 300.
    h265WarnPopup.showAtLocation(h265WarnIcon, 0, (location[0] - h265WarnPopup.getWidth()), (location[1]));
  }
}
